package solvivex.core.service;

/**
 * The engine is not connected to the node, or was stopped while a request waited.
 */
public class EngineStoppedException extends Exception {

    public EngineStoppedException() {
        super("The engine is not connected");
    }
}
