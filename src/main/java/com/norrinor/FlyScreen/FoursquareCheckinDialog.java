/*
 * A dialog for checking in at the venue id it was given. Its share checkboxes are preset from
 * saved preferences. A check-in tap shows a blocking progress dialog and starts a worker thread.
 * That thread reads the shout text and checkboxes, calls FlyFourSquare.checkin, and posts the
 * result to a handler created on the constructing thread. The handler dismisses the progress and
 * opens a FoursquareResultDialog with the result.
 */
package com.norrinor.FlyScreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norrinor.FlyScreen.foursquare.CheckinResult;
import com.norrinor.FlyScreen.foursquare.FlyFourSquare;

public class FoursquareCheckinDialog extends Dialog {
	String vid;
	/**
	 * The progress dialog of the most recent tap. The handler dismisses it when a result arrives.
	 */
	ProgressDialog dialog;


	public FoursquareCheckinDialog(Context context,String aVid) {
		super(context);
		this.vid = aVid;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.checkin);
		this.setTitle(null);

		Button checkinButton = (Button) findViewById(R.id.checkinButton);
		
		// hold on to the handler
		final Handler handlerFsquareCall = new Handler() {

			public void handleMessage(Message message) {
				// get the result of the webserservice
				if (dialog != null)
					if (dialog.isShowing())
					dialog.dismiss();
				CheckinResult chkinresult = (CheckinResult) message.obj;
				// This dialog is passed as the owner of the result dialog.
				new FoursquareResultDialog(getContext(),chkinresult,FoursquareCheckinDialog.this).show();
				
			}

		};

		checkinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				
				
				// Not cancelable, so the user waits for the reply before doing anything else.
				dialog = new ProgressDialog(getContext());
				
				dialog.setMessage("Updating...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
				Thread thread = new Thread() {
					public void run() {
						String shout = ((EditText)findViewById(R.id.shoutEditText)).getText().toString();
						// Inverted flag: the check-in is private (1) unless "tell friends" is
						// checked.
						int privateCheckin = 1;
						if(((CheckBox)findViewById(R.id.tellFriendsCheckBox)).isChecked())
							 privateCheckin = 0;
						
						int twitter = 0;						
						if(((CheckBox)findViewById(R.id.tellTwitterCheckBox)).isChecked())
							twitter = 1;
						
						int facebook = 0;						
						if(((CheckBox)findViewById(R.id.tellFacebookCheckBox)).isChecked())
							facebook = 1;
							
						
						CheckinResult result = FlyFourSquare.checkin(getContext(),vid,shout,privateCheckin,twitter,facebook);
						Message message = handlerFsquareCall.obtainMessage(1, result);
						handlerFsquareCall.sendMessage(message);
						// This dismiss runs on the worker thread, after the result has been posted
						// to the handler.
						if (FoursquareCheckinDialog.this != null
								&& FoursquareCheckinDialog.this.isShowing()) {
							FoursquareCheckinDialog.this.dismiss();
						}
					}
				};
				thread.start();

			}

		});
		// These run after the listener is set, so the checkboxes are preset before the user can
		// tap check-in.
		CheckBox chkTwitter = (CheckBox)findViewById(R.id.tellTwitterCheckBox);
		chkTwitter.setChecked(Util.getInstance(context).isHasFSquareSendtotwitter());
		CheckBox chkFacebook = (CheckBox)findViewById(R.id.tellFacebookCheckBox);
		chkFacebook.setChecked(Util.getInstance(context).isHasFSquareSendtofacebook());
		
	}


}
