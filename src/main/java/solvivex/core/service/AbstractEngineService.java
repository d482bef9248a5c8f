package solvivex.core.service;

/**
 * A service whose jobs talk to the Freenet node through the engine.
 */
public abstract class AbstractEngineService extends AbstractService {

	protected EngineService engine;

	public void setEngine(final EngineService engine) {
		this.engine = engine;
	}
}
