/*
 * Dialog shown over CustomControlView that asks for the Twitter password and stores it with a
 * username taken from the Twitter widget's title. When opened from a picture upload, it then
 * resumes that upload on the TwSendPopupDialog currently shown. It also adjusts the activity's
 * orientation on creation and marks the Twitter dialog as showing.
 */
package com.norrinor.FlyScreen;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.Protocol;

public class TwSendPasswordDialog extends Dialog{
	CustomControlView ccv;
	Protocol protocol;
	
	public TwSendPasswordDialog(final CustomControlView context, int theme, final Uri currPictureURI, final boolean fromTwitpic){

		super(context,theme);
	
			
		ccv = context;
		Configuration conf = context.getResources().getConfiguration();
		// With no hardware keys, the sensor chooses the orientation. An open hardware keyboard
		// forces landscape, and a hidden one leaves the orientation as it is.
		if(conf.keyboard == Configuration.KEYBOARD_NOKEYS){
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{
			if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
				context.isLandscape = true;
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		ccv.isTwitterShowing = true;
		
		protocol = context.protocol;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tw_send_password);
		
		this.setTitle(null);
		TextView text = (TextView)findViewById(R.id.TextView01);
		// When opened outside the picture flow, the layout's default text is replaced with the
		// general Twitter prompt.
		if(!fromTwitpic){
			text.setText(R.string.general_twitter_text);
		}
		final EditText twSendPopupEditText = (EditText)findViewById(R.id.twSendPopupEditText);
		Button twSendPopupSend = (Button)findViewById(R.id.twSendPopupSend);
		
		twSendPopupSend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				Util util = Util.getInstance(ccv);				
				util.setTwitterPassword(twSendPopupEditText.getText().toString());
				Protocol protocol = Protocol.getInstance(ccv);
				IMWidget twWidget = protocol.getTweeterWidget();
				String username = twWidget.getTitle();
				// Keeps what follows the first "@", so a title "News @user" gives "user". With no
				// "@", indexOf returns -1 and the whole title is kept.
				username = username.substring(username.indexOf("@") + 1);
					
				util.setTwitterName(username);
				util.save();
				if(TwSendPasswordDialog.this != null && TwSendPasswordDialog.this.isShowing()){
					TwSendPasswordDialog.this.dismiss();
				}
				// uploadPicture checks the saved password and name against the widget title. After
				// this save with a non-empty password, the retried upload can proceed instead of
				// reopening this dialog.
				if(fromTwitpic){
					TwSendPopupDialog.currentInstance().uploadPicture(currPictureURI);
				}
			}
		});
	}

}
