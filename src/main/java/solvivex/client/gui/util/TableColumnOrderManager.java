/*
 * Saves and reapplies a JTable's column arrangement as a comma-separated list of model indexes in
 * view order; for example, "2,0,1" means model column 2 is shown first.
 */
package solvivex.client.gui.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JTable;

public class TableColumnOrderManager
{
	public static String getTableOrder(JTable table)
	{
		String result = "";
		
		int nbrColumns = table.getColumnCount();
		for (int i = 0; i < nbrColumns; i++)
		{
			int realColumn = table.getColumnModel().getColumn(i).getModelIndex();
			result += realColumn;
			if (i < nbrColumns - 1) result += ",";
		}
		
		return result;
	}
	
	
	public static void setTableOrder(String order, JTable table)
	{
		ArrayList<Integer> expected = makeOrderList(order);
		ArrayList<Integer> having = makeOrderList(getTableOrder(table));
		
		// having holds the model indexes not yet placed, so its entry p is at view position p+i.
		// For example, current "0,1,2" and expected "2,0,1": at i=0, column 2 is found at p=2 and
		// moved to 0, leaving having as [0,1]; the next two positions already match.
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			Integer valExpected = expected.get(i);
			Integer valHaving = having.get(0);
			
			if (valExpected.intValue() == valHaving.intValue())
			{
				having.remove(0);
			}
			else
			{
				int posExpectedOnCurrent = having.indexOf(valExpected);
				having.remove(posExpectedOnCurrent);
				table.moveColumn(posExpectedOnCurrent+i, i);
			}
		}
	}
	
	
	public static void restoreTableOrder(JTable table)
	{
		String strOrder = "";
		
		// Builds "0,1,...,n-1" so the columns return to model order.
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			strOrder += i;
			if (i < table.getColumnCount() - 1) strOrder += ",";
		}
		
		setTableOrder(strOrder, table);
	}
	
	
	private static ArrayList<Integer> makeOrderList(String strList)
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		StringTokenizer tokenizer = new StringTokenizer(strList, ",");
		while (tokenizer.hasMoreTokens())
		{
			result.add(Integer.parseInt(tokenizer.nextToken()));
		}
		
		return result;
	}
}
