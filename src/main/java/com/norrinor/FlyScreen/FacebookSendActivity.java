/*
 * Lets the user type a post, prefilled from the "addedText" intent extra, and send it to the URL
 * in the "url" extra through the shared Protocol. The send runs on a background thread and hands
 * its numeric result to a Handler on the main thread. On "200" the screen shows a confirmation,
 * returns RESULT_OK and closes. Any other code shows an error toast that includes the code and
 * leaves the screen open for another try. Cancel returns RESULT_CANCELED, and both buttons swap to
 * a pressed background while touched.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.Protocol;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;

public class FacebookSendActivity extends Activity {
	EditText txt;
	Button fbSendPopupSend, share, attach, cancel;
	TextView counter;
	IMItem item;
	Protocol protocol;
	Util util;
	CustomControlView ccv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The assignment replaces any earlier window flags rather than adding to them, so the
		// screen appears over the lock screen and dismisses the keyguard.
		this.getWindow().getAttributes().flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tw_post);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ccv = CustomControlView.getInstance();

		protocol = Protocol.getInstance(ccv);

		util = Util.getInstance(ccv);

		final String editTxt = getIntent().getStringExtra("addedText");

		txt = (EditText) findViewById(R.id.twSendPopupEditText);
		counter = (TextView) findViewById(R.id.counter);
		fbSendPopupSend = (Button) findViewById(R.id.twSendPopupSend);
		cancel = (Button) findViewById(R.id.twCancel);
		share = (Button) findViewById(R.id.twSendPopupAttach);
		attach = (Button) findViewById(R.id.attach);

		// INVISIBLE keeps the space of these two buttons in the layout, while GONE on the counter
		// removes its space entirely.
		share.setVisibility(View.INVISIBLE);
		attach.setVisibility(View.INVISIBLE);

		counter.setVisibility(View.GONE);

		// The extra is null when the caller supplied none, and the field then keeps the layout's
		// default text.
		if (editTxt != null)
			txt.setText(editTxt);

		fbSendPopupSend.setBackgroundResource(R.drawable.sharebutt);

		fbSendPopupSend.setOnClickListener(new OnClickListener() {

			public void onClick(final View view) {
				// The Handler is created inside onClick on the main thread, so handleMessage runs
				// there and can show toasts and finish the activity.
				final Handler handlerCall = new Handler() {
					@Override
					public void handleMessage(final Message message) {
						final String code = (String) message.obj;
						// The result arrives as a string, and only "200" counts as success.
						if (code.equals("200")) {
							Toast mToast2 = Toast.makeText(FacebookSendActivity.this, R.string.message_sent, Toast.LENGTH_LONG);
							mToast2.show();

							IMItem newIm = new IMItem();

							newIm.setFrom("Me");
							newIm.setMessage(txt.getText().toString());
							newIm.setTimestamp((int) (Calendar.getInstance().getTimeInMillis() / 1000));
							newIm.setReplyUrlTemplate("");
							newIm.setType("post");

							FacebookSendActivity.this.setResult(RESULT_OK);
							FacebookSendActivity.this.finish();
						} else {
							// For example, a returned 404 shows the error text followed by "
							// (404)".
							Toast mToast3 = Toast.makeText(FacebookSendActivity.this, "" + ccv.getResources().getString(R.string.error_ocurred) + " (" + code + ")\n\n", Toast.LENGTH_LONG);
							mToast3.show();
						}
					}
				};
				// The network call runs off the main thread, and its int result is converted to a
				// string before it is posted back through handlerCall.
				new Thread() {
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) ccv.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						// The text is read when the thread runs, so the edit box contents at the
						// moment of the tap are what gets sent.
						int code = protocol.sendPostMessage(getIntent().getStringExtra("url"), txt.getText().toString(), "");
						Message message = handlerCall.obtainMessage(1, "" + code);
						handlerCall.sendMessage(message);
					}
				}.start();
				// This shows immediately while the thread works, so the user sees feedback before
				// the result toast appears.
				Toast mToast2 = Toast.makeText(FacebookSendActivity.this, R.string.contacting_server, Toast.LENGTH_LONG);
				mToast2.show();
			}
		});

		fbSendPopupSend.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fbSendPopupSend.setBackgroundResource(R.drawable.sharebutt_pressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						fbSendPopupSend.setBackgroundResource(R.drawable.sharebutt);
						break;
				}

				// Returning false leaves the event unconsumed, so the click listener still fires;
				// this listener only swaps the background image.
				return false;
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				FacebookSendActivity.this.setResult(RESULT_CANCELED);
				FacebookSendActivity.this.finish();
			}
		});

		cancel.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						cancel.setBackgroundResource(R.drawable.cancel_butt_pressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						cancel.setBackgroundResource(R.drawable.cancel_butt);
						break;
				}

				return false;
			}
		});
	}

	/**
	 * Each failure callback only prints its stack trace, and only onComplete finishes the
	 * activity.
	 */
	RequestListener requestListener = new RequestListener() {

		public void onMalformedURLException(MalformedURLException e) {
			e.printStackTrace();
		}

		public void onIOException(IOException e) {
			e.printStackTrace();
		}

		public void onFileNotFoundException(FileNotFoundException e) {
			e.printStackTrace();
		}

		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		public void onComplete(String response) {
			finish();
		}
	};

}
