/*
 * Bundles the shared directory list with a Properties set so that both can travel as the payload
 * of a single serialized Message.
 */
package solvivex.messenger.message;

import solvivex.core.service.filelist.shared.SharedDirectory;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * Directories.cfg and solvivex.cfg
 * 
 */
public class ConfigResult implements Serializable {
	private static final long serialVersionUID = 7159253766527287162L;

	/** All shared directories */
	public List<SharedDirectory> sharedDirectories;

	/** All the solvivex.cfg */
	public Properties config;

	/**
	 * Keeps the given references as they are, without copying; nothing here checks for null.
	 */
	public ConfigResult (final List<SharedDirectory> sharedDirectories,
			final Properties config) {
		this.sharedDirectories = sharedDirectories;
		this.config = config;
	}

}
