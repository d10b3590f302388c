/*
 * Base checked exception that the other exception classes here extend, also holding the integer
 * error codes 1001 through 1004 as public constants.
 */
package com.norrinor.FlyScreen.protocol.twitpic.exception;

public class TwitPicException extends Exception {

	private static final long serialVersionUID = 1L;

	// Error Codes
	public final static int ERROR_INVALID_USER_OR_PASS = 1001;
	public final static int ERROR_IMAGE_NOT_FOUND = 1002;
	public final static int ERROR_INVALID_IMAGE_TYPE = 1003;
	public final static int ERROR_IMAGE_TOO_LARGE = 1004;

}
