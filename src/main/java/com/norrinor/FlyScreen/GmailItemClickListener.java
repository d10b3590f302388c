package com.norrinor.FlyScreen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the Gmail client when an item is tapped. While the screen is still partly locked, taps are
 * ignored. While it is locked, the padlock is shown instead.
 */
public class GmailItemClickListener implements AdapterView.OnItemClickListener {
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// The row's context must be the CustomControlView, or this cast throws.
		final CustomControlView ccv = (CustomControlView) v.getContext();

		if (!ccv.screenStillKindaLocked) {
			if (ccv.screenLocked) {
				// If the screen is locked, show a padlock
				ccv.showPadlock();
			} else {
				// Open the Gmail client
				try {
					final Intent gmailIntent = new Intent();
					gmailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
			        gmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        v.getContext().startActivity(gmailIntent);
				} catch (Exception e) {
					// Ignore an exception if failed to launch the gmail client
				}
			}
		}
	}
}
