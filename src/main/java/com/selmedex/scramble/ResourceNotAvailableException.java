package com.selmedex.scramble;

/**
 * Checked exception that adds nothing beyond Exception itself.
 */
public class ResourceNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

}
