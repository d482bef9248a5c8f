/*
 * Maps rating indexes 0 to 4 to localized names and back. getName throws for indexes outside that
 * range. getRating returns 0 for an unknown name, the same as for the first rating.
 */
package solvivex.client.gui.util;

import solvivex.i18n.I18n;

public class Rating
{
	public static final String[]	RATING =
	{
		I18n.getString("SharedFile.0"),
		I18n.getString("SharedFile.1"),
		I18n.getString("SharedFile.2"),
		I18n.getString("SharedFile.3"),
		I18n.getString("SharedFile.4")
	};
	
	
	
	//*** INTERFACE
	public static String getName(int rating)
	{
		return RATING[rating];
	}
	
	
	public static int getRating(String name)
	{
		for (int i = 0; i < RATING.length; i++)
		{
			if (RATING[i].equals(name)) return i;
		}
		
		return 0;
	}
}
