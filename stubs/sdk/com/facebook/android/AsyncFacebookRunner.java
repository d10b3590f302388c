// Stand-in for the Facebook Android SDK's AsyncFacebookRunner (com.facebook.android): runs a Graph API call of
// the Facebook stand-in on its own thread and hands the answer, or the error, to the listener.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(fb.request(graphPath, parameters, httpMethod));
				} catch (FacebookError e) {
					listener.onFacebookError(e);
				}
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onFileNotFoundException(FileNotFoundException e);

		public void onMalformedURLException(MalformedURLException e);

		public void onFacebookError(FacebookError e);
	}
}
