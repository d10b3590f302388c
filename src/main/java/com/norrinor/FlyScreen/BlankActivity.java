/*
 * Shows a blank screen over the lock screen and asks the window to dismiss the keyguard. It then
 * polls every 200 ms and finishes once the shared keyguard manager is absent or no longer in
 * restricted input mode, or ten retries have passed.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

public class BlankActivity extends Activity {

	/**
	 * Counts re-posts of checkRunnable. Runs with count 0 to 9 re-post, and the eleventh run
	 * finishes, so the activity lasts at most about 11 × 200 ms = 2.2 s.
	 */
	int count = 0;
	Handler mHandler;

	// Keeps the activity alive while the keyguard is still up, checking up to 10 times
	Runnable checkRunnable = new Runnable() {

		public void run() {
			if (FlyScreenService.mKeyguardManager == null
					|| (!FlyScreenService.mKeyguardManager.inKeyguardRestrictedInputMode() || count >= 10)) {
				finish();
			} else {
				count++;
				mHandler.postDelayed(this, 200);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flags are set before super.onCreate and setContentView so the window is built with
		// them. Plain assignment replaces any flags already present.
		getWindow().getAttributes().flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.blank);
		Log.d("FLYSCREEN", "BlankActivity started");

		Log.d("FLYSCREEN", "BlankActivity after task");

		mHandler = new Handler();
		mHandler.postDelayed(checkRunnable, 200);

	}

}
