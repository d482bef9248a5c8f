/*
 * Renders a Long cell through NumberFormatter; a non-Long value fails the cast.
 */
package solvivex.client.gui.util;

import solvivex.core.formatter.NumberFormatter;

import javax.swing.table.DefaultTableCellRenderer;

public class SizeRenderer
				extends DefaultTableCellRenderer
{
	//*** SET VALUE
	@Override
	public void setValue(Object value)
	{
		setText(NumberFormatter.format((Long)value));
	}
}
