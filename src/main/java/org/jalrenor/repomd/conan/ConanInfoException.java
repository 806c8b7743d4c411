package org.jalrenor.repomd.conan;

/**
 * Class for signaling an error in the formatting of the conaninfo file.
 */

public class ConanInfoException extends Exception {
	/**
	 * Thrown by the conaninfo parser when a section is missing or a line does not split into
	 * exactly one key and one value.
	 */
	public ConanInfoException(String message) {
		super(message);
	}

	public ConanInfoException(Throwable cause) {
		super(cause);
	}
}
