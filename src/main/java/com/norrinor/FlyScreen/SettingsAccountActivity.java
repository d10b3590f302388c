/*
 * Edits the account's username and password. Save checks them with verifyLogin on another thread.
 * Only a "200" answer stores them in Util, saves and finishes with RESULT_OK. "403" and any other
 * code show an error and leave the entries as typed. The handler is kept in a field so onDestroy
 * can stop it delivering to a destroyed activity.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.norrinor.FlyScreen.protocol.ProtocolFacade;

/**
 * Settings' account: the username and password, checked with the server before they are kept.
 */
public class SettingsAccountActivity extends Activity {
	EditText editTextLogin;
	EditText editTextPassword;
	/**
	 * Each Save replaces this handler, so onDestroy invalidates only the latest one.
	 */
	ProtocolFacade.SafeHandler handlerCall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_account);

		final Util util = Util.getInstance(getApplicationContext());
		editTextLogin = (EditText) findViewById(R.id.EditTextLogin);
		editTextPassword = (EditText) findViewById(R.id.EditTextPassword);
		// an anonymous user ("*" + userid) has no username of its own to show
		if (!util.getUsername().startsWith("*")) {
			// For an anonymous user both fields stay empty.
			editTextLogin.setText(util.getUsername());
			editTextPassword.setText(util.getPassword());
		}

		findViewById(R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The values are read at click time and captured, so the handler stores exactly
				// what the server checked, even if the fields are edited meanwhile.
				final String username = editTextLogin.getText().toString();
				final String password = editTextPassword.getText().toString();
				handlerCall = new ProtocolFacade.SafeHandler() {
					public void handleMessage(Message message) {
						String result = (String) message.obj;
						// The answer is the status code as a string in obj. "600" is the login
						// code's own marker for a network error and gets the processing-error
						// message.
						if ("200".equals(result)) {
							util.setUsername(username);
							util.setPassword(password);
							util.save();
							setResult(RESULT_OK);
							finish();
						} else if ("403".equals(result)) {
							ProtocolFacade.showError(SettingsAccountActivity.this, "Error", getString(R.string.authentication_failed));
						} else {
							ProtocolFacade.showError(SettingsAccountActivity.this, "Error", getString(R.string.error_processing_request));
						}
					}
				};
				ProtocolFacade.verifyLogin(SettingsAccountActivity.this, username, password, handlerCall);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The handler is still null if Save was never pressed.
		if (handlerCall != null)
			handlerCall.invalidateContext();
		super.onDestroy();
	}
}
