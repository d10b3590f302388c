/*
 * Shows a full-screen sign-up form in which the user picks a country dialling code from a spinner
 * and enters a numeric username, password, email and names, then registers or defers registration
 * through ProtocolFacade. Each text field swaps its background drawable between an empty and a
 * filled look as text changes. The register button runs a chain of checks, shows a confirmation
 * dialog, and on OK stores the credentials in the Util singleton before calling
 * ProtocolFacade.register. Form contents are written to Util in onDestroy and read back in
 * onCreate, so a half-filled form survives the activity being recreated.
 */
package com.norrinor.FlyScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrinor.FlyScreen.protocol.ProtocolFacade;

import java.util.ArrayList;

/**
 * Holds references to every form widget, looked up once in onCreate. The listeners and lifecycle
 * methods below read those references directly, so onCreate must finish its lookups before any of
 * them can fire.
 */
public class StartupRegisterActivity extends Activity {
	private static final String TAG = "FlyScreen";
	EditText editTextStartHided;
	EditText editTextRegisterUsername;
	EditText editTextRegisterPassword;
	EditText editTextRegisterEmail;
	EditText editTextRegisterFirstName;
	EditText editTextRegisterLastName;
	ImageButton imageButtonRegisterRegister;
	ImageButton imageButtonRegisterRegisterLater;
	Spinner spinnerRegisterCountry;
	TextView textViewRegisterCountry;
	CheckBox checkBoxShowPassword;
	LinearLayout phoneNumberExplain;

	/**
	 * Holds the handler from the most recent registerForRegisterLater or register call. It stays
	 * null until one of those buttons is used. onDestroy invalidates it so the protocol layer
	 * stops using this activity as its context.
	 */
	ProtocolFacade.SafeHandler handler;
	/**
	 * Backing list for the spinner, filled by getCountriesList. Positions in this list equal
	 * spinner positions, which is how onCreate turns a saved country key back into a selection.
	 */
	ArrayList<KeyValueHelper> countries = new ArrayList<KeyValueHelper>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature request below must come before setContentView, because Android
		// rejects feature requests once content has been set.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				

		// The view lookups that follow depend on this layout. Each cast assumes the id maps to
		// that widget type in startup_register.
		setContentView(R.layout.startup_register);

		editTextStartHided = (EditText) findViewById(R.id.EditTextStartHided);
		editTextRegisterUsername = (EditText) findViewById(R.id.EditTextRegisterUsername);
		editTextRegisterPassword = (EditText) findViewById(R.id.EditTextRegisterPassword);
		editTextRegisterEmail = (EditText) findViewById(R.id.EditTextRegisterEmail);
		imageButtonRegisterRegister = (ImageButton) findViewById(R.id.ImageButtonRegisterRegister);
		imageButtonRegisterRegisterLater = (ImageButton) findViewById(R.id.ImageButtonRegisterRegisterLater);
		spinnerRegisterCountry = (Spinner) findViewById(R.id.SpinnerRegisterCountry);
		textViewRegisterCountry = (TextView) findViewById(R.id.TextViewRegisterCountry);
		editTextRegisterFirstName = (EditText) findViewById(R.id.EditTextRegisterFirstName);
		editTextRegisterLastName = (EditText) findViewById(R.id.EditTextRegisterLastName);
		checkBoxShowPassword = (CheckBox) findViewById(R.id.CheckBoxShowPassword);
		phoneNumberExplain = (LinearLayout) findViewById(R.id.LinearLayoutPhoneNumberExplain);

		// The spinner's row text comes from KeyValueHelper's string form, while the key is read
		// separately in the listeners. Calling getCountriesList here is the one place the
		// countries field gets filled.
		ArrayAdapter<KeyValueHelper> adapter = new ArrayAdapter<KeyValueHelper>(this,
			android.R.layout.simple_spinner_item, getCountriesList());
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		spinnerRegisterCountry.setAdapter(adapter);

		// Tapping the country label opens the spinner's drop-down, so the label acts as the
		// visible control for the spinner.
		textViewRegisterCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinnerRegisterCountry.performClick();
			}
		});
		
		// Fires on user picks and also on programmatic setSelection, such as the restore step
		// later in onCreate, so the label always reflects the current selection.
		spinnerRegisterCountry.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				KeyValueHelper kvh = (KeyValueHelper) parent.getItemAtPosition(position);
				// Position 0 holds the placeholder with key "-1". Selecting it clears the label
				// and restores the unselected background.
				if ("-1".equals(kvh.key)) {
					textViewRegisterCountry.setText("");
					textViewRegisterCountry.setBackgroundResource(R.drawable.start_country);
				} else {
					// The label shows only the dialling code, e.g. key "44" gives "(+44)".
					textViewRegisterCountry.setText("(+" + kvh.key + ")");
					textViewRegisterCountry.setBackgroundResource(R.drawable.start_country_selected);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Switches the username field to a phone keypad when it gains focus. Nothing switches it
		// back on focus loss.
		editTextRegisterUsername.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasfocus) {
				if (hasfocus){
					editTextRegisterUsername.setInputType(InputType.TYPE_CLASS_PHONE);
				}
			}			
		});

		
		// Toggles between the empty and filled background on every edit. It reads the field's
		// current text rather than the CharSequence argument, which gives the same content here.
		editTextRegisterUsername.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (editTextRegisterUsername.getText().toString().equals("")) {
					editTextRegisterUsername
							.setBackgroundResource(R.drawable.start_phonenum_input);
				} else {
					editTextRegisterUsername
							.setBackgroundResource(R.drawable.start_phonenum_input_selected);
				}
			}
		});

		// Same empty/filled background toggle as the username field, applied to the first-name
		// field.
		editTextRegisterFirstName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (editTextRegisterFirstName.getText().toString().equals("")) {
					editTextRegisterFirstName
							.setBackgroundResource(R.drawable.start_name);
				} else {
					editTextRegisterFirstName
							.setBackgroundResource(R.drawable.start_name_selected);
				}
			}
		});

		// Empty/filled toggle for the last-name field. The filled state reuses the same drawable
		// as the first-name field.
		editTextRegisterLastName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (editTextRegisterLastName.getText().toString().equals("")) {
					editTextRegisterLastName
							.setBackgroundResource(R.drawable.start_last);
				} else {
					editTextRegisterLastName
							.setBackgroundResource(R.drawable.start_name_selected);
				}
			}
		});

		// Empty/filled toggle for the password field, using the drawable it shares with the email
		// field for the filled state.
		editTextRegisterPassword.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (editTextRegisterPassword.getText().toString().equals("")) {
					editTextRegisterPassword
							.setBackgroundResource(R.drawable.start_pass_r);
				} else {
					editTextRegisterPassword
							.setBackgroundResource(R.drawable.start_email_pass_selected);
				}
			}
		});

		// Empty/filled toggle for the email field.
		editTextRegisterEmail.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (editTextRegisterEmail.getText().toString().equals("")) {
					editTextRegisterEmail
							.setBackgroundResource(R.drawable.start_email_r);
				} else {
					editTextRegisterEmail
							.setBackgroundResource(R.drawable.start_email_pass_selected);
				}
			}
		});

		// Defers sign-up: the protocol layer takes over with this activity as context, and the
		// handler is kept so onDestroy can invalidate it.
		imageButtonRegisterRegisterLater
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						handler = ProtocolFacade.registerForRegisterLater(StartupRegisterActivity.this);
					}
				});

		// Validation runs in a fixed order (country, password length, username length, digits
		// only, email present) and stops at the first failure, so the user sees one error at a
		// time. Only when all pass is the confirmation dialog built.
		imageButtonRegisterRegister
				.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						if (((KeyValueHelper) spinnerRegisterCountry.getSelectedItem()).key == "-1") {
							showError("Error", "Please select a country");
						} else if (editTextRegisterPassword.getText().length() < 4) {
							showError("Error",
									"The password must be at least 4 chars long");
						} else if (editTextRegisterUsername.getText().length() < 4) {
							showError(
									"Error",
									"The Username can't be empty and it has to be at least 4 chars long");
						}
						else {
							// Scans the username from its last character to its first. The first
							// non-digit found shows the error and returns from onClick. For
							// example, "12a4" stops at index 2.
							for (int i=editTextRegisterUsername.getText().toString().length()-1;i>=0;i--) {
							    if (!Character.isDigit(
							    		editTextRegisterUsername.getText().toString()
							    		.charAt(i))) {
							    	showError(
											"Error",
											"The Username must contain digits only - no other characters");
							    	return;
							    }
							}				

							// The email check comes after the digit scan and only requires at
							// least one character. No format is checked.
							if (editTextRegisterEmail.getText().length() < 1) {
								showError(
										"Error",
										"The Email cant be empty");
								return;
							}

							// Drops one leading zero from the username and writes it back into the
							// field, e.g. "07911123" becomes "7911123". This happens after the
							// length check, so "0123" passes validation and leaves "123". The
							// field's TextWatcher fires on this setText.
							if (editTextRegisterUsername.getText().toString()
									.startsWith("0")) {
								editTextRegisterUsername
										.setText(editTextRegisterUsername
												.getText().toString()
												.substring(1));
							}
							// The confirmation text joins the country key directly to the username
							// with no separator. Key "44" and username "7911123" show as
							// "Username: 447911123". The password is shown in plain text here.
							String message = "Username: "
									+ ((KeyValueHelper) spinnerRegisterCountry.getSelectedItem()).key
									+ editTextRegisterUsername.getText().toString()
									+ "\n" + "Password:"
									+ editTextRegisterPassword.getText().toString()
									+ "\n" + "Email:"
									+ editTextRegisterEmail.getText().toString();
							// Nothing is stored or sent until OK is pressed. Cancel closes the
							// dialog and leaves the form as it was.
							AlertDialog confirm = new AlertDialog.Builder(
									StartupRegisterActivity.this)
								.setTitle("Confirm information")
								.setMessage(message)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Util is read through getInstance each time rather
												// than cached. The credentials are saved before the
												// network registration starts, so they persist even
												// if registration does not complete.
												Util util = Util
														.getInstance(StartupRegisterActivity.this);
												TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
												String imei = manager
												.getDeviceId();
												if (imei == null || imei.equals("000000000000000")) {
													imei = "123456789";
												}
												// The device id from TelephonyManager becomes the
												// stored user id.
												util.setUserid(imei);
												// The stored username is the same key-plus-number
												// string shown in the dialog, e.g. "447911123".
												util.setUsername(((KeyValueHelper) spinnerRegisterCountry
														.getSelectedItem()).key
														+ editTextRegisterUsername
																.getText()
																.toString());
												util.setPassword(editTextRegisterPassword
														.getText().toString());
												util.save();
												// Sends the combined username, password, email and
												// both names. The returned handler replaces any
												// earlier one, so only the latest is invalidated in
												// onDestroy.
												handler = ProtocolFacade.register(
														StartupRegisterActivity.this,
														((KeyValueHelper) spinnerRegisterCountry.getSelectedItem()).key + editTextRegisterUsername.getText().toString(),
														editTextRegisterPassword.getText().toString(),
														editTextRegisterEmail.getText().toString(),
														editTextRegisterFirstName.getText().toString(),
														editTextRegisterLastName.getText().toString());
											}
										})
								.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											// Empty listener: the dialog closes on its own when
											// Cancel is pressed.
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											/* User clicked Cancel */
											}
										}).create();
							confirm.show();
						}
					}
				});
		// Restores form values saved by onDestroy. This runs after every listener is attached, so
		// each restored field also gets its filled background.
		Util u = Util.getInstance(this);
		String country = u.getRegisterCountry();
		String email = u.getRegisterEmail();
		String first = u.getRegisterFirst();
		String last = u.getRegisterLast();
		String password = u.getRegisterPassword();
		String phone = u.getRegisterPhone();
		
		// A non-null saved email is the only signal used that saved data exists. When it is null,
		// no field is restored, including the country.
		if (email != null) {
			int i = 0;
			// Linear search for the first list entry whose key equals the saved key. Because keys
			// repeat, a saved "1" always restores United States rather than Canada, and a saved
			// "47" restores Bouvet Island rather than Norway. If no key matches, the spinner stays
			// at the placeholder.
			for (KeyValueHelper counter: countries) {
				if (counter.key.equals(country)) {
					spinnerRegisterCountry.setSelection(i);
					break;
				}
				i++;
			}
			// These setText calls fire the TextWatchers above, so restored fields show their
			// filled backgrounds.
			editTextRegisterEmail.setText(email);
			editTextRegisterFirstName.setText(first);
			editTextRegisterLastName.setText(last);
			editTextRegisterPassword.setText(password);
			editTextRegisterUsername.setText(phone);
		}
		
		
		    
		// TYPE_NULL means this field accepts no input-method text. Together with moving focus to
		// the register button, this leaves no form field focused when the screen opens.
		editTextStartHided.setInputType(InputType.TYPE_NULL);	
		imageButtonRegisterRegister.requestFocus();	
		
		// Checking shows the password by changing the field's input type to a visible-password
		// variation. Unchecking re-applies a password transformation.
		checkBoxShowPassword.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (checkBoxShowPassword.isChecked()) {
					editTextRegisterPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					editTextRegisterPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		
		// Opens a dialog whose title and body come from string resources. Its Close button has an
		// empty listener and simply dismisses the dialog.
		phoneNumberExplain.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ad;
				ad = new AlertDialog.Builder(StartupRegisterActivity.this);
				ad.setTitle(getResources().getString(R.string.privacy_policy));
				ad.setMessage(getResources().getString(R.string.phone_number_explanation));
				ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
	    		
				ad.show();
			}
		});
	}
	
	/**
	 * Returns true for KEYCODE_HOME, marking that key as handled here. Every other key goes to the
	 * default Activity handling, so Back behaves normally.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_HOME) {
	return true;
	} 
	return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Shared by the register checks to show one message with a single OK button. The dialog is
     * cancelable, so Back or an outside tap also closes it.
     */
    private void showError(String title, String message) {
   	String button1String = "OK";
   	AlertDialog.Builder ad = new AlertDialog.Builder(this);
   	ad.setTitle(title);   	
   	ad.setMessage(message);   	
   	ad.setNegativeButton(button1String, new DialogInterface.OnClickListener() {   		
           public void onClick(DialogInterface dialog, int arg1) {   
           }
       });
   	ad.setCancelable(true);
   	ad.show();
    } 
    
    /**
     * Chooses the background from the hardware keyboard state: an exposed keyboard
     * (HARDKEYBOARDHIDDEN_NO) gets the landscape image, and any other state gets the normal one.
     */
    public void onConfigurationChanged(Configuration conf) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutStartupRegister);
        if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
    		ll.setBackgroundResource(R.drawable.start_bg_landscape);
        } else {
    		ll.setBackgroundResource(R.drawable.start_bg);
        }
        super.onConfigurationChanged(conf);
    }
	
	/**
	 * Appends to the countries field instead of building a new list, so calling it twice would
	 * duplicate every entry. It is called once, from onCreate. Each entry pairs the dialling-code
	 * key used in the username with the display text shown in the spinner.
	 */
	private ArrayList<KeyValueHelper> getCountriesList() {
		// The placeholder must stay at index 0. The country check and the selection listener both
		// treat key "-1" as "no country chosen."
		countries.add(new KeyValueHelper("-1", "Country"));
		countries.add(new KeyValueHelper("1", "United States (+1)"));
		// Several keys appear more than once, such as "1", "47", "672", "262", "7" and "381".
		// Anything that looks up an entry by key alone gets the first one in this order.
		countries.add(new KeyValueHelper("1", "Canada  (+1)"));
		countries.add(new KeyValueHelper("44", "United Kingdom (+44)"));
		countries.add(new KeyValueHelper("93", "Afghanistan (+93)"));
		countries.add(new KeyValueHelper("355", "Albania (+355)"));
		countries.add(new KeyValueHelper("213", "Algeria (+213)"));
		countries.add(new KeyValueHelper("1684", "American Samoa (+1684)"));
		countries.add(new KeyValueHelper("376", "Andorra (+376)"));
		countries.add(new KeyValueHelper("244", "Angola (+244)"));
		countries.add(new KeyValueHelper("1264", "Anguilla (+1264)"));
		countries.add(new KeyValueHelper("672", "Antartica (+672)"));
		countries.add(new KeyValueHelper("1268", "Antigua and Barbuda (+1268)"));
		countries.add(new KeyValueHelper("54", "Argentina (+54)"));
		countries.add(new KeyValueHelper("374", "Armenia (+374)"));
		countries.add(new KeyValueHelper("297", "Aruba (+297)"));
		countries.add(new KeyValueHelper("61", "Australia (+61)"));
		countries.add(new KeyValueHelper("43", "Austria  (+43)"));
		countries.add(new KeyValueHelper("994", "Azerbajjan (+994)"));
		countries.add(new KeyValueHelper("1242", "Bahamas (+1242)"));
		countries.add(new KeyValueHelper("973", "Bahrain (+973)"));
		countries.add(new KeyValueHelper("880", "Bangladesh (+880)"));
		countries.add(new KeyValueHelper("1246", "Barbados (+1246)"));
		countries.add(new KeyValueHelper("375", "Belarus (+375)"));
		countries.add(new KeyValueHelper("32", "Belgium (+32)"));
		countries.add(new KeyValueHelper("501", "Belize (+501)"));
		countries.add(new KeyValueHelper("229", "Benin  (+229)"));
		countries.add(new KeyValueHelper("1441", "Bermuda (+1441)"));
		countries.add(new KeyValueHelper("975", "Bhutan (+975)"));
		countries.add(new KeyValueHelper("591", "Bolivia (+591)"));
		countries.add(new KeyValueHelper("387", "Bosnia and Herzegovina (+387)"));
		countries.add(new KeyValueHelper("267", "Botswana (+267)"));
		countries.add(new KeyValueHelper("47", "Bouvet Island (+47)"));
		countries.add(new KeyValueHelper("55", "Brazil (+55)"));
		countries.add(new KeyValueHelper("673", "Brunei (+673)"));
		countries.add(new KeyValueHelper("359", "Bulgaria  (+359)"));
		countries.add(new KeyValueHelper("226", "Burkina Faso (+226)"));
		countries.add(new KeyValueHelper("257", "Burundi (+257)"));
		countries.add(new KeyValueHelper("855", "Cambodia  (+855)"));
		countries.add(new KeyValueHelper("237", "Cameroon (+237)"));
		countries.add(new KeyValueHelper("238", "Cape Verde (+238)"));
		countries.add(new KeyValueHelper("1345", "Cayman Islands (+1345)"));
		countries.add(new KeyValueHelper("236", "Central African Republic (+236)"));
		countries.add(new KeyValueHelper("235", "Chad (+235)"));
		countries.add(new KeyValueHelper("56", "Chile (+56)"));
		countries.add(new KeyValueHelper("86", "China (+86)"));
		countries.add(new KeyValueHelper("57", "Colombia  (+57)"));
		countries.add(new KeyValueHelper("269", "Comoros (+269)"));
		countries.add(new KeyValueHelper("242", "Congo (+242)"));
		countries.add(new KeyValueHelper("243", "Congo (+243)"));
		countries.add(new KeyValueHelper("682", "Cook Islands (+682)"));
		countries.add(new KeyValueHelper("506", "Costa Rica (+506)"));
		countries.add(new KeyValueHelper("225", "Cote D'Ivoire (+225)"));
		countries.add(new KeyValueHelper("385", "Croatia (+385)"));
		countries.add(new KeyValueHelper("53", "Cuba (+53)"));
		countries.add(new KeyValueHelper("357", "Cyprus (+357)"));
		countries.add(new KeyValueHelper("420", "Czech Republic (+420)"));
		countries.add(new KeyValueHelper("45", "Denmark (+45)"));
		countries.add(new KeyValueHelper("253", "Djibouti (+253)"));
		countries.add(new KeyValueHelper("1767", "Dominica (+1767)"));
		countries.add(new KeyValueHelper("1809", "Dominican Republic (+1809)"));
		countries.add(new KeyValueHelper("593", "Ecuador (+593)"));
		countries.add(new KeyValueHelper("20", "Egypt (+20)"));
		countries.add(new KeyValueHelper("503", "El Salvador (+503)"));
		countries.add(new KeyValueHelper("240", "Equatorial Guinea (+240)"));
		countries.add(new KeyValueHelper("291", "Eritrea (+291)"));
		countries.add(new KeyValueHelper("372", "Estonia (+372)"));
		countries.add(new KeyValueHelper("251", "Ethiopia (+251)"));
		countries.add(new KeyValueHelper("500", "Falkland Islands (Malvinas) (+500)"));
		countries.add(new KeyValueHelper("298", "Faroe Islands (+298)"));
		countries.add(new KeyValueHelper("679", "Fiji (+679)"));
		countries.add(new KeyValueHelper("358", "Finland (+358)"));
		countries.add(new KeyValueHelper("33", "France (+33)"));
		countries.add(new KeyValueHelper("594", "French Guiana (+594)"));
		countries.add(new KeyValueHelper("689", "French Polynesia (+689)"));
		countries.add(new KeyValueHelper("241", "Gabon (+241)"));
		countries.add(new KeyValueHelper("220", "Gambia (+220)"));
		countries.add(new KeyValueHelper("995", "Georgia (+995)"));
		countries.add(new KeyValueHelper("49", "Germany (+49)"));
		countries.add(new KeyValueHelper("233", "Ghana (+233)"));
		countries.add(new KeyValueHelper("350", "Gibraltar (+350)"));
		countries.add(new KeyValueHelper("30", "Greece (+30)"));
		countries.add(new KeyValueHelper("299", "Greenland (+299)"));
		countries.add(new KeyValueHelper("1473", "Grenada  (+1473)"));
		countries.add(new KeyValueHelper("590", "Guadeloupe (+590)"));
		countries.add(new KeyValueHelper("1671", "Guam (+1671)"));
		countries.add(new KeyValueHelper("502", "Guatemala (+502)"));
		countries.add(new KeyValueHelper("224", "Guinea  (+224)"));
		countries.add(new KeyValueHelper("245", "Guinea-Bissau (+245)"));
		countries.add(new KeyValueHelper("592", "Guyana (+592)"));
		countries.add(new KeyValueHelper("509", "Haiti  (+509)"));
		countries.add(new KeyValueHelper("672", "Heard Island and McDonal Islands (+672)"));
		countries.add(new KeyValueHelper("504", "Honduras (+504)"));
		countries.add(new KeyValueHelper("852", "Hong Kong (+852)"));
		countries.add(new KeyValueHelper("36", "Hungary (+36)"));
		countries.add(new KeyValueHelper("354", "Iceland (+354)"));
		countries.add(new KeyValueHelper("91", "India (+91)"));
		countries.add(new KeyValueHelper("62", "Indonesia (+62)"));
		countries.add(new KeyValueHelper("98", "Iran (+98)"));
		countries.add(new KeyValueHelper("964", "Iraq  (+964)"));
		countries.add(new KeyValueHelper("353", "Ireland (+353)"));
		countries.add(new KeyValueHelper("972", "Israel (+972)"));
		countries.add(new KeyValueHelper("39", "Italy (+39)"));
		countries.add(new KeyValueHelper("1876", "Jamaica (+1876)"));
		countries.add(new KeyValueHelper("81", "Japan (+81)"));
		countries.add(new KeyValueHelper("962", "Jordan (+962)"));
		countries.add(new KeyValueHelper("7", "Kazakhstan (+7)"));
		countries.add(new KeyValueHelper("254", "Keyna (+254)"));
		countries.add(new KeyValueHelper("686", "Kiribati (+686)"));
		countries.add(new KeyValueHelper("850", "Korea North (+850)"));
		countries.add(new KeyValueHelper("82", "Korea South (+82)"));
		countries.add(new KeyValueHelper("965", "Kuwait (+965)"));
		countries.add(new KeyValueHelper("996", "Kyrgyzstan (+996)"));
		countries.add(new KeyValueHelper("856", "Laos (+856)"));
		countries.add(new KeyValueHelper("371", "Latvia (+371)"));
		countries.add(new KeyValueHelper("961", "Lebanon (+961)"));
		countries.add(new KeyValueHelper("266", "Lesotho (+266)"));
		countries.add(new KeyValueHelper("231", "Liberia (+231)"));
		countries.add(new KeyValueHelper("218", "Libya (+218)"));
		countries.add(new KeyValueHelper("423", "Liechtenstein (+423)"));
		countries.add(new KeyValueHelper("370", "Lithuania (+370)"));
		countries.add(new KeyValueHelper("352", "Luxembourg  (+352)"));
		countries.add(new KeyValueHelper("853", "Macao (+853)"));
		countries.add(new KeyValueHelper("389", "Macedonia (+389)"));
		countries.add(new KeyValueHelper("261", "Mgadagascar (+261)"));
		countries.add(new KeyValueHelper("265", "Malawi (+265)"));
		countries.add(new KeyValueHelper("60", " Malaysia (+60)"));
		countries.add(new KeyValueHelper("960", "Maldives (+960)"));
		countries.add(new KeyValueHelper("223", "Mali (+223)"));
		countries.add(new KeyValueHelper("356", "Malta (+356)"));
		countries.add(new KeyValueHelper("692", "Marshall Islands (+692)"));
		countries.add(new KeyValueHelper("596", "Martinique (+596)"));
		countries.add(new KeyValueHelper("222", "Mauritania (+222)"));
		countries.add(new KeyValueHelper("230", "Mauritius (+230)"));
		countries.add(new KeyValueHelper("262", "Mayotte (+262)"));
		countries.add(new KeyValueHelper("52", "Mexico  (+52)"));
		countries.add(new KeyValueHelper("691", "Micronesia (+691)"));
		countries.add(new KeyValueHelper("373", "Moldova (+373)"));
		countries.add(new KeyValueHelper("377", "Monaco (+377)"));
		countries.add(new KeyValueHelper("976", "Mongolia (+976)"));
		countries.add(new KeyValueHelper("382", "Montenegro (+382)"));
		countries.add(new KeyValueHelper("1664", "Montserrat  (+1664)"));
		countries.add(new KeyValueHelper("212", "Morocco (+212)"));
		countries.add(new KeyValueHelper("258", "Mozambique (+258)"));
		countries.add(new KeyValueHelper("95", "Myanmar (+95)"));
		countries.add(new KeyValueHelper("264", "Namibia (+264)"));
		countries.add(new KeyValueHelper("674", "Nauru (+674)"));
		countries.add(new KeyValueHelper("977", "Nepal (+977)"));
		countries.add(new KeyValueHelper("31", "Netherlands (+31)"));
		countries.add(new KeyValueHelper("599", "Netherlands Antilles (+599)"));
		countries.add(new KeyValueHelper("687", "New Caledonia  (+687)"));
		countries.add(new KeyValueHelper("64", "New Zealand 64 (+64)"));
		countries.add(new KeyValueHelper("505", "Nicaragua 505 (+505)"));
		countries.add(new KeyValueHelper("227", "Niger 227 (+227)"));
		countries.add(new KeyValueHelper("234", "Nigeria 234 (+234)"));
		countries.add(new KeyValueHelper("683", "Niue 683 (+683)"));
		countries.add(new KeyValueHelper("6723", "Norfolk Island (+6723)"));
		countries.add(new KeyValueHelper("1670", "Northern Mariana Islands (+1670)"));
		countries.add(new KeyValueHelper("47", "Norway  (+47)"));
		countries.add(new KeyValueHelper("968", "Oman (+968)"));
		countries.add(new KeyValueHelper("92", "Pakistan (+92)"));
		countries.add(new KeyValueHelper("680", "Palau (+680)"));
		countries.add(new KeyValueHelper("507", "Panama (+507)"));
		countries.add(new KeyValueHelper("675", "Papua New Guniea (+675)"));
		countries.add(new KeyValueHelper("595", "Paraguay (+595)"));
		countries.add(new KeyValueHelper("51", "Peru (+51)"));
		countries.add(new KeyValueHelper("63", "Phillipines  (+63)"));
		countries.add(new KeyValueHelper("48", "Poland (+48)"));
		countries.add(new KeyValueHelper("351", "Portugal  (+351)"));
		countries.add(new KeyValueHelper("1787", "Puerto Rico (+1787)"));
		countries.add(new KeyValueHelper("974", "Qatar (+974)"));
		countries.add(new KeyValueHelper("262", "Reunion (+262)"));
		countries.add(new KeyValueHelper("40", "Romania (+40)"));
		countries.add(new KeyValueHelper("7", "Russia (+7)"));
		countries.add(new KeyValueHelper("250", "Rwanda (+250)"));
		countries.add(new KeyValueHelper("290", "Saint Helena (+290)"));
		countries.add(new KeyValueHelper("1869", "Saint Kitts and Nevis (+1869)"));
		countries.add(new KeyValueHelper("1758", "Saint Lucia  (+1758)"));
		countries.add(new KeyValueHelper("508", "Saint Pierre and Miquelon (+508)"));
		countries.add(new KeyValueHelper("1784", "Saint Vincent and the Grenadines (+1784)"));
		countries.add(new KeyValueHelper("685", "Samoa (+685)"));
		countries.add(new KeyValueHelper("378", "San Marino (+378)"));
		countries.add(new KeyValueHelper("239", "Sao Tome and Principe  (+239)"));
		countries.add(new KeyValueHelper("966", "Saudi Arabia (+966)"));
		countries.add(new KeyValueHelper("221", "Senegal (+221)"));
		countries.add(new KeyValueHelper("381", "Serbia (+381)"));
		countries.add(new KeyValueHelper("248", "Seychelles (+248)"));
		countries.add(new KeyValueHelper("232", "Sierra Leone (+232)"));
		countries.add(new KeyValueHelper("65", "Singapore (+65)"));
		countries.add(new KeyValueHelper("421", "Slovakia (+421)"));
		countries.add(new KeyValueHelper("386", "Slovenia (+386)"));
		countries.add(new KeyValueHelper("677", "Solomon Islands  (+677)"));
		countries.add(new KeyValueHelper("252", "Somalia (+252)"));
		countries.add(new KeyValueHelper("27", "South Africa (+27)"));
		countries.add(new KeyValueHelper("34", "Spain (+34)"));
		countries.add(new KeyValueHelper("94", "Sri Lanka (+94)"));
		countries.add(new KeyValueHelper("249", "Sudan (+249)"));
		countries.add(new KeyValueHelper("597", "Suriname (+597)"));
		countries.add(new KeyValueHelper("47", "Svalbard and Jan Mayen (+47)"));
		countries.add(new KeyValueHelper("268", "Swaziland (+268)"));
		countries.add(new KeyValueHelper("46", "Sweden (+46)"));
		countries.add(new KeyValueHelper("41", "Switzerland (+41)"));
		countries.add(new KeyValueHelper("963", "Syria (+963)"));
		countries.add(new KeyValueHelper("886", "Taiwan (+886)"));
		countries.add(new KeyValueHelper("992", "Tajikistan  (+992)"));
		countries.add(new KeyValueHelper("255", "Tanzania (+255)"));
		countries.add(new KeyValueHelper("66", "Thailand (+66)"));
		countries.add(new KeyValueHelper("670", "Timor-Leste (+670)"));
		countries.add(new KeyValueHelper("228", "Togo (+228)"));
		countries.add(new KeyValueHelper("690", "Tokelau  (+690)"));
		countries.add(new KeyValueHelper("676", "Tonga (+676)"));
		countries.add(new KeyValueHelper("1868", "Trinidad and Tobago  (+1868)"));
		countries.add(new KeyValueHelper("216", "Tunisia (+216)"));
		countries.add(new KeyValueHelper("90", "Turkey  (+90)"));
		countries.add(new KeyValueHelper("993", "Turkmenistan (+993)"));
		countries.add(new KeyValueHelper("1649", "Turks and Caicos Islands (+1649)"));
		countries.add(new KeyValueHelper("688", "Tuvalu (+688)"));
		countries.add(new KeyValueHelper("256", "Uganda (+256)"));
		countries.add(new KeyValueHelper("380", "Ukraine  (+380)"));
		countries.add(new KeyValueHelper("971", "United Arab Emirates (+971)"));
		countries.add(new KeyValueHelper("598", "Uruguay (+598)"));
		countries.add(new KeyValueHelper("998", "Uzbekistan (+998)"));
		countries.add(new KeyValueHelper("678", "Vanuatu (+678)"));
		countries.add(new KeyValueHelper("379", "Vatican City State (Holy See) (+379)"));
		countries.add(new KeyValueHelper("58", "Venezuela (+58)"));
		countries.add(new KeyValueHelper("84", "Vietnam (+84)"));
		countries.add(new KeyValueHelper("1284", "Virgin Islands (+1284)"));
		countries.add(new KeyValueHelper("1340", "Virgin Islands (+1340)"));
		countries.add(new KeyValueHelper("681", "Wallis and Futuna (+681)"));
		countries.add(new KeyValueHelper("967", "Yemen (+967)"));
		countries.add(new KeyValueHelper("381", "Yugoslavia (+381)"));
		countries.add(new KeyValueHelper("260", "Zambia (+260)"));
		countries.add(new KeyValueHelper("263", "Zimbabwe (+263)"));
		// Returns the field itself, so the adapter and the countries field share one list.
		return countries;
	}

	/**
	 * Writes the current form contents into Util so the restore block in onCreate can refill them
	 * next time.
	 */
	@Override
	protected void onDestroy() {
		Util u = Util.getInstance(this);
		// getSelectedItem can return null, for example when the adapter is empty, so the country
		// is stored only when an item exists. Otherwise the previously saved country stays.
		KeyValueHelper kvh = (KeyValueHelper)spinnerRegisterCountry.getSelectedItem();
		if (kvh != null) {
			u.setRegisterCountry(kvh.key);
		}
		u.setRegisterEmail(editTextRegisterEmail.getText().toString());
		u.setRegisterFirst(editTextRegisterFirstName.getText().toString());
		u.setRegisterLast(editTextRegisterLastName.getText().toString());
		u.setRegisterPassword(editTextRegisterPassword.getText().toString());
		u.setRegisterPhone(editTextRegisterUsername.getText().toString());
		// A single save persists the register fields together. Empty fields are saved as empty
		// strings.
		u.save();
		
		// Invalidates the handler so it stops using this destroyed activity. The null check covers
		// the case where neither register button was pressed.
		if (handler != null) {
			handler.invalidateContext();
		}
		// The base onDestroy is called after the state is saved and the handler invalidated.
		super.onDestroy();
	}	
}
