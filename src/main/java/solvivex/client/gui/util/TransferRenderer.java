/*
 * Renders a Transfer as "done / total", with both numbers formatted by NumberFormatter.
 */
package solvivex.client.gui.util;

import solvivex.core.formatter.NumberFormatter;

import javax.swing.table.DefaultTableCellRenderer;

public class TransferRenderer
				extends DefaultTableCellRenderer
{
	//*** SET VALUE
	@Override
	public void setValue(Object value)
	{
		setText(NumberFormatter.format(((Transfer)value).partial)+" / "+NumberFormatter.format(((Transfer)value).total));
	}
}
