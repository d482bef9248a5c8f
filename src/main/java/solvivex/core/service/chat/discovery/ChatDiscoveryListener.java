package solvivex.core.service.chat.discovery;

import java.util.EventListener;

/**
 * Interface for a class listening to a ChatDiscovery
 * 
 */
public interface ChatDiscoveryListener extends EventListener
{
	/**
	 * A chat message was discovered
	 * @param announcement the discovered message
	 */
	public void chatDiscoveryComplete(String announcement);

	/**
	 * A new index was found for the current hour
	 * @param index the index that was found
	 */
	public void chatDiscoveryNewIndexFound(int index);

	/**
	 * ChatDiscovery was completed for the current hour
	 */
	public void chatDiscoveryLastIndexPast();

}
