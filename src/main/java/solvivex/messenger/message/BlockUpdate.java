package solvivex.messenger.message;

import solvivex.core.service.object.BlockStatus;

import java.io.Serializable;

/**
 * Information on a block.
 * 
 */
public class BlockUpdate implements Serializable {
	private static final long serialVersionUID = 8979733808817630738L;

	/** Freenet block id in a FreenetFile */
	public int blockNumber;

	/** Freenet block status */
	public BlockStatus blockStatus;

	/**
	 * Constructor.
	 */
	public BlockUpdate (final int blockNumber,
			final BlockStatus blockStatus) {
		this.blockNumber = blockNumber;
		this.blockStatus = blockStatus;
	}

}
