package solvivex.core.service.object;

/**
 * values must not be changed, they are saved in the database!
 */
public enum BlockStatus {
	/**
	 * other user don't have this block (do not request!).
	 */
	notAvailable, 

	/**
	 * other user has this block.
	 */
	available, 

	/**
	 * requesting this block.
	 */
	requesting, 

	/**
	 * saving this block.
	 */
	saving,

	/**
	 * error occured in one of the blocks.
	 */
	error
}
