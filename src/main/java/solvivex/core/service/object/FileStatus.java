package solvivex.core.service.object;

/**
 * values must not be changed, they are saved in the database!
 */
public enum FileStatus {
	/**
	 * download/upload is activated.
	 */
	activated, 

	/**
	 * not downloading this file yet.
	 */
	deactivated,

	/**
	 * downloading or uploading is done.
	 */
	complete,

	/**
	 * error occured in one of the blocks.
	 */
	error
}
