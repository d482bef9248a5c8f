package solvivex.core.service.client.discovery;

import solvivex.messenger.message.KnownClient;

import java.util.EventListener;

/**
 * Interface to be implemented to receive DiscoveryService events.
 * 
 */
public interface DiscoveryListener extends EventListener {

    /**
     * called after data of client has stored or updated.
     * @param client client class
     */
    void discoveryComplete(KnownClient client);
    
    /**
     * Called when a new announcement index is found in the current hour.
     * @param index the index found.
     */
    void discoveryNewIndexFound(int index);
    
    /**
     * Called when the index after the last found one has been tried in the current hour.
     */
    void discoveryLastIndexPast();
    
}
