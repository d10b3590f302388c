/*
 * Compose dialog for a tweet shown over CustomControlView. It counts down the 140-character limit,
 * posts the text through Protocol.sendPostMessage on a worker thread, and handles the status on a
 * Handler back on the UI thread. The attach button starts an image picker from the activity with
 * REQUEST_PICTURE. uploadPicture then pushes the chosen image to TwitPic behind a cancellable
 * progress dialog and appends the returned media URL to the text. The static instance and
 * dialogAlive fields are set in show and cleared in onStop, so currentInstance returns the dialog
 * only while it is up.
 */
package com.norrinor.FlyScreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.Widget;
import com.norrinor.FlyScreen.protocol.twitpic.TwitPic;
import com.norrinor.FlyScreen.protocol.twitpic.TwitPicResponse;
import com.norrinor.FlyScreen.protocol.twitpic.exception.TwitPicException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class TwSendPopupDialog extends Dialog{
	CustomControlView ccv;
	Protocol protocol;
	/**
	 * Read by the send handler and by uploadPicture. The send path allows null and then skips the
	 * local echo of the message.
	 */
	final IMWidget imWidget;
	Button twSendPopupSend;
	EditText twSendPopupEditText;
	/**
	 * Static, so TwSendPasswordDialog can reach the shown popup without holding a reference. Set
	 * in show and cleared in onStop together with instance.
	 */
	static boolean dialogAlive;
	static TwSendPopupDialog instance;
	Button twSendPopupAttach;
	/**
	 * The running TwitPic upload, kept so the progress dialog's Cancel button can interrupt it.
	 */
	Thread threadTwitpic;
	
	public TwSendPopupDialog(final CustomControlView context, int theme, String text, final IMWidget imWidget, final String urlToSentTo){

		super(context,theme);

		this.imWidget = imWidget;
		
		ccv = context;
		Configuration conf = context.getResources().getConfiguration();
		// Same orientation rule as the password dialog. No hardware keys means sensor orientation,
		// and an open hardware keyboard means landscape with isLandscape set.
		if(conf.keyboard == Configuration.KEYBOARD_NOKEYS){
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{
			if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
				context.isLandscape = true;
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		// Cleared again in onStop.
		ccv.isTwitterShowing = true;
		
		protocol = context.protocol;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tw_send_popup);
		
		this.setTitle(null);
		twSendPopupSend = (Button)findViewById(R.id.twSendPopupSend);
		twSendPopupAttach = (Button)findViewById(R.id.twSendPopupAttach);
		twSendPopupEditText = (EditText)findViewById(R.id.twSendPopupEditText);
		
		twSendPopupEditText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}    	
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Over 140 characters disables Send. The ranges 131–140 and 121–130 each get their
				// own text colour, and 120 or fewer shows white.
				int messageLength = twSendPopupEditText.getText().toString().length();
				if ( 140 < messageLength) {
					twSendPopupSend.setEnabled(false);
					twSendPopupSend.setTextColor(ColorStateList.valueOf(0xffd40d12));
				} else if ( 130 < messageLength) {
					twSendPopupSend.setEnabled(true);
					twSendPopupSend.setTextColor(ColorStateList.valueOf(0xffd40d12));
				} else if ( 120 < messageLength) {
					twSendPopupSend.setEnabled(true);
					twSendPopupSend.setTextColor(ColorStateList.valueOf(0xffac0d12));
				} else {
					twSendPopupSend.setEnabled(true);
					twSendPopupSend.setTextColor(ColorStateList.valueOf(Color.WHITE));
				}
				// The label shows the remaining count padded with spaces. For example, 150
				// characters gives "-10" and 100 gives "40".
				twSendPopupSend.setText(140 - twSendPopupEditText.getText().toString().length() + "                 ");
			}
		});
		// Set after the watcher is attached, so the counter and colours reflect the initial text
		// immediately.
		twSendPopupEditText.setText(text);
		
		twSendPopupSend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// Created inside onClick on the UI thread, so messages from the worker thread
				// below are handled there.
				final Handler handlerCall = new Handler() {
		 	      	public void handleMessage(Message message) {
		 	      		String result = (String)message.obj;		            	    				
							// The worker turns the int status into a string, so success is the
							// text "200". Any other code is shown in the error toast.
							if(result.equals("200")){		
								Toast mToast2 = Toast.makeText(context, R.string.message_sent, Toast.LENGTH_LONG);
								mToast2.show();
								// Only a Twitter widget gets a local copy of the sent message and
								// closes the dialog. For other widgets the dialog stays open after
								// the success toast.
								if(imWidget != null && Widget.WIDGET_ID_TWITTER == imWidget.getId()){
									IMItem newIm = new IMItem();
									String title = imWidget.getTitle();
									String username = title.substring(title.indexOf("@") +1);
									newIm.setFrom(username);
									newIm.setMessage(twSendPopupEditText.getText().toString());
									Calendar c = Calendar.getInstance();	
									// Dividing milliseconds by 1000 gives epoch seconds. For
									// example, 1,700,000,000,000 ms becomes 1,700,000,000, which
									// fits in an int.
									newIm.setTimestamp((int)(c.getTimeInMillis() / 1000));
									newIm.setUsername("@" + username) ;
									newIm.setReplyUrlTemplate("");
									imWidget.addArtificilItemToList(newIm);
									context.drawLayout();
									if(TwSendPopupDialog.this != null && TwSendPopupDialog.this.isShowing()){
										TwSendPopupDialog.this.dismiss();
									}
								}
							}else{
								Toast mToast3 = Toast.makeText(context, context.getResources().getString(R.string.error_ocurred) + " ("+result+")\n\n", Toast.LENGTH_LONG);
								mToast3.show();
							}
		 	      	}
		 	    };
		 	    Thread thread = new Thread() {
		 	    	public void run() {
		 	      		// The network post runs off the UI thread, and its int result reaches
		 	      		// handlerCall as a string in message.obj.
		 	      		int result = TwSendPopupDialog.this.protocol.sendPostMessage(urlToSentTo, twSendPopupEditText.getText().toString(), "");
		 	      		Message message = handlerCall.obtainMessage(1, "" + result);
		 	      		handlerCall.sendMessage(message);
		 	    	}
		 	    };
		       
		 	    Toast mToast2 = Toast.makeText(context, R.string.contacting_server, Toast.LENGTH_LONG);
				mToast2.show();
				// The soft keyboard is hidden before the worker starts.
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				thread.start();		                
			}
		});	
		
		twSendPopupAttach.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);	
				// Started through the activity, so the chosen image returns to CustomControlView's
				// result handling under REQUEST_PICTURE rather than to this dialog.
				ccv.startActivityForResult(Intent.createChooser(intent, "Select Picture"), CustomControlView.REQUEST_PICTURE);
			}
		});
		twSendPopupAttach.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				Button temp = (Button)v;
				// Shows the pressed image on touch. Returning false still lets the click through.
				temp.setBackgroundResource(R.drawable.tw_send_popup_attach_button_pr);
				return false;
			}
		});
	}
	
	// convert from uri to file path
	private String getRealPathFromURI(Uri contentUri) {

        // Only the media store's file-path column is requested.
        String[] proj = { MediaStore.Images.Media.DATA };

        Cursor cursor = ccv.managedQuery(contentUri, proj, null, null,
                        null);
        int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // No matching row gives null, which uploadPicture treats as nothing to upload.
        if(!cursor.moveToFirst()){
            return null;
        }

        return cursor.getString(column_index);
	}
	
	@Override
	public void show() {
		super.show();
		// Recorded only after super.show, so currentInstance returns this dialog once it is on
		// screen.
		instance = this;
		dialogAlive = true;
	}

	public void uploadPicture(Uri currPictureURI) {
		String title = imWidget.getTitle();
		final String username = title.substring(title.indexOf("@") +1);
		Util util = Util.getInstance(ccv);
		// Uploads only when a non-empty password is saved and the saved Twitter name matches the
		// part after "@" in the widget title. Otherwise the password dialog opens with fromTwitpic
		// set and calls back here after saving.
		if(!"".equals(util.getTwitterPassword()) && username.equals(util.getTwitterName())) {
			final String picResource  = getRealPathFromURI (currPictureURI);
			// A picture with no file path is dropped silently, with no progress dialog or error.
			if(picResource == null || picResource.length() == 0){
				return;
			}
			final ProgressDialog dialog = new ProgressDialog(ccv);
			dialog.setMessage(ccv.getResources().getString(R.string.uploading_picture));
			dialog.setIndeterminate(false);
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		      {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	// Cancel interrupts the worker and drops the reference. The worker's
		        	// InterruptedException branch then returns without posting a result, so no
		        	// error dialog follows.
		        	if ( threadTwitpic != null ){
		        		threadTwitpic.interrupt();
		        		threadTwitpic = null;
		        	}
		            if (dialog != null)
		            	dialog.dismiss();
		        }
		      });
			dialog.setOwnerActivity(ccv);
			dialog.show();
			final Handler handlerCall = new Handler() {
	 	      	public void handleMessage(Message message) {
	 	      		// Any result first closes the progress dialog if it is still showing.
	 	      		if(dialog != null && dialog.isShowing()){
	 	      			dialog.dismiss();
	 	      		}
	 	      		TwitPicResponse twitPicResponse = (TwitPicResponse)message.obj;
	 	      		if(twitPicResponse != null){
	 	      			if ("ok".equals(twitPicResponse.getStatus())) {
	 	      				String currentText = twSendPopupEditText.getText().toString();	 	      				
	 	      				// A successful upload appends a space and the media URL to the text,
	 	      				// which also reruns the character counter.
	 	      				currentText =  currentText + " " + twitPicResponse.getMediaUrl();	 	      				
	 	      				twSendPopupEditText.setText(currentText, TextView.BufferType.EDITABLE);
	 	      				ccv.startWidgetInteraction();
	 	      			} else {
	 	      				String button1String = "OK";
	 	      				
	 	      				AlertDialog.Builder ad = new AlertDialog.Builder(ccv);
	 	      				ad.setTitle("Error");
	 	      				String error = twitPicResponse.getErrorCode();
	 	      				// The error code is parsed to pick one of four messages. Other codes
	 	      				// leave the alert with only its title.
	 	      				int errNum = Integer.parseInt(error);
	 	      				
	 	      				switch (errNum) {
	 	      				case (1001):
	 	      					ad.setMessage("Invalid twitter username or password");
	 	      					break;
	 	      				case(1002):
	 	      					ad.setMessage("Image not found");
	 	      					break;
	 	      				case(1003):
	 	      					ad.setMessage("Invalid image type");
	 	      					break;
	 	      				case(1004):
	 	      					ad.setMessage("Image larger than 4MB");
	 	      					break;
	 	      				default:
	 	      					break;
	 	      				}
	 	      				
	 	      				ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {
	 	      					public void onClick(DialogInterface dialog, int arg1) {	 	      					
	 	      					}
	 	      				});
	 	      				ad.setCancelable(true);
	 	      				ad.show();

	 	      			}
	 	      		} else {
	 	      			// A null response ends here, whether it came from an IOException or a
	 	      			// TwitPicException in the worker.
	 	      			String button1String = "OK";
	 	      			
	 	      			AlertDialog.Builder ad = new AlertDialog.Builder(ccv);
	 	      			ad.setTitle("Error");
	 	      			ad.setMessage("Error Uploading your picture");
	 	      			ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {
	 	      				public void onClick(DialogInterface dialog, int arg1) {

	 	      				}
	 	      			});
	 	      			ad.setCancelable(true);
	 	      			ad.show();
	 	      		}
	 	      	}
	 	    };
	 	    
	 	    
	 	    threadTwitpic = new Thread() {
	 	    	public void run() {
	 	      		File picture = new File(picResource);
					// Credentials are read again from Util when the thread runs, not taken from
					// the values checked above.
					TwitPic tpRequest = new TwitPic(Util.getInstance(ccv).getTwitterName(), Util.getInstance(ccv).getTwitterPassword());
					TwitPicResponse tpResponse = null;
					try {
						// The progress dialog is passed to the upload call along with the file.
						tpResponse = tpRequest.upload(picture, dialog);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return; // cancelled on the dialog: no error to show
					} catch (IOException e) {
						e.printStackTrace();
					} catch (TwitPicException e) {
						e.printStackTrace();
					}
					// Reached on success and on IO or TwitPic errors; in the error cases
					// tpResponse is still null.
					Message message = handlerCall.obtainMessage(1,tpResponse);
	 	      		handlerCall.sendMessage(message);
	 	    	}
	 	    };
	 	    
	 	    threadTwitpic.start();
		} else {
			new TwSendPasswordDialog(ccv, R.style.MyDialogTransparent, currPictureURI, true).show();
		}
	 	
	}	

    protected void onStop() {

	Configuration conf = ccv.getResources().getConfiguration();

	// Undoes the landscape set on creation: with an open hardware keyboard or no keys, the
	// activity goes back to portrait.
	if(conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ||
	   conf.keyboard == Configuration.KEYBOARD_NOKEYS){
		    ccv.isLandscape = false;
		    ccv.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		    
	}
	// Tells CustomControlView that Twitter Dialog is closed
	ccv.isTwitterShowing = false;
	
	//Tells TwSendPopupDialog that this instance alive is false and set current instance to null
	dialogAlive = false;
	instance = null;
	super.onStop();
    }
    
    public static boolean isAlive(){
    	return dialogAlive;
    }
    
    public static TwSendPopupDialog currentInstance(){
    	// Returns null whenever the dialog is not showing, so callers must check the result.
    	return (dialogAlive) ? instance : null;
    }
    
}
