/*
 * Checked exception that extends TwitPicException and adds no fields.
 */
package com.norrinor.FlyScreen.protocol.twitpic.exception;

public class ImageTooLargeException extends TwitPicException {

	private static final long serialVersionUID = 1L;

}
