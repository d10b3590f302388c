// Stand-in for the Facebook Android SDK's FacebookError (com.facebook.android): an error the Graph API answered.
package com.facebook.android;

public class FacebookError extends Throwable {
	public FacebookError(String message) {
		super(message);
	}
}
