/*
 * Full-screen login screen that collects a username and password, stores them with the device id
 * through Util, and asks ProtocolFacade.verifyLogin to check them. The reply comes back as a
 * status string on handlerCall. On success, or when the user picks sign-up, it returns RESULT_OK
 * to the caller with a "type" extra of "login" and finishes; the sign-up path also adds "redirect"
 * = "register". The typed values are written back to Util in onDestroy and read again in onCreate
 * to prefill the fields.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norrinor.FlyScreen.protocol.ProtocolFacade;

public class StartupLoginActivity extends Activity {
	private static final String TAG = "FlyScreen";
	EditText editTextStartUsername;
	EditText editTextStartPassword;
	EditText editTextStartHided;
	ImageButton imageButtonStartLogin;
	ImageButton imageButtonStartNewUser;
	/**
	 * Kept as a field so onDestroy can call invalidateContext on the last login handler; it stays
	 * null until a login is attempted with both fields filled.
	 */
	ProtocolFacade.SafeHandler handlerCall;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so the title and full-screen flags
        // are applied first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.startup);
        
        editTextStartUsername =(EditText) findViewById(R.id.EditTextStartUsername);
        editTextStartPassword =(EditText) findViewById(R.id.EditTextStartPassword);
        editTextStartHided 	=(EditText) findViewById(R.id.EditTextStartHided); 
        
        imageButtonStartLogin =(ImageButton)findViewById(R.id.ImageButtonStartLogin);
        imageButtonStartNewUser =(ImageButton)findViewById(R.id.ImageButtonStartNewUser);
        
		
        // Swaps in the pressed image on any touch event. Returning false lets the click listener
        // below still receive the tap.
        imageButtonStartLogin.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View view, MotionEvent event) {
    			imageButtonStartLogin.setBackgroundResource(R.drawable.start_login_selected);
    			return false;
    		}
        });
        
        imageButtonStartLogin.setOnClickListener(new View.OnClickListener(){
        	
        		public void onClick(View view) {
        			// Nothing is stored or sent unless both fields are non-empty; otherwise the
        			// alert in the else branch is shown.
        			if(!editTextStartUsername.getText().toString().equals("") && 
        					!editTextStartPassword.getText().toString().equals("")){
		        		TelephonyManager tMngr =  (TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE); 		 
						//trying to get the real device id, but for the emulator its all zeros, so we use a dummy id 
		        		String deviceId = tMngr.getDeviceId();
		        		if ( deviceId == null || deviceId.equals("000000000000000") )
		        			deviceId = "123456789";
						Util util = Util.getInstance(getApplicationContext());
						// The device id becomes the user id. It is saved with the typed name and
						// password before verifyLogin is called, so these values are stored even
						// when verification later fails.
						util.setUserid(deviceId);
						util.setUsername(editTextStartUsername.getText().toString());
						util.setPassword(editTextStartPassword.getText().toString());
						util.save();
						handlerCall = new ProtocolFacade.SafeHandler() {
				 	        	public void handleMessage(Message message) { 
				 	        		// The reply is read as a status string. "403" means rejected
				 	        		// credentials and "200" means success. Any other value,
				 	        		// including null, falls to the generic error.
				 	        		String result = (String)message.obj;       		            	
				 	        		if ( "403".equals(result) ) {        		            		
				        		 		ProtocolFacade.showError(StartupLoginActivity.this, "Error", getResources().getString(R.string.authentication_failed));
				 	        		}
				 	        		else if ( "200".equals(result) ) {
						        		// The caller gets RESULT_OK with type=login and no
						        		// redirect extra, which is how it can tell a login apart
						        		// from the sign-up button's result.
						        		Uri data = Uri.parse("content://cellogic/1");   
										Intent intentResult = new Intent(null, data);
										intentResult.putExtra("type", "login");
										setResult(RESULT_OK, intentResult);
										finish();
				 	        		}
				 	        		else {
				 	        			ProtocolFacade.showError(StartupLoginActivity.this, "Error", getResources().getString(R.string.error_processing_request));
				 	        		}
				 	        	}
				 	        };
				 	        ProtocolFacade.verifyLogin(StartupLoginActivity.this, handlerCall);
        			} else {
        				 String button1String = "OK";
						  
						  AlertDialog.Builder ad = new AlertDialog.Builder(StartupLoginActivity.this);
						  ad.setTitle("Login Error");
						  ad.setMessage("Please check your username or password.  If you don't have an account yet, press the Sign Up button.");
						  // The button only closes the dialog, and the user stays on the login
						  // screen.
						  ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int arg1) {
						  
						    }
						  });
						  ad.setCancelable(true);
						  ad.show();
        			}
        		
					
        		}
        
			});
        
        
        
        // Returns the same result as a successful login plus redirect=register, without checking
        // or storing any credentials.
        imageButtonStartNewUser.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View view) {
        		Uri data = Uri.parse("content://cellogic/1");   
				Intent intentResult = new Intent(null, data);
				intentResult.putExtra("type", "login");
				intentResult.putExtra("redirect", "register");
				setResult(RESULT_OK, intentResult);
				finish();
        	}
        		
			});
        
        imageButtonStartNewUser.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View view, MotionEvent event) {
    			imageButtonStartNewUser.setBackgroundResource(R.drawable.start_newuser_selected);
    			return false;
    		}
        });
        
        editTextStartUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	
	       	public void onFocusChange(View v, boolean hasFocus) {
	      		if(hasFocus){
	       			// The username field starts as TYPE_NULL (set further down), so no keyboard
	       			// shows on launch. The first focus switches it to phone-number input.
	       			editTextStartUsername.setInputType(InputType.TYPE_CLASS_PHONE);
	      		}
	       	}
	    
	    });
	    
	    editTextStartUsername.addTextChangedListener(new TextWatcher(){
	    	public void afterTextChanged(Editable s) {
	    	}    	
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    	}
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {    		
	    		// An empty field shows the placeholder background image, and any text switches it
	    		// to the plain selected background. This watcher is added before the saved login
	    		// is filled in, so prefilling also updates the background.
	    		if(editTextStartUsername.getText().toString().equals("")){		    		
	    			editTextStartUsername.setBackgroundResource(R.drawable.start_username);
	    		} else {
	    			editTextStartUsername.setBackgroundResource(R.drawable.start_input_field_selected);
	    		}			
	    	}
	    });
	    
        editTextStartPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	
	       	public void onFocusChange(View v, boolean hasFocus) {
	      		if(hasFocus){
	      			// The password input type and masking are applied again each time the field
	      			// gains focus.
	      			editTextStartPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		       		editTextStartPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	      		}
	       	}
	    
	    });
	    editTextStartPassword.addTextChangedListener(new TextWatcher() {
	    	public void afterTextChanged(Editable s) {
	    	}    	
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    	}
	    	public void onTextChanged(CharSequence s, int start, int before, int count) {    		
	    		if(editTextStartPassword.getText().toString().equals("")){
	    			editTextStartPassword.setBackgroundResource(R.drawable.start_pass_l);
	    		} else {
	    			editTextStartPassword.setBackgroundResource(R.drawable.start_input_field_selected);
	    		}
	    	}
	    });   
	    // Set after the listeners are registered, so the fields open with no keyboard until the
	    // user focuses one.
	    editTextStartUsername.setInputType(InputType.TYPE_NULL);
		editTextStartHided.setInputType(InputType.TYPE_NULL);
		
		Util util = Util.getInstance(this);
  		String savedLogin = util.getLoginName();
		String savedPass = util.getLoginPassword();

		// The saved password is filled in only when a saved login name exists.
		if(savedLogin != null){
			editTextStartUsername.setText(savedLogin);
			editTextStartPassword.setText(savedPass);
		}

		// Focusing the button keeps both text fields unfocused at start, so their focus listeners
		// have not yet changed the input types.
		imageButtonStartLogin.requestFocus();
    }
/**
 * Blocks the back and home keys
 * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || 
        		(keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        // All other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) { 
    		LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutStartup);        	
    		// An open hardware keyboard selects the landscape background and locks landscape
    		// orientation. Any other keyboard state selects the portrait pair.
    		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
    			ll.setBackgroundResource(R.drawable.start_bg_landscape);
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		} else {        		
    			ll.setBackgroundResource(R.drawable.start_bg);
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
        super.onConfigurationChanged(newConfig);
        // Focus returns to the login button after the change, as it does at startup.
        imageButtonStartLogin.requestFocus();
    }
    
    @Override
    protected void onDestroy() {
    	Util util = Util.getInstance(this);
    	// Whatever is in the fields at destroy time is stored as the login name and password, so
    	// the next onCreate prefills them, including text that never passed verification.
    	util.setLoginName(editTextStartUsername.getText().toString());
    	util.setLoginPassword(editTextStartPassword.getText().toString());
    	util.save();
    	
    	if ( handlerCall != null )
    		handlerCall.invalidateContext();
    	
    	super.onDestroy();
    }
}
