/*
 * Talks to the widget back end and to several public web services for the app, using one shared
 * instance that holds the current widget list, the ad list and the server timing state. Most
 * back-end calls build the same text envelope and send it as the form field "request". The
 * envelope holds the protocol version and length-prefixed client, locale, user and password-hash
 * fields, and is wrapped as "0000" plus a four-digit hex length. The main update, sendPost, loads
 * widgets from the local database, sends their versions and parses the hex-framed reply into new
 * widgets and ads. It then writes them back and may schedule a follow-up request for full article
 * content. Status 403 and 500 usually reach callers unchanged, while transport and parse failures
 * mostly become 500 or 600, and the Twitter helpers return 0 or false instead.
 */
package com.norrinor.FlyScreen.protocol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.FlyScreenService;
import com.norrinor.FlyScreen.KeyValueHelper;
import com.norrinor.FlyScreen.QueueThread;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.db.FlyReaderDBAdapter;
import com.norrinor.FlyScreen.db.ItemDBAdapter;
import com.norrinor.FlyScreen.db.WidgetDBAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import biz.source_code.base64Coder.Base64Coder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class Protocol {
	/**
	 * Base address that getServer returns unless it is overridden; every back-end path below is
	 * appended to it.
	 */
	private static String server = "https://www.widget-service.example";
	/**
	 * Alternative base address that getServer picks when the marker file on external storage
	 * exists.
	 */
	private static String testserver = "http://203.0.113.10";
    public final static String kGetSessionProxy = "/fbproxy/getsession";
    /**
     * Paths relative to getServer(); each private one is used by exactly one request method in
     * this class.
     */
    private static String urlMainRequest = "/request";
	private static String urlSignupRequest = "/request/signup";
	private static String urlReorderWidgetRequest = "/widgets/order";
	private static String urlFullItemsRequest = "/request/full-items";
	private static String urlGetWidgetList = "/widgets/list";
	private static String urlAddWidget = "/widgets/add";
	private static String urlEditWidget = "/widgets/edit";
	private static String urlRemoveWidget = "/widgets/remove";
	private static String urlCheckURLforCustomRss = "/check/url";
	private static String urlWeatherSearch = "/location/find/csv/";
	public static String urlLogin = "/login/";
	
	public static String urlTagToReadLater = "/tag/url/"; 
	public static String urlShare = "/share/url/";
	public static String urlShareApp = "/share/app";
	/**
	 * requestShortenedURL places the long URL between these two parts of a GET query.
	 */
	public static String urlShortenURL = "http://api.bit.ly/shorten?version=2.0.1&longUrl=";
	public static String urlShortenURLEnd = "&login=YOUR_BITLY_LOGIN&apiKey=YOUR_BITLY_API_KEY";
	/**
	 * Marker searched for in the shortening reply; the short URL is the text after it, up to the
	 * next double quote.
	 */
	public static String shortURLPosition = "\"shortUrl\": \"";
	/**
	 * Twitter endpoints that the follow, unfollow, favorite and friendship-check methods complete
	 * with a screen name or status id, authenticating with HTTP Basic.
	 */
	public static String twitterFriendingURL = "https://twitter.com/friendships/create.json?screen_name=";
	public static String twitterFriendingEnd = "&follow=true";
	public static String twitterUnFriendingURL = "https://twitter.com/friendships/destroy.json?screen_name=";
	public static String twitterFriendExistsURL = "https://twitter.com/friendships/exists.json?user_b=";
	public static String twitterFriendExistsEnd = "&user_a=";
	public static String twitterFavoriteURL = "https://twitter.com/favorites/create/";
	public static String twitterUnFavoriteURL = "https://twitter.com/favorites/destroy/";
	public static String twitpicUploadURL = "https://twitpic.com/api/upload";
	/**
	 * Markers that uploadToTwitpic looks for in the upload reply: the first precedes an error code
	 * and the second precedes the address of the stored image.
	 */
	public static String twitpicErrorStart = "err code=\"";
	public static String twitpicURLStart = "<mediaurl>";
	
	/**
	 * Client type sent in every request header; the constructor switches to the WVGA value on
	 * screens with a density of 1.5.
	 */
	public static String clientTypeAndroid = "Android";
	public static String clientTypeAndroidWVGA = "AndroidWVGA";
	String username;
	String password;
	/**
	 * Protocol version, written first and without a length prefix in every envelope.
	 */
	String version;
	String locale;
	String userid;
	String email;
	String clientType;
	String clientVersion;
	/**
	 * Error code and text from the last parsed update; saveToDb persists them through Util and
	 * loadFromDb restores them.
	 */
	int errorCode;
	String errorText;
	/**
	 * Ad providers from the last update; saveAds and loadAds persist them as a pipe-separated
	 * string.
	 */
	public ArrayList<Ad> adsList;
	/**
	 * Server clock and next refresh time from the last update, in the units the server sends;
	 * sendPost compares them to decide on a full-content follow-up.
	 */
	int serverTime;
	int nextRefreshTime;
	/**
	 * Comma-joined titles of updated widgets, built by parseWidget and reset at the start of
	 * parseWidgets; it starts with ", " when it is not empty.
	 */
	String textForNotification;
	/**
	 * Background worker that addToQueue reuses while it is alive and replaces once it has ended.
	 */
	QueueThread thread; 
	CustomControlView ccv;
	
	/**
	 * Current widgets; loadFromDb and each successful parse replace this list.
	 */
	ArrayList<Widget> widgetsList;
	/**
	 * Widgets from before the current update, kept so parseWidget can reuse a widget that the
	 * server reports as unchanged; set to null after a successful save.
	 */
	ArrayList<Widget> oldWidgetsList;
	/**
	 * Catalogue of widgets the user could add, filled by parseListOfWidgets.
	 */
	ArrayList<Widget> availableWidgetsList;
	
	/**
	 * Set when sendPost schedules a full-content request; parseResponseFullArticle allows one
	 * retry only while this is set.
	 */
	boolean fullContentFirstCall;
	
	/**
	 * The system property "flyscreen.server" wins; otherwise the marker file decides between the
	 * test and production addresses. The check runs on every request, so creating or deleting the
	 * file switches servers without a restart.
	 */
	public static String getServer() {
		if (System.getProperty("flyscreen.server") != null)
			return System.getProperty("flyscreen.server");
		File theFile = new File("/sdcard/flytest.txt");
		
		return theFile.exists() ? testserver: server;
	}
	
	/**
	 * Initiates a new Protocol.
	 * 
	 */
	private Protocol(Context theContext) {
		// Defaults used until callers set real credentials; an empty username and password and the
		// userid "00000" are sent as they are.
		username = "";
		password = "";
		// Default protocol version; setVersion changes what every later request sends first.
		version = "0007";
		locale = "en-us";
		userid = "00000";
		email = "";
		clientType = Protocol.clientTypeAndroid;
		clientVersion = "0.0.0";
		errorText = "";
		
		adsList = new ArrayList<Ad>();
		widgetsList = new ArrayList<Widget>();
		oldWidgetsList = new ArrayList<Widget>();
		availableWidgetsList = new ArrayList<Widget>();
		// Replaces the "0.0.0" placeholder with the package versionName, or with an empty string
		// if the package lookup fails.
		clientVersion = getClientVersion(theContext);
		float myDensity = theContext.getResources().getDisplayMetrics().density;
		// Only a density of exactly 1.5 switches the reported client type; every other density
		// keeps the plain Android type.
		if (myDensity == 1.5)
			clientType = Protocol.clientTypeAndroidWVGA;
	}
	
	/**
	 * Sends the main update request to the server and parses its response.
	 * 
	 * @param mayRequestFullContent
	 *            - whether a full article content request may be scheduled afterwards.
	 */
	public int sendPost(Context context, boolean mayRequestFullContent) {
		writeToFile("updating: ");
		// Each request method creates its own DefaultHttpClient, so no connection state is shared
		// between calls.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(getServer()+urlMainRequest);
			BasicHeader header = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(header);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// The hash covers the username, a NUL separator and the password, so changing either
			// one changes it; while password holds the empty default, the hash field is sent empty
			// as "0000".
			String passwordsha1 = "";
			if (password != "")
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			Util util = Util.getInstance(context.getApplicationContext());
			
			// Widgets must be loaded before the request is built, because their versions tell the
			// server what the client already has.
			try{
				loadFromDb(context);
				
			} catch (Exception me){
				//the database is of an invalid type so we need to reset it 
				context.deleteDatabase("flyscreen.db");
				// Retries on the recreated database; an exception of a type not caught at the end
				// of this method propagates to the caller.
				loadFromDb(context);
			}
			// Keeps the loaded widgets aside so parseWidget can reuse any that the server marks as
			// unchanged (version 0).
			oldWidgetsList = widgetsList;
			
			// Each header field is a four-digit hex UTF-8 byte length followed by the text; for
			// example, locale "en-us" becomes "0005en-us".
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1);

			Calendar theCal = Calendar.getInstance();
			// Current time in whole seconds as 8 hex digits; for example, 255 seconds would be
			// written as "000000ff".
			sb.append(toHexAndAddZeros(((theCal.getTimeInMillis())/1000), 8));
			Calendar nextAlarm = FlyScreenService.nextAlarm;
			// Without an alarm scheduled by the service, the next update is announced 1200 seconds
			// (20 minutes) from now.
			if (nextAlarm == null) {
				nextAlarm = Calendar.getInstance();
				nextAlarm.add(Calendar.SECOND, 1200);
			}
			sb.append(toHexAndAddZeros(((nextAlarm.getTimeInMillis())/1000), 8));
			
			// One-character flag telling the server whether the full-article-content setting is
			// on.
			if (util.isFullArticleContent())
				sb.append("T");
			else
				sb.append("F");
			
			// Widget block: a two-digit hex count, then per widget its type (2 digits) and its id,
			// feed id and version (8 digits each). For example, type 0x01, id 42, feed 7 and
			// version 3 encode as "01" "0000002a" "00000007" "00000003". Negative versions come
			// out as 8-digit two's complement, matching how parseWidget reads them back.
			if (widgetsList == null) sb.append("00");
			else {
				sb.append(toHexAndAddZeros(widgetsList.size(), 2));
				
				for (Widget w1:widgetsList) {
					sb.append(toHexAndAddZeros(w1.getType(), 2))
					.append(toHexAndAddZeros(w1.getId(), 8))
					.append(toHexAndAddZeros(w1.getFeedId(), 8))
					.append(toHexAndAddZeros(w1.getVersion(), 8));
				}
			}
			
			String message = sb.toString();
			sb.setLength(0);
			// Envelope: "0000", then the four-digit hex length of the body in UTF-8 bytes, then
			// the body.
			sb.append("0000").append(getSizeInHex(message)).append(message);
			message = sb.toString();
			nvps.add(new BasicNameValuePair("request", message));
			
			/*
			 * handling the usage statistics stuff
			 */
			final long nowInSecs = theCal.getTimeInMillis()/1000;
			// Seconds since the last statistics reset stored by zeroAllCounters; stats are
			// attached only when more than 86400 seconds (one day) have passed.
			int timespan = (int)(nowInSecs) - util.getLastUpdate();// in seconds
			final boolean uploadStats = timespan > 86400;
			if (uploadStats){
				int secsUp = util.getSecondsUp();
				// Uptime is credited with the shorter of two spans: the time since the last reset
				// and the time since the app came up. A process that started partway through the
				// period is therefore not credited with the whole period.
				int timeSinceLastUpdate = (int)(theCal.getTimeInMillis()/1000 - util.getTimeStampWhenWeCameUp());
				secsUp += Math.min(timespan, timeSinceLastUpdate);
				
				util.setSecondsUp(secsUp);
				
				sb.setLength(0);
				// Format number of the statistics JSON, written as its first field.
				int version = 1;
				int up = util.getSecondsUp();
				int visible = util.getSecondsVisible();
				int interactive = util.getSecondsInteraction();
				int searches = util.getSearchQueryCount();
				//the stats JSON is built by hand
				sb.append("{ \"version\": ").append(version)
					.append(", \"timespan\": ").append(timespan)
					.append(", \"alive\": ").append(up)
					.append(", \"visible\": ").append(visible)
					.append(", \"interactive\": ").append(interactive)
					.append(", \"searches\": ").append(searches)
					.append(", \"widgets\": [\n");
				
				// Visible time larger than the uptime or the period marks the counters as
				// inconsistent, so they are reset and timespan is set to 0. The JSON header above
				// already holds the old values, and the per-widget loop below reads the counters
				// after the reset. Setting timespan to 0 also stops the reset after a successful
				// reply from running a second time.
				if (visible > Math.max(up, timespan) || visible > timespan){
					timespan = 0;
					zeroAllCounters(util);
				}
				// Statistics slots with widget id 0 are skipped; printSlashN puts the ", "
				// separator before every entry except the first.
				int nw = util.statisticsSize();
				boolean printSlashN = false;
				for (int i = 0; i < nw; i++){
					int id = util.widgetIdAtPosition(i);
					if (id != 0){
						if (printSlashN) sb.append(", \n");
						printSlashN = true;
						int type = util.getWidgetType(id);
						sb.append("{ \"id\": ").append(id)
							.append(", \"type\": ").append(type);
						int s = util.getSecondsVisible(id);
						sb.append(", \"visible\": ").append(s);
						s = util.getSecondInteraction(id);
						sb.append(", \"interactive\": ").append(s);
						s = util.getSharedItemCount(id);
						sb.append(", \"shared\": ").append(s);
						s =  util.getPreviewCount(id);
						sb.append(", \"previews\": ").append(s);
						s = util.getOpenURLCount(id);
						sb.append(", \"urls\": ").append(s);
						s = util.getTaggedItemCount(id);
						sb.append(", \"tagged\": ").append(s).append(" }");
					}
				}
				sb.append("]\n}");
				String statString = sb.toString();
				nvps.add(new BasicNameValuePair("stats", statString));
			}
			
			// Form-encodes the request field, plus the stats field when present, as UTF-8.
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();

			// Only a 200 reply is parsed and saved; an exception while parsing returns 600 before
			// saveToDb runs, so the stored widgets stay as they were.
			if (status.getStatusCode() == 200) {
				InputStream instream = entity.getContent();				
				// The body is gunzipped when the reply declares gzip encoding.
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				try {
					parseResponse(result, context, util.isEnableNotification());
					saveToDb(context);
					saveAds(context);
					// oldWidgetsList is dropped only after the new list is saved, since
					// parseWidget reads it during parsing.
					oldWidgetsList=null;
				} catch (NumberFormatException be){
					Log.e("httpPost", "NumberFormatException" + result.toString());
					be.printStackTrace(); 
					return 600;
				} catch (NullPointerException ne){
					Log.e("httpPost", "NumberFormatException" + result.toString());
					ne.printStackTrace();
					return 600;
				}catch (ArrayIndexOutOfBoundsException ae){
					Log.e("httpPost", "ArrayIndexOutOfBounds");
					ae.printStackTrace();
					return 600;
				} catch(IOException ioe){
					// Raised by parseResponse on a length mismatch or a non-zero server error
					// code.
					Log.e("IOException", "Probably we got a bad bufferlength - don't save this crap"+ioe);
					ioe.printStackTrace();
					return 600;
				}
				
				if (entity != null) {
					entity.consumeContent();
				}
				
				// A successful reply after an upload starts a new statistics period; if the
				// request failed, the counters are kept and sent again on the next update.
				if (timespan > 86400)
					zeroAllCounters(util);
				
				// A full-article request is scheduled only when all of these hold: the caller
				// permits it, the setting is on and the service is running. The server's next
				// refresh must also be unset (0) or more than 60 units past its current time; for
				// example, serverTime 1000 with nextRefreshTime 1030 skips the request.
				if (mayRequestFullContent && 
						util.isFullArticleContent() && 
						(nextRefreshTime == 0 || (nextRefreshTime - serverTime > 60)) && 
						FlyScreenService.isStarted()) {
	    			FlyScreenService es = FlyScreenService.getInstance();
	    			// Marks this as the first full-content pass so parseResponseFullArticle may
	    			// schedule one retry.
	    			fullContentFirstCall = true;
	    			es.setAlarmFullContent(5);
	    		}
				
				return 200;

			}else if (status.getStatusCode() == 403) {
				writeToFile("returned 403: ");
				return status.getStatusCode();
			} else if (status.getStatusCode() == 500) {
				writeToFile("returned 500: ");
				return status.getStatusCode();
			}


		} catch (ClientProtocolException e) {
			Log.e("httpPost", " " + e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
			return 600;
		} catch (IOException e) {
			Log.e("httpPost",  e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
			return 600;			
		} catch (IllegalStateException e) {
			Log.e("httpPost",  e.getMessage());
			e.printStackTrace();
		}

		// Reached for statuses other than 200, 403 and 500, and after an IllegalStateException.
		return 600;
	}

	/**
	 * Here we parse the response from the server.
	 * 
	 * @param context - the current context, needed in order to send out notifications.
	 */
	public void parseResponse(ByteArrayWrapper response, Context context, boolean showNotification) throws IOException{
		
		// step 1 we get the number of bytes of total message and check it against the buffer
		String totalSize = response.substring(0, 8).toString();
		// The first 8 hex digits give the length of everything after them, so the buffer must be
		// exactly that value plus 8; for example, "0000002c" (44) requires 52 bytes. A mismatch
		// throws IOException, which sendPost turns into 600.
		int supposedBufferSize = Integer.valueOf(totalSize,16);
		if (response.getContent().length != supposedBufferSize+8){
			Log.e("FlyScreen","We seem to have an incorrect lengh for our buffer don't use this");
			System.gc();
			throw new IOException("We seem to have an incorrect lengh for our buffer don't use this");
		}
				
		int index = 8;
		// step 2 this is suppost to be request ID - right now this is "0000"
		// we do nothing with this
		index += 4;
		
		// step 3 we read the size of our version and get multi-language string
		int sizeOfLanguage = Integer.parseInt(response.substring(index, index + 4).toString(), 16);// we need to convert the string to decimal -radix 16
		index += 4; //advancing 4
	
		// that means that we need to skip this number of bytes so where jumping not to the right place
		// at this point in our buffer we stand on the begging of version string and the length of 
		// integer is 8 (third step)
		// we do nothing with this info - the multi-language string?
		index += sizeOfLanguage;
		
		//step 4 - grab the number of error (0 means everything is ok)
		errorCode = Integer.parseInt(response.substring(index, index + 8).toString(), 16);// we need to convert the string to decimal
		index += 8;
		
		// step 5 get the size of error message
		int sizeOfErrorText = Integer.parseInt(response.substringAndToString(index,index + 4), 16);// we need to convert the string to decimal
		// and to string
		index += 4;
		
		// get the error text
		errorText = response.substringAndToString(index,index + sizeOfErrorText);
		index += sizeOfErrorText;
		
		// step 6 get the server time
		serverTime = Integer.parseInt(response.substring(index, index + 8).toString(), 16);// we need to convert the string to decimal
		index += 8;

		// step 7 next refresh time
		nextRefreshTime = Integer.parseInt(response.substring(index, index + 8).toString(), 16);// we need to convert the string to decimal
		index += 8;
		
		
		// Any non-zero server error stops the parse before ads and widgets are touched; sendPost
		// then returns 600 without saving.
		if (errorCode != 0){
			Log.d("FLYSCREEN","Server too busy");
			throw new IOException("server too busy");
		}
		
		// step 8 get the ad list
		int sizeOfAdsList = Integer.parseInt(response.substringAndToString(index,index + 4), 16);// we need to convert the string to decimal
		index += 4;

		// parse the ads 
		adsList = parseAds(response,index, index + sizeOfAdsList);
		
		index += sizeOfAdsList;// skip over the size of buffer from previous step
		
		Util util = Util.getInstance(context.getApplicationContext());
		
		// now we parse the wigets one by one 
		widgetsList = parseWidgets(response,index, showNotification, util.isTwitterNotificationOnly());
		
		// The text starts with ", ", so a length above 4 means at least one title was collected,
		// and substring(2) strips the prefix; for example, ", News, Sport" is shown as "News,
		// Sport".
		if (showNotification)
			if (!"".equals(textForNotification) && textForNotification.length() > 4){
				NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(R.drawable.icon, null,
					System.currentTimeMillis());

				// The PendingIntent to launch our activity if the user selects this
				// notification
				Intent notificationIntent = new Intent(context, CustomControlView.class); 
				notificationIntent.putExtra("started_by_notification", true);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(context, "Flyscreen updated for:", 
					textForNotification.substring(2), contentIntent);	
				// Notification id 0 is reused, so each update replaces the previous notification
				// instead of adding another one.
				mNM.notify(0, notification);
				// Vibration (500 ms) and the tone are independent extras; the tone plays only when
				// a non-empty tone URI is stored.
				if (util.isEnableNotificationVibrate()){
            		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            		vibrator.vibrate(500);
            	}
				if (util.getNotificationTone().length() > 0 ){
					Uri sound = Uri.parse(util.getNotificationTone());
			        Ringtone r = RingtoneManager.getRingtone(context, sound);
			        r.play();				
				}
			}
	}
	
	/**
	 * Parse a buffer that describes a list of ads.
	 * 
	 * @param message
	 * @param start - the index of first element in buffer
	 * @param finish - one place behind the last element
	 */
	private ArrayList<Ad> parseAds(ByteArrayWrapper message,int start,int finish){
		ArrayList<Ad> arrayAds = new ArrayList<Ad>();

		int index = start;
		// Ad block: a two-digit hex count, then an 8-digit hex provider id per ad; for example,
		// "02" "00000003" "00000011" gives providers 3 and 17.
		int numberOfAds = Integer.parseInt(message.substringAndToString(index,index+2),16);// the number of ads in this chunk
		index += 2;

		for (int i = 0; i < numberOfAds;i++) {
			int adProviderID = Integer.parseInt(message.substringAndToString(index,index + 8),16);
			index += 8;
			Ad ad = new Ad();
			ad.adProviderId = adProviderID;
			arrayAds.add(ad);
		}

		return arrayAds;
	}

	/**
	 * Parse a buffer that describes a list widgets.
	 * 
	 * @param message
	 * @param start - the index of first element in buffer
	 */
	private ArrayList<Widget> parseWidgets(ByteArrayWrapper message,int start, boolean showNotification, boolean twitterNotification){
		ArrayList<Widget> arrayWidgets = new ArrayList<Widget>();
		
		int index = start;
		// Widget block: a two-digit hex count, then for each widget a four-digit hex size and that
		// many positions, which are handed to parseWidget.
		int numberOfWidgets = Integer.parseInt(message.substringAndToString(index,index+2),16);// the number of widgets in this chunk
		index += 2;
		writeToFile("Size of buffer: "+ message.getContent().length);
		textForNotification = "";
		for (int i = 0; i < numberOfWidgets; i++){
			writeToFile("position in buffer: " + index);
			writeToFile("processing widget num: "+i);
				int widgetSize = Integer.parseInt(message.substringAndToString(index,index+4),16);
				writeToFile("widget size: " + widgetSize);
				index += 4;
				// index advances by widgetSize in every branch, so a dropped widget (null, or a
				// weather widget without a location) does not shift the ones after it.
				Widget theWgt = parseWidget(message.substring(index,index+widgetSize), showNotification, twitterNotification);
				
				if (theWgt == null)
					index += widgetSize;
				else{
					if (theWgt.getClass() == WeatherWidget.class){
						WeatherWidget ww = (WeatherWidget)theWgt;
						// A weather widget with an empty location is left out of the new list.
						if ("".equals(ww.getLocation())){
							index += widgetSize;
							continue; //we skip this wheather widget
						}
					}
					index += widgetSize;
					arrayWidgets.add(theWgt);
				}
		}
		
		return arrayWidgets;
	}
	/**
	 * Parse a buffer that describes a single widget.
	 * 
	 * @param message
	 */
	private Widget parseWidget(ByteArrayWrapper message, boolean showNotification, boolean twitterNotification){
		// A plain Widget remains when the type is none of the four known types.
		Widget theWdgt = new Widget();
		
		int index = 0;
		// Layout inside the slice: size (4), type (2), id (8), feed id (8), error code (8), error
		// text length (4) and the text, ad id (8) and version (8). A header and a body follow only
		// when the version is non-zero.
		int widgetSize = Integer.parseInt(message.substringAndToString(index,index+4),16);
		index +=4; 
		int type = Integer.parseInt(message.substringAndToString(index,index+2),16);
		index +=2;
		switch (type) {
		case Widget.WIDGET_TYPE_RSS: // RSS feed
			theWdgt = new RSSWidget();
			break;
		case Widget.WIDGET_TYPE_IM: // IM feed
			theWdgt = new IMWidget();
			break;
		case Widget.WIDGET_TYPE_WEATHER: // Wheater feed
			theWdgt = new WeatherWidget();
			break;
		case Widget.WIDGET_TYPE_GREADER: // Greader integration
			theWdgt = new GReaderWidget();
			break;
		}

		theWdgt.setType(type);
		theWdgt.setId(Integer.parseInt(message.substringAndToString(index,index + 8),16));
		index += 8;
		
		theWdgt.setFeedId(Integer.parseInt(message.substringAndToString(index,index + 8),16));
		index += 8;
		theWdgt.setErrorCode(Integer.parseInt(message.substringAndToString(index,index + 8),16));
		index += 8;

		// error text
		int sizeOfString = Integer.parseInt(message.substringAndToString(index,index + 4),16);
		index += 4;
		// The fixed fields before the error text take 4+2+8+8+8+4 = 34 positions, so the text
		// spans 34 to 34+sizeOfString and index jumps there.
		theWdgt.setErrorMessage(message.substringAndToString(index,34+sizeOfString));
				
		index = 34 + sizeOfString;
		theWdgt.setAdId(Integer.parseInt(message.substringAndToString(index,index + 8),16));
		index += 8;
		// The version arrives as 8 unsigned hex digits and becomes a signed 32-bit value. For
		// example, "FFFFFFFE" is 4294967294, which is above Integer.MAX_VALUE, so (4294967295 -
		// 4294967294) + 1 = 2 and the version becomes -2.
		long tempVersion = Long.parseLong(message.substringAndToString(index,index + 8), 16);
		long max = Long.parseLong("FFFFFFFF", 16);
		long maxPositive = Integer.MAX_VALUE;
		if( tempVersion > maxPositive ) {
			long  value= (max - tempVersion) +1;
			theWdgt.setVersion((int)value*-1);
		}
		else
			theWdgt.setVersion((int)tempVersion);
		
		index += 8;
		
		// A non-zero version means fresh data: an update flag ("T" means true), then the title,
		// graphics URL and icon URL, each with a four-digit hex length.
		if (theWdgt.getVersion() != 0){
			String string1 = message.substringAndToString(index,index + 1);
			boolean wupdate = "T".equals(string1);
			theWdgt.setWidgetUpdate(wupdate);
			index ++; //1
			sizeOfString = Integer.parseInt(message.substringAndToString(index,index + 4),16);
			index += 4;//5
			theWdgt.setTitle(message.substringAndToString(index,index + sizeOfString));
			index += sizeOfString;
			
			//graphics URL
			sizeOfString = Integer.parseInt(message.substringAndToString(index,index + 4),16);
			index += 4;
			theWdgt.setGraphicsUrl(message.substringAndToString(index,index + sizeOfString));
			index += sizeOfString;
			//icon URL  
			sizeOfString = Integer.parseInt(message.substringAndToString(index,index + 4),16);
			index += 4;
			theWdgt.setIconUrl(message.substringAndToString(index,index + sizeOfString));
		
			index = index + sizeOfString;
			// the widget body starts right after the header
			theWdgt.parseMe(message.substring(4 + widgetSize), getOlderWidget(theWdgt.getId()));
		
			// With twitterNotification set, only titles starting with "Twitter @" are announced;
			// otherwise every updated widget's title is.
			if (showNotification){
				String str = theWdgt.getTitle();
				if (twitterNotification){
					if (str.startsWith("Twitter @"))
						textForNotification = textForNotification + ", " + str;
				} else {
					textForNotification = textForNotification + ", " + str;
				}
			}
		}	else {
			// Version 0 means no change, so the widget from before the update is reused; without
			// one this returns null, which parseWidgets drops.
			theWdgt = getOlderWidget(theWdgt.getId());
		}
		
		return theWdgt;
	}
	

	/**
	 * Linear search of the pre-update list by widget id; returns the first match, or null when the
	 * list is null or holds no match.
	 */
	public Widget getOlderWidget(int idToFind){
		if (oldWidgetsList != null){
			for(Widget w : oldWidgetsList)
				if (w != null)
					if (idToFind == w.getId())//we found it and can skip scanning this buffer
						return w;
		}
		return null;			
	}
	/**
	 * Reads the response for a given server request into a byte array wrapper,
	 * unzipping it when the response is gzip encoded.
	 * 
	 * @return - The response from the server in the form of binary array.
	 */
	private static ByteArrayWrapper convertStreamToByteArray(HttpResponse resp, InputStream is) throws IOException{
		// Only a gzip Content-Encoding header, in any letter case, triggers decompression;
		// otherwise the bytes are kept as received.
		Header[] headers = resp.getHeaders("Content-Encoding");
		boolean isGzip = false;
		for (Header h : headers)
			if ("gzip".equalsIgnoreCase(h.getValue())){
				isGzip = true;
				break;
			}
		
		ByteArrayWrapper buf = null;
		if (isGzip){
			try{
				GZIPInputStream gis = new GZIPInputStream(is);
				buf = convertStreamToByteArrayCompressedAndNotCompressed(gis);
			}catch (IOException e){
				e.printStackTrace();
				throw e;
			}
		}else{
			buf = convertStreamToByteArrayCompressedAndNotCompressed(is);
		}
		return buf;
	}
	/**
	 * Reads a stream completely into a byte array wrapper.
	 * 
	 * @return - The response from the server in the form of binary array.
	 */
	private static ByteArrayWrapper convertStreamToByteArrayCompressedAndNotCompressed(InputStream is) throws IOException{
		
		// Reads to the end of the stream in 1024-byte chunks; an IOException is logged if it has a
		// message and is then rethrown, so callers never receive a partial buffer.
		BufferedInputStream in = new BufferedInputStream(is);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try{
			byte[] buf = new byte[1024];
			int n = 0;
			while (-1!=(n=in.read(buf))){
				out.write(buf, 0, n);
			}
				
			out.close();
			in.close();
		}catch (IOException e){
			if (e.getMessage() != null && !"".equals( e.getMessage()))
				Log.e("convertStreamToByteArray", e.getMessage());
			throw e;
		}
		
		byte[] response = out.toByteArray();
		ByteArrayWrapper wrapper = new ByteArrayWrapper();
		wrapper.setContent(response);
		return wrapper;
	}

	/**
	 * Calculates the SHA-1 hash of a given string.
	 * 
	 * @param text
	 *            - An string for which we calculate the hash.
	 * @return A string with the SHA-1 hash of the parameter string.
	 */
	public static String sha1(String text) {
		String SHA1 = "";
		try
		{
			// ISO-8859-1 maps each character to one byte, so text.length() equals the byte count
			// passed to update; characters outside that set are encoded as '?' before hashing.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] sha1hash = md.digest();
			// On failure the empty string is returned, and callers send it as an empty hash field.
			SHA1 = convertToHex(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return SHA1;
	}

	/**
	 * Converts a number to a number in Hex notation.
	 * 
	 * @param theInt
	 *            - A number.
	 * @return A string with a hex number.
	 */
	public static String toHex(int theInt) {
		// Negative numbers come out as 8-digit two's complement, for example -1 gives "ffffffff";
		// no padding is added.
		return Integer.toHexString(theInt);
	}

	/**
	 * Returns the size of a given string encoded with UTF-8.
	 * 
	 * @param theString
	 *            - The string for which we calculate the size.
	 * @return A string with the size in hex.
	 * @throws UnsupportedEncodingException
	 */
	public static String getSizeInHex(String theString)
	throws UnsupportedEncodingException {
		// Counts UTF-8 bytes, not characters: "é" is one character but two bytes, giving "0002".
		int strSize = theString.getBytes("UTF-8").length; 
		String strSizeHex = toHex(strSize);
		// Pads to four hex digits; a size above 0xFFFF comes back with more than four digits and
		// no padding.
		switch (strSizeHex.length()){
			case 1:
				strSizeHex = "000" + strSizeHex;
				break;
			case 2:
				strSizeHex = "00" + strSizeHex;
				break;
			case 3:
				strSizeHex = "0" + strSizeHex;
				break;
		}
		return strSizeHex;
	}

	/**
	 * Converts bytes to a lowercase hex string.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Each byte yields two lowercase digits, high nibble first; the unsigned shift and the
			// mask handle negative bytes, for example (byte)0xAB gives "ab", so a SHA-1 digest
			// becomes 40 characters.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The body runs exactly twice per byte: once for the high nibble, then again after
			// halfbyte is switched to the low nibble.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * @param locale
	 *            the locale to set
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * @return the widgetsList
	 */
	public ArrayList<Widget> getWidgetsList() {
		// Returns the live list, not a copy.
		return widgetsList;
	}
	
	public int sendPostMessage(String urlToGo, String status, String widgetID){
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(urlToGo);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Unlike sendPost, the hash here is always computed, even for an empty password.
			String passwordsha1 = sha1(username + '\0' + password);
			StringBuilder sb = new StringBuilder();
			// Standard header, then status and widgetID as length-prefixed fields.
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1)
			.append(getSizeInHex(status)).append(status)
			.append(getSizeInHex(widgetID)).append(widgetID);

			String msgToSend = sb.toString();
			sb.setLength(0);
			
			sb.append("0000").append(getSizeInHex(msgToSend)).append(msgToSend);
			msgToSend = sb.toString();
			nvps.add(new BasicNameValuePair("request", msgToSend));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status2 = response.getStatusLine();
			
			// Success is judged only by the HTTP status; the body is discarded.
			if (status2.getStatusCode() == 200)
			{
				if (entity != null) {
					entity.consumeContent();
				}
				return 200;

			}else if (status2.getStatusCode() == 403) {
				return status2.getStatusCode();
			} else if (status2.getStatusCode() == 500) {
				return status2.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return 500;		
	}

	public int sendPostMessageGReader(String urlToGo, String id, String star, String read, String like, String share){
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(urlToGo);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = sha1(username + '\0' + password);
			StringBuilder sb = new StringBuilder();
			// star, read, like and share are appended raw without length prefixes, followed by the
			// fixed text "00000", so the receiver must know their widths.
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1)
			.append(getSizeInHex(id)).append(id)
			.append(star)
			.append(read)
			.append(like)
			.append(share)
			.append("00000");

			String msgToSend = sb.toString();
			sb.setLength(0);
			
			sb.append("0000").append(getSizeInHex(msgToSend)).append(msgToSend);
			msgToSend = sb.toString();
			nvps.add(new BasicNameValuePair("request", msgToSend));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status2 = response.getStatusLine();
			
			if (status2.getStatusCode() == 200)
			{
				if (entity != null) {
					entity.consumeContent();
				}
				return 200;

			}else if (status2.getStatusCode() == 403) {
				return status2.getStatusCode();
			} else if (status2.getStatusCode() == 500) {
				return status2.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return 500;		
	}

	public int sendTagToReadLaterOrShareByEmail(String urlToGo, String message){
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(urlToGo);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = sha1(username + '\0' + password);
			StringBuilder sb = new StringBuilder();
			// message follows the standard header as one length-prefixed field; the caller
			// supplies the whole target URL.
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1)
			.append(getSizeInHex(message)).append(message);

			String msgToSend = sb.toString();
			sb.setLength(0);
			
			sb.append("0000").append(getSizeInHex(msgToSend)).append(msgToSend);
			msgToSend = sb.toString();
			nvps.add(new BasicNameValuePair("request", msgToSend));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status2 = response.getStatusLine();
			
			if (status2.getStatusCode() == 200)
			{
				if (entity != null) {
					entity.consumeContent();
				}
				return 200;

			}else if (status2.getStatusCode() == 403) {
				return status2.getStatusCode();
			} else if (status2.getStatusCode() == 500) {
				return status2.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return 500;		
	}

	public int signupPost(String firstName, String lastName, boolean anonumous){
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(getServer()+urlSignupRequest);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = "";
			// Anonymous sign-up sends "*" in place of the password hash.
			if (anonumous)
				passwordsha1 = "*";
			else 
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1);

			// Second hash over userid, a NUL separator and the first hash; it follows the standard
			// header, and then come email, first name and last name, each length-prefixed.
			String step2CloudSecretHex = sha1(userid + '\0' + passwordsha1);
			
			String requestBuffer = sb.toString();
			sb.setLength(0);
			sb.append(requestBuffer).append(getSizeInHex(step2CloudSecretHex)).append(step2CloudSecretHex)
			.append(getSizeInHex(email)).append(email)
			.append(getSizeInHex(firstName)).append(firstName)
			.append(getSizeInHex(lastName)).append(lastName);

			String msgToSend = sb.toString();
			msgToSend = "0000" + getSizeInHex(msgToSend) + msgToSend;
			nvps.add(new BasicNameValuePair("request", msgToSend));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpclient.execute(httpost);

			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			// For an anonymous sign-up a 409 counts as success and maps to 200; for a named
			// sign-up the 409 is returned to the caller.
			if (status.getStatusCode() == 200 || (status.getStatusCode() == 409 && anonumous)){
				if (entity != null) {
					entity.consumeContent();
				}
				return 200;
			}else if (status.getStatusCode() == 400) {
				return status.getStatusCode();
			}else if (status.getStatusCode() == 403) {
				return status.getStatusCode();
			}else if (status.getStatusCode() == 409) {
				return status.getStatusCode();
			}else if (status.getStatusCode() == 500) {
				return status.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			return 600;
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			return 600;			
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}
		return 600;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public boolean hasFacebookWidget() {
		// Matches by widget id, not by type; widgetsList must not be null here.
		boolean hasFB = false;
		for (Widget w:widgetsList){
			if (w.getId() == Widget.WIDGET_ID_FACEBOOK){
				hasFB = true;
				break;
			}
		}
		return hasFB;
	}

	public boolean hasGreaderWidget() {
		boolean hasGreader = false;
		for (Widget w:widgetsList){
			if (w.getId() == Widget.WIDGET_ID_GREADER){
				hasGreader = true;
				break;
			}
		}
		return hasGreader;
	}

	public boolean hasTweeterWidget() {
		// Any exception, including one from a null widgetsList, is treated as having no Twitter
		// widget.
		try{
			for (Widget w:widgetsList){
				if (w.getId() == Widget.WIDGET_ID_TWITTER){			
					return true;
				}
			}
		} catch (Exception ex){
			return false;
		}
		return false;
	}

	public String getSendUrlTemplateForTweeter(){
		// Assumes the widget with the Twitter id is an IMWidget, since another class under that id
		// would make the cast throw; returns "" when no such widget exists.
		for (Widget w:widgetsList){
			if (Widget.WIDGET_ID_TWITTER == w.getId()){
				IMWidget iw = (IMWidget) w;
				return iw.getSendUrlTemplate();
			}
		}
		return "";
	}

	public String getSendUrlTemplateForFacebook(){
		for (Widget w:widgetsList){
			if (Widget.WIDGET_ID_FACEBOOK == w.getId()){
				IMWidget iw = (IMWidget) w;
				return iw.getSendUrlTemplate();
			}
		}
		return "";
	}

	public String getSendUrlTemplateForGReader(){
		// Same lookup for the GREADER id, which must belong to a GReaderWidget; returns its update
		// URL template.
		for (Widget w:widgetsList){
			if (Widget.WIDGET_ID_GREADER == w.getId()){
				GReaderWidget iw = (GReaderWidget) w;
				return iw.getUpdateUrlTemplate();
			}
		}
		return "";
	}

	/**
	 * Returns the IMWidget with the Twitter id, or null.
	 */
	public IMWidget getTweeterWidget(){
		for (Widget w:widgetsList){
			if (Widget.WIDGET_ID_TWITTER == w.getId()){
				IMWidget iw = (IMWidget) w;
				return iw;
			}
		}
		return null;
	}

	public static void writeToFile(String string) {
	}

	public int sendWidgetOrder(Context context, ArrayList<Widget> orderedWidgetsList) {
		DefaultHttpClient httpclient = new DefaultHttpClient();

		try {
			HttpPost httpost = new HttpPost(getServer()+urlReorderWidgetRequest);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = "";
			if (password != "")
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			// Same header and timing fields as sendPost, but the full-content flag is always "F"
			// and the widget block follows the caller's order.
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1);
			
			
			Calendar theCal = Calendar.getInstance();
			sb.append(toHexAndAddZeros(((theCal.getTimeInMillis())/1000), 8));

			Calendar nextAlarm = FlyScreenService.nextAlarm;
			// Without a service alarm, the next update is announced 15 minutes ahead; theCal
			// itself is moved, after its current time has already been appended.
			if (nextAlarm == null) {
				nextAlarm = theCal;
				nextAlarm.add(Calendar.MINUTE, 15);
			}
			sb.append(toHexAndAddZeros(((nextAlarm.getTimeInMillis())/1000), 8));
			
			sb.append("F");

			String requestStartStr = sb.toString();
			
			sb.setLength(0);
			// A two-digit hex count, then per widget its type (2) and its id, feed id and version
			// (8 hex digits each).
			sb.append(toHexAndAddZeros(orderedWidgetsList.size(), 2));
			for (Widget w1:orderedWidgetsList) {
				String type2 = toHexAndAddZeros(w1.getType(),2);
				String id2 = toHexAndAddZeros(w1.getId(),8);
				String feedid2 = toHexAndAddZeros(w1.getFeedId(),8);
				String version2 = toHexAndAddZeros(w1.getVersion(),8);
				sb.append(type2).append(id2).append(feedid2).append(version2);
			}
			
			String restOfRequest = sb.toString();
			requestStartStr = requestStartStr + restOfRequest;
			
			String msgToSend = "0000" + getSizeInHex(requestStartStr) + requestStartStr;
			nvps.add(new BasicNameValuePair("request", msgToSend));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200)
			{
				if (entity != null) {
					entity.consumeContent();
				}
				return 200;

			}else if (status.getStatusCode() == 403) {
				return status.getStatusCode();
			} else if (status.getStatusCode() == 500) {
				return status.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}


		return 500;		
	}

	/**
	 * Returns a larger string from a given one. Does so by concatenating 0s
	 * 
	 * @param number
	 *            - A number.
	 * @param totalLength
	 *            - tha length of the result
	 * @return A larger string.
	 */
	public static String toHexAndAddZeros(int number, int totalLength) {
		// Left-pads with zeros to totalLength, for example (42, 8) gives "0000002a"; negative
		// numbers are already 8 digits of two's complement.
		String result = Integer.toHexString(number);
		int zerosNeedToBeAdded = totalLength - result.length();
		// When the hex text is longer than totalLength, leading characters are cut off with
		// substring instead of being padded.
		if (zerosNeedToBeAdded >= 0)
			for (int i = 0; i < zerosNeedToBeAdded; i++)
				result = "0" + result;
		else
			result = result.substring(result.length() + zerosNeedToBeAdded);
		return result;
	}

	/**
	 * Returns a larger string from a given one. Does so by concatenating 0s
	 * 
	 * @param number
	 *            - A number.
	 * @param totalLength
	 *            - tha length of the result
	 * @return A larger string.
	 */
	public static String toHexAndAddZeros(long number, int totalLength) {
		// The long variant only pads; a longer hex string is returned whole, for example
		// 4294967296 with length 8 gives the 9-digit "100000000".
		String result = Long.toHexString(number);
		int zerosNeedToBeAdded = totalLength - result.length();
		for (int i = 0; i < zerosNeedToBeAdded; i++)
			result = "0" + result;
		return result;
	}
	/**
	 * Returns a larger string from a given one. Does so by concatenating 0s
	 * 
	 * @param theString
	 *            - A string.
	 * @param totalLength
	 *            - tha length of the result
	 * @return A larger string.
	 */
	public static String toHexAndAddZeros(String version, int totalLength) {
		// Parses the text as a decimal integer and then formats it as hex: "0010" becomes 10 and
		// then "0a" with length 2; non-numeric text throws NumberFormatException.
		int theNumber = Integer.parseInt(version);

		return toHexAndAddZeros(theNumber, totalLength);
	}

	public void setEmail(String atText) {
		email = atText;
	}

	public void setWidgetsList(ArrayList<Widget> arrayList) {
		widgetsList = arrayList;		
	}


	public int sendPostGetWidgetsList(Context context) {
		writeToFile("widgets list: ");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(getServer()+urlGetWidgetList);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = "";
			if (password != "")
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1);
			
			// This request carries only the standard header.
			String requestStartStr = sb.toString();
			
			requestStartStr = "0000" + getSizeInHex(requestStartStr) + requestStartStr;
			
			nvps.add(new BasicNameValuePair("request", requestStartStr));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200)
			{
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);

				// Parsing finishes before 200 is returned, so 200 means the catalogue was read
				// into availableWidgetsList.
				parseListOfWidgets(result);
				
				if (entity != null) {
					entity.consumeContent();
				}
				return 200;

			}else if (status.getStatusCode() == 403) {
				writeToFile("returned 403: ");
				return status.getStatusCode();
			} else if (status.getStatusCode() == 500) {
				writeToFile("returned 500: ");
				return status.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
			return 600;
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
			return 600;			
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}


		return 600;
		
	}


	private void parseListOfWidgets(ByteArrayWrapper response) {
		
		// Reuses and clears the existing list, so a list obtained earlier through
		// getAvailableWidgetsList, or passed to setAvailableWidgetsList, sees the new contents.
		if (availableWidgetsList == null)
			availableWidgetsList = new ArrayList<Widget>();
		else 
			availableWidgetsList.clear();
		
		
		// step 1 we skip the number of bytes of total message
		int index = 0 + 8;
				
		// step 2 this is suppost to be request ID - right now this is "0000"
		// we do nothing with this
		index += 4;
		
		// step 3 we read the size of our version and get multi-language string
		int sizeOfLanguage = Integer.parseInt(response.substringAndToString(index,index +4), 16);// we need to convert the string to decimal -radix 16
		index += 4; //advancing 4
	
		// that means that we need to skip this number of bytes so where jumping not to the right place
		// at this point in our buffer we stand on the begging of version string and the length of 
		// integer is 8 (third step)
		// we do nothing with this info - the multi-language string?
		index += sizeOfLanguage;

		// step 4 - grab the number of widgets in the list
		int numberOfWidgets = Integer.parseInt(response.substringAndToString(index,index + 2), 16);// we need to convert the string to decimal
		index += 2;
		
		for (int i = 0; i < numberOfWidgets; i++){
			int widgetId = Integer.parseInt(response.substringAndToString(index,index+8), 16); //convert to decimal
			index += 8;
			
			//skip the version 	
			index += 2;
			
			int titleSize = Integer.parseInt(response.substringAndToString(index,index+4), 16); //convert to decimal
			index += 4;
			
			String title = response.substringAndToString(index,index+titleSize);
			index += titleSize;
			
			int iconSize = Integer.parseInt(response.substringAndToString(index,index+4), 16); //convert to decimal
			index += 4;
			
			String icon = response.substringAndToString(index,index+iconSize);
			index += iconSize;
			
			int categorySize = Integer.parseInt(response.substringAndToString(index,index+4), 16); //convert to decimal
			index += 4;
			
			String category = response.substringAndToString(index,index+categorySize);
			index += categorySize;
			
			// Catalogue entries are plain Widget objects carrying only the id, title, icon and
			// category.
			Widget newWidget = new Widget();
			newWidget.setIcon(icon);
			newWidget.setTitle(title);
			newWidget.setId(widgetId);
			newWidget.setCategory(category);
			availableWidgetsList.add(newWidget);
		}
	}

	public ArrayList<Widget> getAvailableWidgetsList() {
		return availableWidgetsList;
	}

	public void setAvailableWidgetsList(
			ArrayList<Widget> availableWidgetsList) {
		this.availableWidgetsList = availableWidgetsList;
	}

	public int sendPostRemoveWidget(Context context, Widget selectedWidgetToAdd) {
		writeToFile("widgets remove: ");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(getServer()+urlRemoveWidget);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = "";
			if (password != "")
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1)
			.append("") // add error text
			.append(toHexAndAddZeros(selectedWidgetToAdd.getId(), 8))
			.append(toHexAndAddZeros(selectedWidgetToAdd.getFeedId(), 8));

			
			String requestStartStr = sb.toString();
			
			requestStartStr = "0000" + getSizeInHex(requestStartStr) + requestStartStr;
			
			nvps.add(new BasicNameValuePair("request", requestStartStr));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ //success! will be 1 in the buffer
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				
				if (entity != null) {
					entity.consumeContent();
				}
				// A body of exactly "1" maps to 200; any other body, including an empty one, maps
				// to 0.
				return "1".equals(result.toString())?200:0;

			}else if (status.getStatusCode() == 403) {
				writeToFile("returned 403: ");
				return status.getStatusCode();
			} else if (status.getStatusCode() == 500) {
				writeToFile("returned 500: ");
				return status.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
			return 600;
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
			return 600;			
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return 600;
		
	}

	public int sendPostAddWidget(Context context, Widget selectedWidgetToAdd, boolean isEdit) {
		writeToFile("widgets add: ");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = null;
			// Edit and add use different paths, and an edit also sends the feed id after the
			// widget id; this request sets no Accept-Encoding header.
			if (isEdit)
				httpost = new HttpPost(getServer()+urlEditWidget);
			else 
			httpost = new HttpPost(getServer()+urlAddWidget);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = "";
			if (password != "")
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1)
			.append("") // add error text
			.append(toHexAndAddZeros(selectedWidgetToAdd.getId(), 8));
			
			if (isEdit)
				sb.append(toHexAndAddZeros(selectedWidgetToAdd.getFeedId(), 8));
			
			// Title, URL, URL username and URL password follow as length-prefixed fields, then the
			// constant 20 as the two hex digits "14", then the length-prefixed weather code. Each
			// getter must return non-null text, or getSizeInHex throws the NullPointerException
			// that is handled below as 500.
			sb.append(getSizeInHex(selectedWidgetToAdd.getTitle()))
			.append(selectedWidgetToAdd.getTitle())
			.append(getSizeInHex(selectedWidgetToAdd.getUrl()))
			.append(selectedWidgetToAdd.getUrl())
			.append(getSizeInHex(selectedWidgetToAdd.getUrlUsername()))
			.append(selectedWidgetToAdd.getUrlUsername())
			.append(getSizeInHex(selectedWidgetToAdd.getUrlPassword()))
			.append(selectedWidgetToAdd.getUrlPassword())
			//weather parameters
			.append(toHexAndAddZeros(20, 2))
			.append(getSizeInHex(selectedWidgetToAdd.getWeatherCode()))
			.append(selectedWidgetToAdd.getWeatherCode());

			
			String requestStartStr = sb.toString();
			
			requestStartStr = "0000" + getSizeInHex(requestStartStr) + requestStartStr;
			
			nvps.add(new BasicNameValuePair("request", requestStartStr));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ //success! will be 0 in the buffer
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				
				if (entity != null) {
					entity.consumeContent();
				}
				// A body of "0" returns 0; any other body is parsed as a decimal integer and
				// returned, and a non-numeric body lands in the NumberFormatException catch and
				// ends as 600.
				return "0".equals(result.toString())?0:Integer.parseInt(result.toString());

			}else if (status.getStatusCode() == 403) {
				writeToFile("returned 403: ");
				return status.getStatusCode();
			} else if (status.getStatusCode() == 500) {
				writeToFile("returned 500: ");
				return status.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
			return 600;
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
			return 600;			
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return 600;
		
	}

	public int sendPostCheckURLForCustomRSS(Context context, String url, String username, String password) {
		writeToFile("sendPostCheckURLForCustomRSS: ");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(getServer()+urlCheckURLforCustomRss);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // This check sends plain form fields instead of the hex envelope, so no user header or
            // hash is included.
            nvps.add(new BasicNameValuePair("url", url)); 
            nvps.add(new BasicNameValuePair("login", username));
            nvps.add(new BasicNameValuePair("password", password));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ //success! will be 1 in the buffer
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				
				if (entity != null) {
					entity.consumeContent();
				}
				// A body of exactly "1" maps to 200 and anything else to 0.
				return "1".equals(result.toString())?200:0;

			}else if (status.getStatusCode() == 403) {
				writeToFile("returned 403: ");
				return status.getStatusCode();
			} else if (status.getStatusCode() == 500) {
				writeToFile("returned 500: ");
				return status.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
			return 600;
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
			return 600;			
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return 600;
	}

	public ArrayList<KeyValueHelper> sendPostSearchWeather(Context context, String textToSearch){
		writeToFile("sendPostSearchWeather: ");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			String encodedSearch = URLEncoder.encode(textToSearch.trim(), "UTF-8");
			// URLEncoder writes spaces as "+", which in a path segment stays a literal plus, so
			// they are rewritten as "%20"; for example, "new york" becomes "new%20york".
			encodedSearch = encodedSearch.replace("+", "%20");
			HttpPost httpost = new HttpPost(getServer()+urlWeatherSearch+encodedSearch);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ //one "key,value" line per location
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				
				if (entity != null) {
					entity.consumeContent();
				}
				String resultString = null;
				ArrayList<KeyValueHelper> nvpResult = new ArrayList<KeyValueHelper>(); 
				try{
					resultString = result.toString();
					// Each line splits at its first comma into a key and a value, and the value
					// drops the line's last character, so "a,bc" gives key "a" and value "b". A
					// line without a comma throws, and the whole result becomes null.
					String[] all = resultString.split("\n");
					for (int i = 0; i < all.length; i++){
						String s = all[i];
						int k = s.indexOf(",");
						nvpResult.add(new KeyValueHelper(s.substring(0, k),s.substring(k+1,s.length()-1)));
					}
					resultString = null;
				} catch(Exception ex){
					nvpResult = null;
				}
				return nvpResult;
				
			}else if (status.getStatusCode() == 403) {
				writeToFile("returned 403: ");
				return null;
			} else if (status.getStatusCode() == 500) {
				writeToFile("returned 500: ");
				return null;
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return null;
	}

	public int sendPostShareApp(Context context, int logintype, String to, String message){
		writeToFile("share app: ");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(getServer()+urlShareApp);
			BasicHeader theHeader = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(theHeader);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = "";
			if (password != "")
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1)
			.append("") //and no error message 
			.append(toHexAndAddZeros(logintype, 2))
			.append(getSizeInHex(to)).append(to)
			.append(getSizeInHex(message)).append(message);

			
			String requestStartStr = sb.toString();
			
			requestStartStr = "0000" + getSizeInHex(requestStartStr) + requestStartStr;
			
			nvps.add(new BasicNameValuePair("request", requestStartStr));
			
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ //success! will be 1 in the buffer
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				
				if (entity != null) {
					entity.consumeContent();
				}
				// A body of exactly "1" maps to 200 and anything else to 0.
				return "1".equals(result.toString())?200:0;

			}else if (status.getStatusCode() == 403) {
				writeToFile("returned 403: ");
				return status.getStatusCode();
			} else if (status.getStatusCode() == 500) {
				writeToFile("returned 500: ");
				return status.getStatusCode();
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
			return 600;
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
			return 600;			
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return 600;
		
	}

	public String requestShortenedURL(Context context, String longURL){
		writeToFile("shorten URL: " + longURL);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			// The long URL is inserted into the query exactly as given, without encoding here.
			HttpGet httpget = new HttpGet(urlShortenURL+longURL+urlShortenURLEnd);
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				
				if (entity != null) {
					entity.consumeContent();
				}
				String jsonResponse = result.toString();
				String shortenedURL = "";
				
				int tag ;
				// Takes the text between the shortUrl marker and the next double quote; returns ""
				// when either is missing, when the status is not 200, or on error.
				int urlStructTag = jsonResponse.indexOf(shortURLPosition);
				if (urlStructTag != -1){
					tag = urlStructTag + shortURLPosition.length();
					int end = jsonResponse.indexOf('"', tag);
					if (end != -1){
						shortenedURL = jsonResponse.substring(tag, end);
					}
				}
				
				return shortenedURL;

			}else {
				writeToFile("returned: " + status.getStatusCode());
			}

		}catch (NullPointerException e) {
			Log.e("httpPost", "NullPointerException");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Log.e("httpPost: ", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
		} catch (IOException e) {
			Log.e("httpPost: ", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
		} catch (IllegalStateException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
		}

		return "";
	}

	
	public String uploadToTwitpic(Context context, String imageLocationPath){
		writeToFile("upload pic: " + imageLocationPath);
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
		String Tag="3rd";
		
		try
		{
			// The file is opened before any connection, so a missing file raises an IOException
			// and returns "" without contacting the server.
			FileInputStream fileInputStream = new FileInputStream(imageLocationPath);
			Log.e(Tag,"Starting to bad things");
			
			  URL url = new URL(twitpicUploadURL);
			  HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			  // Allow Inputs & Outputs
			  conn.setDoInput(true); 
			  conn.setDoOutput(true); 
			  conn.setUseCaches(false); 
			  
			  // Enable POST method
			  conn.setRequestMethod("POST");

			  conn.setRequestProperty("Connection", "Keep-Alive");

			  // The body opens with a boundary line and a blank line, carries the account fields
			  // and "media=" followed by the raw file bytes, and closes with the final boundary.
			  conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

			  DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );
			  outputStream.writeBytes(twoHyphens + boundary + lineEnd);         
			  outputStream.writeBytes(lineEnd);
			  
			  Util util = Util.getInstance(context);
			  
			  outputStream.writeBytes("username="+util.getTwitterName() + "&");
			  outputStream.writeBytes("password="+util.getTwitterPassword() + "&");
			  outputStream.writeBytes("media="); 
			  
			  // Chunk size follows available(), capped at 1024 bytes; the loop stops at the first
			  // read that returns zero or less.
			  int bytesAvailable = fileInputStream.available();
			  int maxBufferSize = 1024;
			  int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			  
			  byte[] buffer = new byte[bufferSize];
			  
			  // Read file
			  int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			  
			  while (bytesRead > 0)
			  {
			    outputStream.write(buffer, 0, bytesRead);
			    bytesAvailable = fileInputStream.available();
			    bufferSize = Math.min(bytesAvailable, maxBufferSize);
			    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			  }
			  
			  outputStream.writeBytes(lineEnd);
			  outputStream.writeBytes(twoHyphens + boundary + 
			                                                twoHyphens + lineEnd);

			  Log.e(Tag,"File is written");
			  fileInputStream.close();  
			  outputStream.flush();
			  
			  InputStream is = conn.getInputStream();
			  // retrieve the response from server
			  int ch;

			  StringBuffer b = new StringBuffer();
			  // Each byte of the reply is appended as one char.
			  while( ( ch = is.read() ) != -1 ){     b.append( (char)ch ); }
			  String s=b.toString();
			  Log.i("Response",s);
			  
			  outputStream.close();
			  outputStream = null;
			  
			  // An error marker takes precedence: "ERROR:" plus the text up to the next quote is
			  // returned, so err code="42" yields "ERROR:42". Otherwise the text between the media
			  // URL tag and the next '<' is returned, or "" when either is missing.
			  int i = s.indexOf(twitpicErrorStart);
			  if (-1 == i){
				  int tag = s.indexOf(twitpicURLStart);
				  if (-1 == tag) 
					  return "";

				  tag += twitpicURLStart.length();
				  int endhref = s.indexOf('<', tag);
				  if (-1 == endhref) 
					  return "";

				  String ret = s.substring(tag, endhref);
				  return ret;
			  } else {
				  i += twitpicErrorStart.length();
				  int e = s.indexOf('"', i);
				  if (-1 == e) 
					  return "";
				  
				  String ret = s.substring(i, e);
				  
				  ret = "ERROR:" + ret;
				  return ret;				  
			  }
			  
			}
			catch (MalformedURLException ex)
			{
				
				Log.e(Tag, "error: " + ex.getMessage(), ex);
			}
			catch (IOException ioe)
			{
				
				Log.e(Tag, "error: " + ioe.getMessage(), ioe);
			}

		return "";
	}

	public int followOnTwitter(Context context, String username, String password, String nameToFollow) {
		writeToFile("Follow " + nameToFollow);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(twitterFriendingURL + nameToFollow + twitterFriendingEnd);

			// Credentials go as HTTP Basic: the Base64 of "username:password" in the Authorization
			// header.
			final String origin = username + ":" + password;
			String encoded = Base64Coder.encodeString(origin);
			BasicHeader theHeader = new BasicHeader("Authorization", "Basic " + encoded);
			httpost.addHeader(theHeader);			
			
			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ 
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				String resultString = result.toString();
				
				int ret = 0;
				// Result codes: 1 when the reply shows following as true and 2 for the
				// could-not-follow error. It is 0 for not found, any other reply, a non-200 status
				// or an exception.
				if (resultString.indexOf("\"following\":true") > -1) {//following was ok
					ret = 1;
				} else if (resultString.indexOf("\"error\": \"Not found\"") > -1) {//screen name not found
					ret = 0;
				} else if (resultString.indexOf("\"error\": \"Could not follow user: ") > -1) {//limit has been reached
					ret = 2;
				}
				
				if (entity != null) {
					entity.consumeContent();
				}
				return ret; 

			}
			
			// A non-200 reply returns 0, the same as a not-found user.
			return 0;

		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
		}

		return 0;
	}

	public int unfollowOnTwitter(Context context, String username, String password, String nameToUnFollow) {
		writeToFile("unFollow " + nameToUnFollow);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(twitterUnFriendingURL + nameToUnFollow);

			final String origin = username + ":" + password;
			String encoded = Base64Coder.encodeString(origin);
			BasicHeader theHeader = new BasicHeader("Authorization", "Basic " + encoded);
			httpost.addHeader(theHeader);			
			
			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ 
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				String resultString = result.toString();
				
				int ret = 0;
				// 1 when the reply shows following as false, 2 when the user was not being
				// followed, and 0 otherwise.
				if (resultString.indexOf("\"following\":false") > -1) {//unfollowing was ok
					ret = 1;
				} else if (resultString.indexOf("\"error\": \"Not found\"") > -1) {//screen name not found
					ret = 0;
				} else if (resultString.indexOf("\"error\": \"You are not friends with the specified user.\"") > -1) {//not following this user
					ret = 2;
				}
				
				if (entity != null) {
					entity.consumeContent();
				}
				return ret; 

			}
			
			return 0;

		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
		}

		return 0;
	}

	public int setFavoriteOnTwitter(Context context, String username, String password, String statusToFavorite) {
		writeToFile("unFollow " + statusToFavorite);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(twitterFavoriteURL + statusToFavorite + ".json");

			final String origin = username + ":" + password;
			String encoded = Base64Coder.encodeString(origin);
			BasicHeader theHeader = new BasicHeader("Authorization", "Basic " + encoded);
			httpost.addHeader(theHeader);			
			
			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			// Only the status matters: 200 gives 1 and anything else gives 0; the body is
			// discarded.
			if (status.getStatusCode() == 200){ 
				
				
				if (entity != null) {
					entity.consumeContent();
				}
				return 1; 

			}
			
			return 0;

		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
		}

		return 0;
	}

	public int setUnFavoriteOnTwitter(Context context, String username, String password, String statusToUnFavorite) {
		writeToFile("unFollow " + statusToUnFavorite);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(twitterUnFavoriteURL + statusToUnFavorite + ".json");

			final String origin = username + ":" + password;
			String encoded = Base64Coder.encodeString(origin);
			BasicHeader theHeader = new BasicHeader("Authorization", "Basic " + encoded);
			httpost.addHeader(theHeader);			
			
			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			// Same status-only rule as setFavoriteOnTwitter: 200 gives 1, otherwise 0.
			if (status.getStatusCode() == 200){ 
				
				
				if (entity != null) {
					entity.consumeContent();
				}
				return 1; 

			}
			
			return 0;

		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
		}

		return 0;
	}

	public boolean isFollowingOnTwitter(Context context, String username, String password, String nameToCheck){
		writeToFile("isFollowing " + nameToCheck);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			// user_b is the name to check and user_a is the signed-in username, both trimmed.
			HttpGet httpget = new HttpGet(twitterFriendExistsURL+nameToCheck.trim()+twitterFriendExistsEnd+username.trim());

			final String origin = username + ":" + password;
			String encoded = Base64Coder.encodeString(origin);
			BasicHeader theHeader = new BasicHeader("Authorization", "Basic " + encoded);
			httpget.addHeader(theHeader);			
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ 
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				
				boolean ret = false;
				// Any occurrence of "true" in the body counts as following.
				if (result.toString().indexOf("true") > -1)
					ret = true;
				else 
					ret = false;
				
				if (entity != null) {
					entity.consumeContent();
				}
				return ret; 

			}
			
			return false;

		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("ProtocolException: ");
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			writeToFile("IOException: " + e.getMessage() +  e.getStackTrace().toString());
		}

		return false;
	}
	
	private String getClientVersion(Context context) {
	    PackageManager manager = context.getPackageManager();
	    String version = "";
	    PackageInfo info;
		try {
			// Reads the versionName of this app's own package; a failed lookup leaves the empty
			// string.
			info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
  		}
		
		return version;
	}

	
	private void zeroAllCounters(Util util){
		Calendar theCal = Calendar.getInstance();
		// Both timestamps are set to now, which restarts the one-day period that sendPost waits
		// for before the next statistics upload; the counters are then zeroed and persisted.
		util.setLastUpdate((int)(theCal.getTimeInMillis()/1000));
		util.setTimeStampWhenWeCameUp((int)(theCal.getTimeInMillis()/1000));
		util.setSecondsUp(0);
		util.setSecondsVisible(0);
		util.setSecondsInteraction(0);
		util.setSearchQueryCount(0);
		util.zeroWidgetsInfo();
		util.save();			
	}
	
	//singleton code
	private static Protocol instance = null;
	/**
	 * Creates the shared instance lazily; the context is used only on the first call and ignored
	 * on later ones. deleteInstance makes the next call build a new instance with default fields.
	 */
	public static Protocol getInstance(Context theContext) {
		if (instance == null) {
		   instance = new Protocol(theContext);
		}
		return instance;
	}
	public static void deleteInstance() {
		instance = null;
	}

	/**
	 * Linear scan of the ads from the last update by provider id; false when the list is null.
	 */
	public boolean hasAd(int strAd) {
		
		if (adsList != null){
			for (Ad a : adsList){
				if (a.adProviderId == strAd)
					return true;
			}
		}
		return false;
	}

	public int sendRequestFullItems(Context context) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// This local errorCode shadows the field and is only used as the 500 return for index and
		// number errors.
		int errorCode = 500;
		try {
			HttpPost httpost = new HttpPost(getServer()+urlFullItemsRequest);
			BasicHeader header = new BasicHeader("Accept-Encoding", "gzip,deflate");
			httpost.addHeader(header);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String passwordsha1 = "";
			if (password != "")
				passwordsha1 = sha1(username + '\0' + password);
			
			StringBuilder sb = new StringBuilder();
			sb.append(version)
			.append(getSizeInHex(clientType)).append(clientType)
			.append(getSizeInHex(clientVersion)).append(clientVersion)
			.append(getSizeInHex(locale)).append(locale)
			.append(getSizeInHex(userid)).append(userid)
			.append(getSizeInHex(username)).append(username)
			.append(getSizeInHex(passwordsha1)).append(passwordsha1);
			
			String requestBuffer = sb.toString();
			sb.setLength(0);
			// The database is opened only to check which article URLs already have stored content.
			FlyReaderDBAdapter db = new FlyReaderDBAdapter(context);
			db.open();
			int numberOfWigetsFound = 0;
			// For each RSS widget, item URLs without stored content are collected, and a widget
			// with none is left out. Each included widget adds its feed id (8 hex), an item count
			// (2 hex) and the length-prefixed URLs; for example, feed 7 with one missing URL "u1"
			// gives "00000007" "01" "0002u1".
			for (Widget w:widgetsList) 
				if (w.getType() == Widget.WIDGET_TYPE_RSS) {
					StringBuilder sb2 = new StringBuilder();
					RSSWidget rssWidget = (RSSWidget) w;
					String itemIdHex = toHexAndAddZeros(w.getFeedId(), 8);
					int numberOfItemsFound = 0;
					for (RSSItem item : rssWidget.getItems()){
						if (!db.hasContent(item.getUrl())){
							sb2.append(Protocol.getSizeInHex(item.getUrl()));
							sb2.append(item.getUrl());
							numberOfItemsFound++;
						}
					}
					
					if (numberOfItemsFound > 0){
						sb.append(itemIdHex);
						
						sb.append(toHexAndAddZeros(numberOfItemsFound, 2));
						
						sb.append(sb2);
						numberOfWigetsFound++;
					} 
				}
			db.close();
			// The count of included widgets goes before their blocks, and then the usual envelope
			// is added.
			requestBuffer = requestBuffer + toHexAndAddZeros(numberOfWigetsFound, 2) + sb.toString();
			requestBuffer = "0000" + getSizeInHex(requestBuffer) + requestBuffer;
			nvps.add(new BasicNameValuePair("request", requestBuffer));
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpclient.execute(httpost);

			HttpEntity entity = response.getEntity();
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() == 200){ 
				InputStream instream = entity.getContent();				
				ByteArrayWrapper result = convertStreamToByteArray(response,instream);
				// parseResponseFullArticle stores the returned content and may schedule a retry.
				parseResponseFullArticle(result, context);
				if (entity != null) {
					entity.consumeContent();
				}
				return 200;
			}else if (status.getStatusCode() == 403) {
				return status.getStatusCode();
			}else if (status.getStatusCode() == 500) {
				return status.getStatusCode();
			}

		}catch (ArrayIndexOutOfBoundsException rs) {
           // Index and number errors while building or parsing return the local 500; protocol, I/O
           // and state errors fall through to the final 500.
           return errorCode;
		} catch(NumberFormatException ne){
	       return errorCode;    
	    } catch (NullPointerException e) {
			e.printStackTrace();
			return 500;
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		}
		return 500;
	}

	private void parseResponseFullArticle(ByteArrayWrapper response, Context context) throws IOException {
		// save the items
		FlyReaderDBAdapter dbItems = new FlyReaderDBAdapter(context);
		dbItems.open();
		try {

		// step 1 we get the number of bytes of total message and check it against the buffer
		int index = 0;
		String totalSize = response.substring(index, index + 8).toString();
		int supposedBufferSize = Integer.valueOf(totalSize,16);
		// Same total-length check as in parseResponse.
		if (response.getContent().length != supposedBufferSize+8){
			Log.e("FlyScreen","We seem to have an incorrect lengh for our buffer don't use this");
			System.gc();
			throw new IOException("We seem to have an incorrect lengh for our buffer don't use this");
		}
				
		index += 8;
		// step 2 this is suppost to be request ID - right now this is "0000"
		// we do nothing with this
		index += 4;
		
		// step 3 we read the size of our version and get multi-language string
		int sizeOfLanguage = Integer.parseInt(response.substring(index, index + 4).toString(), 16);// we need to convert the string to decimal -radix 16
		index += 4; //advancing 4
	
		// that means that we need to skip this number of bytes so where jumping not to the right place
		// at this point in our buffer we stand on the begging of version string and the length of 
		// integer is 8 (third step)
		// we do nothing with this info - the multi-language string?
		index += sizeOfLanguage;
		
		//step 4 - grab the number of Feeds infos
		int feedlist = Integer.parseInt(response.substring(index, index + 2).toString(), 16);
		index += 2;

		boolean need2ndCall = false;
		
		// loop through the feedlist
		for (int i = 0; i < feedlist; i++){
			//step 5 get the feedid
			int feedid = Integer.parseInt(response.substring(index, index + 8).toString(), 16);// we need to convert the string to decimal
			index += 8;
			
			int feedlistitems = Integer.parseInt(response.substring(index, index + 2).toString(), 16);
			index += 2;
			
			for (int j = 0; j < feedlistitems; j++) {
				//Item 1
				int sizeOfUrl = Integer.parseInt(response.substring(index, index + 4).toString(), 16);// we need to convert the string to decimal
				index += 4;
				String itemurl = response.substring(index, index + sizeOfUrl).toString();
				index += sizeOfUrl;
				
				long tempStatusCode = Long.parseLong(response.substring(index, index + 8).toString(), 16);
				int statuscode;
				long max = Long.parseLong("FFFFFFFF", 16);
				long maxPositive = Integer.MAX_VALUE;
				
				// Same unsigned-to-signed conversion as the widget version: "FFFFFFFF" gives
				// ((4294967295 - 4294967295) + 1) * -1 = -1.
				if( tempStatusCode > maxPositive ) {
					statuscode=(int)((max - tempStatusCode) +1) * -1;
				}
				else
					statuscode=(int)tempStatusCode;
				
				index += 8;
				
				int sizeOfStatusMessage = Integer.parseInt(response.substring(index, index + 4).toString(), 16);// we need to convert the string to decimal
				index += 4;
				String statusmessage = response.substring(index, index + sizeOfStatusMessage).toString();
				index += sizeOfStatusMessage;
				
				int sizeOfContent = Integer.parseInt(response.substring(index, index + 4).toString(), 16);// we need to convert the string to decimal
				index += 4;
				String content = response.substring(index, index + sizeOfContent).toString();
				index += sizeOfContent;
				
				// Content is stored only for status 0 with non-empty text; any other item marks
				// that a second pass is needed.
				if (statuscode == 0 && content != null && !"".equals(content))
					dbItems.insertItem(itemurl, content);
				else
					need2ndCall = true;
			}
		}
		
		// A retry is scheduled only during the first pass started by sendPost, and the flag is
		// cleared after the parse, so at most one retry follows each such pass; when the parse
		// throws, the flag is left as it was.
		if (need2ndCall && fullContentFirstCall && FlyScreenService.isStarted()){
			FlyScreenService es = FlyScreenService.getInstance();
			es.setAlarmFullContent(10);
		}
		} finally {
		// The database is closed even when the parse throws.
		dbItems.close();
		}
		fullContentFirstCall = false;
		
	}
	
	public void loadFromDb(Context context){
		// Restores the ads and the last stored error and timing fields before reading widgets.
		loadAds(context);
		
		Util util = Util.getInstance(context);
		errorCode = util.getErrorCode();
		errorText = util.getErrorText();
		serverTime = util.getServerTime();
		nextRefreshTime = util.getNextRefreshTime();
		
		WidgetDBAdapter dbadapter = new WidgetDBAdapter(context);
		dbadapter.openRead();
		widgetsList = dbadapter.getAllWidgets();
		dbadapter.close();
		ItemDBAdapter itemdbadapter = new ItemDBAdapter(context);
		itemdbadapter.openRead();
		
		// Items are attached per widget type from the item table, by feed id and type; widgets of
		// any other type get no items.
		for(Widget w:widgetsList) {
			switch(w.getType()) {
				case Widget.WIDGET_TYPE_RSS:
					RSSWidget rsswidget = (RSSWidget)w;
					rsswidget.items = itemdbadapter.getItemsForWidget(w.getFeedId(), w.getType());
					break;
				case Widget.WIDGET_TYPE_IM:
					IMWidget imwidget = (IMWidget)w;
					imwidget.items = itemdbadapter.getItemsForWidget(w.getFeedId(), w.getType());
					break;
				case Widget.WIDGET_TYPE_WEATHER:
					WeatherWidget wwidget = (WeatherWidget)w;
					wwidget.items = itemdbadapter.getItemsForWidget(w.getFeedId(), w.getType());
					break;
				case Widget.WIDGET_TYPE_GREADER:
					GReaderWidget gwidget = (GReaderWidget)w;
					gwidget.items = itemdbadapter.getItemsForWidget(w.getFeedId(), w.getType());
					break;			
			}
		}
		itemdbadapter.close();
	}
	
	public void saveAds(Context context){
		// Provider ids are joined with a trailing pipe, for example 3 and 17 give "3|17|"; loadAds
		// reverses this.
		String ads = "";
		if (adsList != null)
			for(Ad ad:adsList) {
				ads = ads + ad.adProviderId + "|";
			}
		
		Util util = Util.getInstance(context);
		// Reloads the stored settings, changes only the ad list and saves.
		util.load();
		util.setAdslist(ads);
		util.save();
	}
	
	public void loadAds(Context context){
		Util util = Util.getInstance(context);
		util.load();
		
		// Splitting on the pipe and skipping empty pieces reads "3|17|" back as 3 and 17; a
		// non-numeric piece throws NumberFormatException.
		String[] arrads = util.getAdslist().split("\\|");
		adsList = new ArrayList<Ad>();
		for (String provid:arrads) {
			if (provid != null && !"".equals(provid)) {
				Ad ad = new Ad();
				ad.adProviderId = Integer.parseInt(provid);
				adsList.add(ad);
			}
		}
	}
	
	public void saveToDb(Context context){
		
		try{
			Util util = Util.getInstance(context);
			// The error and timing fields are handed to Util here, before the widget and item
			// tables are written.
			util.setErrorCode(errorCode);
			util.setErrorText(errorText);
			util.setServerTime(serverTime);
			util.setNextRefreshTime(nextRefreshTime);
			
			WidgetDBAdapter dbadapter = new WidgetDBAdapter(context);
			dbadapter.openWrite();
			ItemDBAdapter itemdbadapter = new ItemDBAdapter(context);
			itemdbadapter.openWrite();
			// Stored widgets missing from widgetsList are deleted first, with the item adapter
			// passed along.
			dbadapter.deleteNonExistant(widgetsList, itemdbadapter);
			
			// Widget order is 1-based and follows the list position.
			int widgetOrder = 1;
			for(Widget w:Collections.unmodifiableList(widgetsList)) {
				if (dbadapter.existItem(w))
					dbadapter.updateItem(w, widgetOrder);
				else
					dbadapter.insertItem(w, widgetOrder);
				// Item order starts from getLastItemIndex() and rises by one per item; items are
				// written from last to first, so the first item in a widget's list gets the
				// highest value.
				int itemOrder = itemdbadapter.getLastItemIndex();
	
				switch(w.getType()){
				    case Widget.WIDGET_TYPE_RSS:
				         RSSWidget rsswidget = (RSSWidget)w;
				         for (int i = rsswidget.getItems().size()-1;i >= 0;i--) {//we have array of items and we need to place the last one first
				        	 RSSItem i1 = rsswidget.getItems().get(i);
				        	 itemdbadapter.insertOrUpdateItem(i1, w.getFeedId(), w.getType(), itemOrder);
				        	 itemOrder++;
				         }
				         break;
				    case Widget.WIDGET_TYPE_IM:
				         IMWidget imwidget = (IMWidget)w;
				         for (int i = imwidget.getAllItems().size()-1;i >= 0;i--) {
				        	 IMItem i2 = imwidget.getAllItems().get(i);
				        	 itemdbadapter.insertOrUpdateItem(i2, w.getFeedId(), w.getType(), itemOrder);
				        	 itemOrder++;
				         }
				         break;
				    case Widget.WIDGET_TYPE_WEATHER:
				         WeatherWidget wwidget = (WeatherWidget)w;
				         // Weather items replace the stored rows for that feed when new ones
				         // exist; an empty list keeps the old rows.
				         if (wwidget.getItems().size() > 0)
				        	 itemdbadapter.deleteFeedidItems(wwidget.getFeedId());
				         for (int i = wwidget.getItems().size()-1;i >= 0 ;i--) {
				        	 WeatherItem i3 = wwidget.getItems().get(i);
				        	 itemdbadapter.insertOrUpdateItem(i3, w.getFeedId(), w.getType(), itemOrder);
				        	 itemOrder++;
				         }
				         break;
				    case Widget.WIDGET_TYPE_GREADER:
				         GReaderWidget gwidget = (GReaderWidget)w;
				         for (int i = gwidget.getItems().size()-1;i >= 0;i--) {
				        	 GReaderItem i4 = gwidget.getItems().get(i);
				        	 itemdbadapter.insertOrUpdateItem(i4, w.getFeedId(), w.getType(), itemOrder);
				        	 itemOrder++;
				         }
				         break;
				}
				widgetOrder++;
			}
			
			// Trims the stored items once all widgets are written.
			itemdbadapter.keepOnlyLastItems(widgetsList);
		    
			dbadapter.close();
			itemdbadapter.close();
		
		} catch (SQLiteException e){
			// A database error is printed and swallowed, so callers of saveToDb get no signal that
			// the save failed.
			e.printStackTrace();
		}
	
	}
	
	public void addToQueue(Object theOBJ []){
		
		// Work is appended to the running worker while it is alive; otherwise a new thread is
		// created, given the item and started, since a finished Java thread cannot be restarted.
		if (thread != null && thread.isAlive()){ // adding to running thread object
			thread.addToList(theOBJ);
		} else {
			thread = new QueueThread();
			thread.addToList(theOBJ);
			thread.start();
		}
	}

	public boolean isQueueThreadRunning() {
		
		return (thread != null && thread.isAlive()); 
	}
}
