/*
 * A popup dialog for writing a message and posting it to the given URL through the host's
 * protocol. A send tap shows a toast, then a worker thread hides the keyboard and calls
 * sendPostMessage. The reply code goes back through a Handler to the thread that handled the
 * click. On "200", a local item is added to the widget, as a post or as a comment under the
 * parent, and the Facebook list is rebuilt. The constructor also fixes the screen orientation and
 * sets isTwitterShowing on the host, and onStop undoes both.
 */
package com.norrinor.FlyScreen;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.norrinor.FlyScreen.Facebook.FacebookExpandableListAdapter;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.Protocol;

import java.util.Calendar;

public class FbSendPopupDialog extends Dialog {

	Protocol protocol;

	Button fbSendPopupSend;

	EditText fbSendPopupEditText;

	CustomControlView ccv;

	/**
	 * The text argument prefills the edit box. A null imWidget means nothing is added locally
	 * after a successful send. A null parent makes the new item a post rather than a comment.
	 */
	public FbSendPopupDialog(final CustomControlView context, int theme,
			String text, final String url, final IMWidget imWidget,
			final IMItem parent) {

		super(context, theme);
		ccv = context;

		Configuration conf = context.getResources().getConfiguration(); 
		// With no hardware keyboard, orientation follows the sensor. With a hardware keyboard that
		// is currently open, the dialog forces landscape and sets isLandscape.
		if (conf.keyboard == Configuration.KEYBOARD_NOKEYS) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			context.isLandscape = true;
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		context.isTwitterShowing = true;
		this.protocol = context.protocol;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fb_send_popup);
		this.setTitle(null);
		this.fbSendPopupSend = (Button) findViewById(R.id.fbSendPopupSend);
		this.fbSendPopupEditText = (EditText) findViewById(R.id.fbSendPopupEditText);
		fbSendPopupEditText.setText(text);
		fbSendPopupSend.setText("");
		fbSendPopupSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Created inside onClick, so it runs on the thread that delivered the click. That
				// lets it show toasts and change the list.
				final Handler handlerCall = new Handler() {
					public void handleMessage(Message message) {
						// get the result of the webserservice
						String code = (String) message.obj;

						// The code arrives as a decimal string built by the worker thread, so a
						// successful HTTP send compares equal to "200".
						if ((code).equals("200")) {

							Toast mToast2 = Toast.makeText(context,
									R.string.message_sent, Toast.LENGTH_LONG);
							mToast2.show();

							IMItem newIm= new IMItem();
							newIm.setFrom("Me");
							// The edit box is read again here rather than reusing the text that
							// was sent.
							newIm.setMessage(fbSendPopupEditText.getText().toString());      
					           // Seconds since the epoch, truncated to int.
					           int timeStamp = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
							newIm.setTimestamp(timeStamp);           
							newIm.setReplyUrlTemplate("");
							if (imWidget != null){
								if(parent == null){
									newIm.setType("post");
									imWidget.addArtificilItemToList(newIm);
								} 									
								else {
									newIm.setType("comment");
									imWidget.addArtificilItemToList(parent,newIm);
								}
								if (context != null && context.facebookWidget != null) {
								// The adapter is recreated from imWidget rather than refreshed, so
								// the artificial item appears on the next layout.
								ExpandableListView mList = (ExpandableListView) (context.facebookWidget)
											.findViewById(R.id.ExpandableListViewFacebook);
									FacebookExpandableListAdapter mAdapter = new FacebookExpandableListAdapter(
											context, imWidget);
								mList.setGroupIndicator(null);
									mList.setAdapter(mAdapter);
									// Expands the parent's group so the newly added comment is
									// visible.
									if(parent != null)
										mList.expandGroup(mAdapter.getGroupPosition(parent));
									// The dialog closes only after a successful send and a visible
									// Facebook widget. Errors leave it open so the user can retry.
									if (FbSendPopupDialog.this != null
												&& FbSendPopupDialog.this
														.isShowing()) {
											FbSendPopupDialog.this.dismiss();
										}
								}
							}


						} else {
							Toast mToast3 = Toast.makeText(context,
									context.getResources().getString(
											R.string.error_ocurred)
											+ " (" + code + ")" + "\n\n",
									Toast.LENGTH_LONG);
							mToast3.show();

						}
					}
				};

				Thread thread = new Thread() {
					public void run() {

						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						// This runs on the worker thread. The returned int is turned into a string
						// for the handler, which compares it with "200".
						int code = protocol.sendPostMessage(url,
								fbSendPopupEditText.getText().toString(), "");
						// Message contains response code
						// Pass the result to the handler thread
						Message message = handlerCall.obtainMessage(1, ""
								+ code);
						handlerCall.sendMessage(message);

					}
				};
				Toast mToast2 = Toast.makeText(context,
						R.string.contacting_server, Toast.LENGTH_LONG);
				mToast2.show();
				thread.start();
			}

		});

	}

	/**
	 * This applies the same keyboard checks as the constructor. When either matched, it returns
	 * the host to portrait and clears isLandscape. It always clears isTwitterShowing.
	 */
	protected void onStop() {
		// re-enable orientation
		Configuration conf = ccv.getResources().getConfiguration();
		if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
				|| conf.keyboard == Configuration.KEYBOARD_NOKEYS) {
			ccv.isLandscape = false;
			ccv
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		ccv.isTwitterShowing = false;
		super.onStop();
	}
}
