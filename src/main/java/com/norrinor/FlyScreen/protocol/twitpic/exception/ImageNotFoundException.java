/*
 * Checked exception that extends TwitPicException and adds no state.
 */
package com.norrinor.FlyScreen.protocol.twitpic.exception;

public class ImageNotFoundException extends TwitPicException {

	private static final long serialVersionUID = 1L;

}
