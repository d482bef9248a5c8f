/*
 * Renders a Date cell as a long-format date, a localized separator, and a short-format time, in
 * the default locale.
 */
package solvivex.client.gui.util;

import solvivex.i18n.I18n;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

public class DateRenderer
				extends DefaultTableCellRenderer
{
	//*** SET VALUE
	@Override
	public void setValue(Object value)
	{
		setText(DateFormat.getDateInstance(DateFormat.LONG).format((Date)value) +I18n.getString("DateRenderer.0") +DateFormat.getTimeInstance(DateFormat.SHORT).format((Date)value));
	}
}
