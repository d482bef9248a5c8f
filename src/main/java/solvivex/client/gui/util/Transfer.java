/*
 * Pairs a file's total size with the amount done, derived from its percentage, and orders
 * transfers by the amount done.
 */
package solvivex.client.gui.util;

import solvivex.messenger.message.FreenetFile;

public class Transfer
									implements Comparable<Transfer>
{
	public long		total;
	public long		partial;
	
	
	
	
	//*** CONSTRUCTOR
	public Transfer(FreenetFile f)
	{
		total = f.size;
		// For example, size 2000 and percentage 25 give 50000/100 = 500.
		partial = (long)(f.percentage*total)/100;
	}
	
	
	
	
	//*** INTERFACE
	public int compareTo(Transfer t)
	{
		return Long.compare(partial, t.partial);
	}
}
