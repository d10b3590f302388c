/*
 * Holds the app's settings, account fields, widget flags and positions, and per-widget usage
 * counters in one shared object backed by a private SharedPreferences file. getInstance creates
 * the object once, and its constructor calls load, which copies every stored key into a field and
 * uses a default for any missing key. The getters and setters then work only on those fields, and
 * nothing reaches storage until save writes every field back in one commit. Per-widget counters
 * live in a Vector of WidgetStatistics records, stored as a count plus keys suffixed with each
 * entry's index. Static helpers turn a Calendar into date or time text, and the list of available
 * widgets is kept as one delimited string.
 */
package com.norrinor.FlyScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.norrinor.FlyScreen.protocol.Widget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Only one shared instance is handed out: the constructor is private, and getInstance creates and
 * returns the object.
 */
public class Util
  {
  	/**
  	 * Name of the preferences file that both load and save open. If it changes, load finds no
  	 * keys, so every field falls back to its default.
  	 */
  	final static public String PREFS_NAME = "MyPrefsFile";

  	private String username;
  	private String userid;
  	private String password;
  	/**
  	 * These are free-form strings with no check on their contents. load's defaults are the literal
  	 * texts given there.
  	 */
  	private String peakSync;
  	private String offPeak;
  	/**
  	 * These four ints mark the start and end of a daily window as separate hour and minute values.
  	 * load defaults them to 7:00 and 23:59, and no setter checks their range.
  	 */
  	private int hourStartTime;
  	private int minuteStartTime;
  	private int hourEndTime;
  	private int minuteEndTime;
  	private String loginName;
  	private String loginPassword;  	
  	private String registerCountry; 
  	private String registerPhone;   
  	private String registerFirst;   
  	private String registerLast;    
  	private String registerPassword;
  	private String registerEmail;   
  	private boolean hasCalendarWidget;   
  	private boolean hasSMSWidget;
  	private boolean hasTuneWikiWidget;
  	private boolean hasGmailWidget;
  	private boolean hasFSquareWidget;
  	private boolean hasNative1Widget;
  	private boolean hasNative2Widget;
  	/**
  	 * load gives any missing position key the value 1000. A widget whose position was never set
  	 * keeps 1000 until a setter changes it.
  	 */
  	private int calendarWidgetPosition;  
  	private int smsWidgetPosition;     
  	private int facebookWidgetPosition; 
  	private int greaderWidgetPosition; 
  	private int tuneWikiWidgetPosition;
  	private int gmailWidgetPosition;
  	private int fsquareWidgetPosition;
  	private String gmailAccount;
  	private int lastUpdate;		//time in seconds
  	/**
  	 * These totals default to 0 in load and change only through their setters.
  	 */
  	private int timeStampWhenWeCameUp;   
  	private int secondsUp;
  	private int secondsVisible;
  	private int secondsInteraction;  
  	private int searchQueryCount;
  	private String twitterName;      
  	private String twitterPassword;  
  	private String fsquareCheckins;
  	private String fsquareVenues;
  	private String fsquareUsername;
  	private String fsquarePassword;
  	private boolean firstTimeInGallery;
  	private boolean firstTimeTuneWikiWidget;
  	private boolean userTermsOfService;
  	private boolean disableDoubleTapUnlock;
  	private boolean enableLockScreen;
  	private boolean useCelsius;
  	private boolean fullArticleContent;
  	private boolean hasFSquareSendtofacebook;
  	private boolean hasFSquareSendtotwitter;

  	private boolean enableNotification;
  	private boolean enableNotificationVibrate;
  	private boolean twitterNotificationOnly;
  	private String  notificationTone;
  	private boolean showBackground;
  	
  	private int native1WidgetPosition;
    private int native2WidgetPosition;
    /**
     * load gives the native widget ids a default of 0 and the labels a default of "N/A".
     */
    private int native1WidgetId;
    private int native2WidgetId;
    private String native1WidgetLabel;
    private String native2WidgetLabel;
    
    
    /**
     * This opaque string is stored and returned exactly as set.
     */
    private String adslist;
    /**
     * Holds one entry per widget as title|id|category, each followed by ~. setAvailableWidgets
     * builds it and getAvailableWidgets parses it back.
     */
    private String availableWidgets;
    /**
     * Kept apart from availableWidgets: setAvailableWidgets does not update it, so callers set
     * both themselves.
     */
    private int lastupdateAvailableWidgets;
    private boolean tunewikiFirstPosition;
  	
  	// stats stuff
  	static class WidgetStatistics
  		{
  		int widgetId;
  		int widgetType;
  		int secondsVisible;
  		int secondInteraction;  	
  		int openURLCount;
  		int previewCount;
  		int sharedItemCount;  
  		int taggedItemCount;  
  		};
  		
  	/**
  	 * Order matters here. save writes entry k under keys ending in k, and load rebuilds the list
  	 * in that order. widgetIdAtPosition indexes the list directly, and lookups scan it from the
  	 * front and stop at the first entry with a matching widgetId.
  	 */
  	private Vector<WidgetStatistics> statistics;
  	
  	/**
  	 * Set once, by the first getInstance call, and used for every getSharedPreferences call.
  	 */
  	Context context;
  	private static Util instance = null;
  	
  	/**
  	 * These four fields are package-private, so code in the same package can read or write them
  	 * without the setters. All four are written out by save.
  	 */
  	int errorCode;
  	String errorText = "";
  	int serverTime;
  	int nextRefreshTime;
  	
  	/**
  	 * Runs only from getInstance. The Vector must exist before load runs, because load starts by
  	 * clearing it.
  	 */
  	private Util(Context theContext) 
  		{
  		context = theContext;
  		
  		statistics = new Vector<WidgetStatistics>();
  		load();
  		}

    /**
     * Replaces every field with its stored value, so any change made through a setter since the
     * last save is lost. Missing keys take the defaults given here, for example true for
     * firstTimeInGallery, useCelsius, fullArticleContent, enableNotification and showBackground.
     */
    public void load()
    	{
      // Clearing first stops a second load from adding the stored records after the ones already
      // in memory.
      statistics.clear();
    	// Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app alone.
    	SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, 0);
    	username = settings.getString("username", "");
    	userid = settings.getString("userid", "");
    	password = settings.getString("password", "");
    	peakSync = settings.getString("peakSync", "Frequent (server set)");
    	offPeak = settings.getString("offPeak", "Manual");
    	hourStartTime = settings.getInt("hourStartTime", 7);
    	minuteStartTime = settings.getInt("minuteStartTime", 0);
    	hourEndTime = settings.getInt("hourEndTime", 23);
    	minuteEndTime = settings.getInt("minuteEndTime", 59);
    	loginName = settings.getString("loginName", "");
    	loginPassword = settings.getString("loginPassword", "");
    	registerCountry = settings.getString("registerCountry",""); 
    	registerPhone = settings.getString("registerPhone",""); 
    	registerFirst = settings.getString("registerFirst",""); 
    	registerLast = settings.getString("registerLast","");  
    	registerPassword = settings.getString("registerPassword",""); 
    	registerEmail = settings.getString("registerEmail","");
    	// These two flags are stored under calendarWidget and smsWidget, without the has prefix
    	// used by the other flags. save writes the same names, so any renaming must change both
    	// places together.
    	hasCalendarWidget = settings.getBoolean("calendarWidget", false); 
    	hasSMSWidget = settings.getBoolean("smsWidget", false);
    	hasTuneWikiWidget =  settings.getBoolean("hasTuneWikiWidget", false);
    	hasGmailWidget = settings.getBoolean("hasGmailWidget", false);
    	hasFSquareWidget = settings.getBoolean("hasFSquareWidget", false);
    	hasNative1Widget = settings.getBoolean("hasNative1Widget", false);
    	hasNative2Widget = settings.getBoolean("hasNative2Widget", false);
    	firstTimeTuneWikiWidget = settings.getBoolean("firstTimeTuneWikiWidget",false); 
    	hasFSquareSendtofacebook = settings.getBoolean("hasFSquareSendtofacebook",false);
    	hasFSquareSendtotwitter = settings.getBoolean("hasFSquareSendtotwitter",false);
    	calendarWidgetPosition = settings.getInt("calendarWidgetPosition", 1000);
    	smsWidgetPosition = settings.getInt("smsWidgetPosition", 1000);
    	facebookWidgetPosition = settings.getInt("facebookWidgetPosition", 1000);
    	greaderWidgetPosition = settings.getInt("greaderWidgetPosition", 1000);
    	tuneWikiWidgetPosition = settings.getInt("tuneWikiWidgetPosition", 1000);
    	gmailWidgetPosition = settings.getInt("gmailWidgetPosition", 1000);
    	fsquareWidgetPosition = settings.getInt("fsquareWidgetPosition", 1000);
    	native1WidgetPosition = settings.getInt("native1WidgetPosition", 1000);
    	native2WidgetPosition = settings.getInt("native2WidgetPosition", 1000);
    	native1WidgetId = settings.getInt("native1WidgetId", 0);
    	native1WidgetLabel = settings.getString("native1WidgetLabel", "N/A");
    	native2WidgetId = settings.getInt("native2WidgetId", 0);
    	native2WidgetLabel = settings.getString("native2WidgetLabel", "N/A");
    	gmailAccount = settings.getString("gmailAccount", "");
    	fsquareCheckins = settings.getString("fsquareCheckins", "");
    	fsquareVenues = settings.getString("fsquareVenues", "");
    	fsquareUsername = settings.getString("fsquareUsername", "");
    	fsquarePassword = settings.getString("fsquarePassword", "");
    	firstTimeInGallery =  settings.getBoolean("firstTimeInGallery", true);
    	useCelsius = settings.getBoolean("useCelsius", true);
    	disableDoubleTapUnlock = settings.getBoolean("disableDoubleTapUnlock", false);
    	enableLockScreen = settings.getBoolean("enableLockScreen", false);
    	fullArticleContent = settings.getBoolean("fullArticleContent", true);
    	
    	enableNotification  = settings.getBoolean("enableNotification", true);
    	twitterNotificationOnly = settings.getBoolean("twitterNotificationOnly", false);
    	enableNotificationVibrate  = settings.getBoolean("enableNotificationVibrate", false);
    	notificationTone = settings.getString("notificationTone", "");
    	
    	userTermsOfService = settings.getBoolean("userTermsOfService", false);
    	// With no stored value, lastUpdate defaults to the current time in whole seconds: the
    	// milliseconds are divided by 1000 and then narrowed to int.
    	lastUpdate = settings.getInt("lastUpdate", (int)(Calendar.getInstance().getTimeInMillis()/1000));
    	timeStampWhenWeCameUp = settings.getInt("timeStampWhenWeCameUp", 0); 
    	secondsUp = settings.getInt("secondsUp", 0);     
    	secondsVisible = settings.getInt("secondsVisible", 0);
    	secondsInteraction = settings.getInt("secondsInteraction", 0);
    	searchQueryCount = settings.getInt("searchQueryCount", 0); 
    	twitterName = settings.getString("twitterName", "");      
    	twitterPassword = settings.getString("twitterPassword", ""); 

    	// Records come back from numberOfWidgetStats plus keys suffixed 0 to cnt-1. With a count
    	// of 3, the loop reads widgetType0, widgetType1 and widgetType2 and the matching counters.
    	// Keys with higher suffixes are never read.
    	int cnt = settings.getInt("numberOfWidgetStats", 0);
    	for (int i=0;i<cnt;i++) 
    		{
    		WidgetStatistics stat = new Util.WidgetStatistics();
    		stat.widgetType = settings.getInt("widgetType"+i, 0);
    		stat.widgetId = settings.getInt("widgetId"+i, 0);
    		stat.secondsVisible = settings.getInt("secondsVisible"+i, 0);
    		stat.secondInteraction = settings.getInt("secondInteraction"+i, 0);
    		stat.sharedItemCount = settings.getInt("sharedItemCount"+i,0); 
    		stat.previewCount = settings.getInt("previewCount"+i,0);
    		stat.openURLCount = settings.getInt("openURLCount"+i,0);
    		stat.taggedItemCount = settings.getInt("taggedItemCount"+i,0);
    		statistics.add(stat);
    		}
    	
    	errorCode = settings.getInt("errorCode", 0);
    	errorText = settings.getString("errorText", "");
    	serverTime = settings.getInt("serverTime", 0);
    	nextRefreshTime = settings.getInt("nextRefreshTime", 0);
    	
    	adslist = settings.getString("adslist", "");
    	availableWidgets = settings.getString("availableWidgets", "");
    	lastupdateAvailableWidgets = settings.getInt("lastupdateAvailableWidgets", 0);
    	showBackground = settings.getBoolean("showBackground", true);
    	tunewikiFirstPosition = settings.getBoolean("tunewikiFirstPosition", false);
    	
  
    	}   	
    
    /**
     * Puts every field, including the statistics list, into one editor and commits it once, so all
     * the values are written together. commit runs synchronously on the calling thread.
     */
    public void save()
    	{
    	SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, 0);
      SharedPreferences.Editor editor = settings.edit();     
      editor.putString( "username",  username);
      editor.putString( "userid",  userid);
      editor.putString( "password",  password);
      editor.putString( "peakSync",  peakSync);
      editor.putString( "offPeak",  offPeak); 
      editor.putInt( "hourStartTime", hourStartTime);
      editor.putInt( "minuteStartTime", minuteStartTime);   
      editor.putInt( "hourEndTime", hourEndTime);
      editor.putInt( "minuteEndTime", minuteEndTime);    
      editor.putString( "loginName",  loginName);  
      editor.putString( "loginPassword",  loginPassword);
      editor.putString( "registerCountry",  registerCountry); 
      editor.putString( "registerPhone",  registerPhone); 
      editor.putString( "registerFirst",  registerFirst); 
      editor.putString( "registerLast",  registerLast); 
      editor.putString( "registerPassword",  registerPassword); 
      editor.putString( "registerEmail",  registerEmail);   
      editor.putBoolean( "calendarWidget", hasCalendarWidget);
      editor.putBoolean( "smsWidget", hasSMSWidget);
      editor.putBoolean( "hasTuneWikiWidget", hasTuneWikiWidget);
      editor.putBoolean( "hasGmailWidget", hasGmailWidget);
      editor.putBoolean( "hasFSquareWidget", hasFSquareWidget);
      editor.putBoolean( "hasNative1Widget", hasNative1Widget);
      editor.putBoolean( "hasNative2Widget", hasNative2Widget);
      editor.putBoolean( "firstTimeTuneWikiWidget", firstTimeTuneWikiWidget);
      editor.putBoolean( "hasFSquareSendtofacebook", hasFSquareSendtofacebook);
      editor.putBoolean( "hasFSquareSendtotwitter", hasFSquareSendtotwitter);
      editor.putInt( "calendarWidgetPosition", calendarWidgetPosition);
      editor.putInt( "smsWidgetPosition", smsWidgetPosition);
      editor.putInt( "facebookWidgetPosition", facebookWidgetPosition);
      editor.putInt( "greaderWidgetPosition", greaderWidgetPosition);
      editor.putInt( "tuneWikiWidgetPosition", tuneWikiWidgetPosition);
      editor.putInt( "gmailWidgetPosition", gmailWidgetPosition);
      editor.putInt( "fsquareWidgetPosition", fsquareWidgetPosition);
      editor.putInt( "native1WidgetPosition", native1WidgetPosition);
      editor.putInt( "native2WidgetPosition", native2WidgetPosition);
      editor.putInt( "native1WidgetId", native1WidgetId);
      editor.putString( "native1WidgetLabel", native1WidgetLabel);
      editor.putInt( "native2WidgetId", native2WidgetId);
      editor.putString( "native2WidgetLabel", native2WidgetLabel);
      editor.putString( "gmailAccount", gmailAccount);
      editor.putString( "fsquareCheckins", fsquareCheckins);
      editor.putString( "fsquareVenues", fsquareVenues);
      editor.putString( "fsquareUsername", fsquareUsername);
      editor.putString( "fsquarePassword", fsquarePassword);
      editor.putBoolean( "firstTimeInGallery",  firstTimeInGallery);
      editor.putBoolean( "useCelsius",  useCelsius);
      editor.putBoolean( "disableDoubleTapUnlock",  disableDoubleTapUnlock);
      editor.putBoolean( "enableLockScreen",  enableLockScreen);
      editor.putBoolean( "fullArticleContent",  fullArticleContent);
      
      editor.putBoolean( "enableNotification",  enableNotification);
      editor.putBoolean( "twitterNotificationOnly",  twitterNotificationOnly);
      editor.putBoolean( "enableNotificationVibrate",  enableNotificationVibrate);
      editor.putString( "notificationTone",  notificationTone);
      
      editor.putBoolean( "userTermsOfService", userTermsOfService);   
      editor.putInt( "lastUpdate", lastUpdate);	
      editor.putInt( "timeStampWhenWeCameUp", timeStampWhenWeCameUp);   
      editor.putInt( "secondsUp", secondsUp);     
      editor.putInt( "secondsVisible", secondsVisible);
      editor.putInt( "secondsInteraction", secondsInteraction);  
      editor.putInt( "searchQueryCount", searchQueryCount); 
      editor.putString( "twitterName", twitterName);      
      editor.putString( "twitterPassword", twitterPassword); 
      
      // The count is written first. The index i moves in step with the enumeration, so entry k
      // goes under keys ending in k, which load reads back in the same order. If the list is
      // shorter than at an earlier save, the higher-suffix keys stay in the file, but load stops
      // at the new count and ignores them.
      int cnt = statistics.size();
      editor.putInt("numberOfWidgetStats", cnt);
      Enumeration<Util.WidgetStatistics> e = statistics.elements();
      int i=0;
      while (e.hasMoreElements()) 
      	{
      	Util.WidgetStatistics stat = e.nextElement();      
  			editor.putInt("widgetType"+i, stat.widgetType);
  			editor.putInt("widgetId"+i, stat.widgetId);
  			editor.putInt("secondsVisible"+i, stat.secondsVisible);
  			editor.putInt("secondInteraction"+i, stat.secondInteraction);
  			editor.putInt("sharedItemCount"+i, stat.sharedItemCount);
  			editor.putInt("previewCount"+i, stat.previewCount);
  			editor.putInt("openURLCount"+i, stat.openURLCount);   
  			editor.putInt("taggedItemCount"+i, stat.taggedItemCount);       			
  			i++;
      	}
      
      editor.putInt("errorCode", errorCode);
    	editor.putString("errorText", errorText);
    	editor.putInt("serverTime", serverTime);
    	editor.putInt("nextRefreshTime", nextRefreshTime);
    	
    	editor.putString("adslist", adslist);
    	editor.putString("availableWidgets", availableWidgets);
    	editor.putInt("lastupdateAvailableWidgets", lastupdateAvailableWidgets);
    	editor.putBoolean("showBackground", showBackground);
    	editor.putBoolean("tunewikiFirstPosition", tunewikiFirstPosition);
    	
      editor.commit();	
    	}
    
    /**
     * Like every plain getter here, this returns the value in memory, which can differ from
     * storage until save runs.
     */
    public String getUsername() 
    	{
			return username;
			}

		public String getPassword() 
			{
			return password;
			}

		public String getPeakSync() 
			{
			return peakSync;
			}

		public  String getOffPeak() 
			{
			return offPeak;
			}

		public int getHourStartTime() 
		  {
			return hourStartTime;
			}

		public int getMinuteStartTime() 
			{
			return minuteStartTime;
			}

		public int getHourEndTime() 
			{
			return hourEndTime;
			}

		public int getMinuteEndTime() 
			{
			return minuteEndTime;
			}

		/**
		 * Like the other setters, this changes only the field. save must run for the value to
		 * survive deleteInstance or a later load.
		 */
		public void setUsername(String username) 
			{
			this.username = username;
			}

		public void setPassword(String password) 
			{
			this.password = password;
			}

		public void setPeakSync(String peakSync) 
			{
			this.peakSync = peakSync;
			}

		public void setOffPeak(String offPeak) 
			{
			this.offPeak = offPeak;
			}

		/**
		 * No range check is done, so a value such as 25 is stored as given.
		 */
		public void setHourStartTime(int hourStartTime) 
			{
			this.hourStartTime = hourStartTime;
			}

		public void setMinuteStartTime(int minuteStartTime) 
			{
			this.minuteStartTime = minuteStartTime;
			}

		public void setHourEndTime(int hourEndTime) 
			{
			this.hourEndTime = hourEndTime;
			}

		public void setMinuteEndTime(int minuteEndTime) 
			{
			this.minuteEndTime = minuteEndTime;
			}

		/**
		 * Makes a new SimpleDateFormat on each call, using the default locale and time zone. Only
		 * the Calendar's instant from getTime is used, not its own time zone. The output is a
		 * two-digit day, a two-digit month and a four-digit year, joined by dashes.
		 */
		public static String CalendarToStringDate(Calendar calendar) 
			{
		  SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		  return sdf.format(calendar.getTime());		
			}

		/**
		 * Same as CalendarToStringDate, but with the month before the day.
		 */
		public static String CalendarToStringUSDate(Calendar calendar) 
			{		
		  SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		  return sdf.format(calendar.getTime());		
			}
		
		/**
		 * H gives the hour from 0 to 23 without padding, so 9:05 in the morning prints as 9:05 and
		 * quarter past nine at night prints as 21:15.
		 */
		public static String CalendarToStringTime24(Calendar calendar) 
			{
		  SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
		  return sdf.format(calendar.getTime());			
			}
		
		/**
		 * h gives the hour from 1 to 12, and a adds the marker text from the default locale. In
		 * English, 21:15 prints as 9:15 PM and 0:30 prints as 12:30 AM.
		 */
		public static String CalendarToStringTime12(Calendar calendar) 
			{
		  SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		  return sdf.format(calendar.getTime());			
			}
		
		// --------------------------------
		// G E T T E R S   /   S E T T E R S
		// ---------------------------------

		public String getUserid() 
			{
			return userid;
			}

		public void setUserid(String userid) 
			{
			this.userid = userid;
			}

		public String getLoginName() 
			{
			return loginName;
			}

		public void setLoginName(String loginName) 
			{
			this.loginName = loginName;
			}

		public String getLoginPassword() 
			{
			return loginPassword;
			}

		public void setLoginPassword(String loginPassword) 
			{
			this.loginPassword = loginPassword;
			}

		public String getRegisterCountry() 
			{
			return registerCountry;
			}

		public void setRegisterCountry(String registerCountry) 
			{
			this.registerCountry = registerCountry;
			}

		public String getRegisterPhone() 
			{
			return registerPhone;
			}

		public void setRegisterPhone(String registerPhone) 
			{
			this.registerPhone = registerPhone;
			}

		public String getRegisterFirst() 
			{
			return registerFirst;
			}

		public void setRegisterFirst(String registerFirst) 
			{
			this.registerFirst = registerFirst;
			}

		public String getRegisterLast() 
			{
			return registerLast;
			}

		public void setRegisterLast(String registerLast) 
			{
			this.registerLast = registerLast;
			}

		public String getRegisterPassword() 
			{
			return registerPassword;
			}

		public void setRegisterPassword(String registerPassword) 
			{
			this.registerPassword = registerPassword;
			}

		public String getRegisterEmail() 
			{
			return registerEmail;
			}

		public void setRegisterEmail(String registerEmail) 
			{
			this.registerEmail = registerEmail;
			}

		public boolean isHasCalendarWidget() {
			return hasCalendarWidget;
		}

		public void setHasCalendarWidget(boolean hasCalendarWidget) {
			this.hasCalendarWidget = hasCalendarWidget;
		}

		public boolean isHasSMSWidget() 
			{
			return hasSMSWidget;
			}

		public void setHasSMSWidget(boolean hasSMSWidget) 
			{
			this.hasSMSWidget = hasSMSWidget;
			}

		/**
		 * Returns 1000 if no position was ever stored or set.
		 */
		public int getCalendarWidgetPosition() 
			{
			return calendarWidgetPosition;
			}

		public void setCalendarWidgetPosition(int calendarWidgetPosition) 
			{
			this.calendarWidgetPosition = calendarWidgetPosition;
			}

		public int getSmsWidgetPosition() 
			{
			return smsWidgetPosition;
			}

		public void setSmsWidgetPosition(int smsWidgetPosition) 
			{
			this.smsWidgetPosition = smsWidgetPosition;
			}

		public int getFacebookWidgetPosition() 
			{
			return facebookWidgetPosition;
			}

		public void setFacebookWidgetPosition(int facebookWidgetPosition) 
			{
			this.facebookWidgetPosition = facebookWidgetPosition;
			}

		public boolean isFirstTimeInGallery() {
			return firstTimeInGallery;
		}

		public void setFirstTimeInGallery(boolean firstTimeInGallery) {
			this.firstTimeInGallery = firstTimeInGallery;
		}

		public boolean isUseCelsius() {
			return useCelsius;
		}

		public void setUseCelsius(boolean useCelsius) {
			this.useCelsius = useCelsius;
		}

		public boolean isDisableDoubleTapUnlock() {
			return disableDoubleTapUnlock;
		}

		public void setDisableDoubleTapUnlock(boolean disableDoubleTapUnlock) {
			this.disableDoubleTapUnlock = disableDoubleTapUnlock;
		}


		/**
		 * load defaults this to true, unlike the vibrate and twitter-only flags, which default to
		 * false.
		 */
		public boolean isEnableNotification() {
			return enableNotification;
		}

		public void setEnableNotification(boolean enableNotification) {
			this.enableNotification = enableNotification;
		}

		public boolean isEnableNotificationVibrate() {
			return enableNotificationVibrate;
		}

		public void setEnableNotificationVibrate(boolean enableNotificationVibrate) {
			this.enableNotificationVibrate = enableNotificationVibrate;
		}

		public String getNotificationTone() {
			return notificationTone;
		}

		public void setNotificationTone(String notificationTone) {
			this.notificationTone = notificationTone;
		}

		public boolean isTwitterNotificationOnly() {
			return twitterNotificationOnly;
		}

		public void setTwitterNotificationOnly(boolean twitterNotificationOnly) {
			this.twitterNotificationOnly = twitterNotificationOnly;
		}

		public int getLastUpdate() {
			return lastUpdate;
		}

		/**
		 * Callers must pass whole seconds to match the unit load uses for its default.
		 */
		public void setLastUpdate(int lastUpdate) {
			this.lastUpdate = lastUpdate;
		}

		public int getTimeStampWhenWeCameUp() {
			return timeStampWhenWeCameUp;
		}

		public void setTimeStampWhenWeCameUp(int timeStampWhenWeCameUp) {
			this.timeStampWhenWeCameUp = timeStampWhenWeCameUp;
		}

		public int getSecondsUp() {
			return secondsUp;
		}

		public void setSecondsUp(int secondsUp) {
			this.secondsUp = secondsUp;
		}

		/**
		 * Overall total. The one-argument overload below reads the per-widget counter instead.
		 */
		public int getSecondsVisible() {
			return secondsVisible;
		}

		public void setSecondsVisible(int secondsVisible) {
			this.secondsVisible = secondsVisible;
		}

		public int getSecondsInteraction() {
			return secondsInteraction;
		}

		public void setSecondsInteraction(int secondsInteraction) {
			this.secondsInteraction = secondsInteraction;
		}

		public int getSearchQueryCount() {
			return searchQueryCount;
		}

		public void setSearchQueryCount(int searchQueryCount) {
			this.searchQueryCount = searchQueryCount;
		}

		public String getTwitterName() {
			return twitterName;
		}

		public void setTwitterName(String twitterName) {
			this.twitterName = twitterName;
		}

		public String getTwitterPassword() {
			return twitterPassword;
		}

		public void setTwitterPassword(String twitterPassword) {
			this.twitterPassword = twitterPassword;
		}

		/**
		 * Scans statistics from the front and returns the type of the first entry with this id. A
		 * result of -1 means no entry exists, which sets it apart from a stored type of 0.
		 */
		public int getWidgetType(int widgetId) 
			{    
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			return stat.widgetType;
    		}
			return -1;
			}

		/**
		 * Reads the per-widget value, not the overall secondsVisible field. It returns -1 when no
		 * entry has this id.
		 */
		public int getSecondsVisible(int widgetId) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			return stat.secondsVisible;
    		}
			return -1;
			}

		/**
		 * Updates or adds by widgetId. If an entry exists, only its secondsVisible changes and the
		 * widgetType argument is ignored. Otherwise a new entry is added with this id, type and
		 * value, and every other counter at 0. Example: with no entry for id 12,
		 * setSecondsVisible(12, 30, 4) adds id 12, type 4, 30 seconds. A later
		 * setSecondsVisible(12, 45, 9) sets the seconds to 45, and the type stays 4.
		 */
		public void setSecondsVisible(int widgetId, int secondsVisible, int widgetType) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	boolean found = false;
    	// i holds the index of the element the enumeration just returned, so set(i, stat) targets
    	// the same slot.
    	int i=0;
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			{
    			found = true;
    			stat.secondsVisible = secondsVisible;
    			statistics.set(i, stat);
    			// break stops at the first match, so if the list holds duplicate ids, only the
    			// earliest one is updated.
    			break;
    			}
    		i++;
    		}
    	if (!found)
    		{
    		Util.WidgetStatistics stat = new Util.WidgetStatistics();
    		stat.widgetId = widgetId;
    		stat.widgetType = widgetType;
    		stat.secondsVisible = secondsVisible;
    		statistics.add(stat);
    		}
			}

		/**
		 * Same lookup as getWidgetType, returning secondInteraction, or -1 when no entry exists.
		 */
		public int getSecondInteraction(int widgetId) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			return stat.secondInteraction;
    		}
			return -1;
			}

		/**
		 * Works like setSecondsVisible but sets secondInteraction. widgetType is used only when a
		 * new entry is added.
		 */
		public void setSecondInteraction(int widgetId, int secondInteraction, int widgetType) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	boolean found = false;
    	int i=0;
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			{
    			found = true;
    			stat.secondInteraction = secondInteraction;
    			statistics.set(i, stat);
    			break;
    			}
    		i++;
    		}
    	if (!found)
    		{
    		Util.WidgetStatistics stat = new Util.WidgetStatistics();
    		stat.widgetId = widgetId;
    		stat.widgetType = widgetType;
    		stat.secondInteraction = secondInteraction;
    		statistics.add(stat);
    		}
			}

		/**
		 * Returns -1 when no entry exists, so callers that add 1 to the result need to handle that
		 * case first.
		 */
		public int getSharedItemCount(int widgetId) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			return stat.sharedItemCount;
    		}
			return -1;
			}

		/**
		 * Works like setSecondsVisible but sets sharedItemCount. It stores the value given and
		 * does not add to the old one.
		 */
		public void setSharedItemCount(int widgetId, int sharedItemCount, int widgetType) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	boolean found = false;
    	int i=0;
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			{
    			found = true;
    			stat.sharedItemCount = sharedItemCount;
    			statistics.set(i, stat);
    			break;
    			}
    		i++;
    		}
    	if (!found)
    		{
    		Util.WidgetStatistics stat = new Util.WidgetStatistics();
    		stat.widgetId = widgetId;
    		stat.widgetType = widgetType;
    		stat.sharedItemCount = sharedItemCount;
    		statistics.add(stat);
    		}
			}

		/**
		 * Same first-match scan, returning previewCount, or -1 when no entry exists.
		 */
		public int getPreviewCount(int widgetId) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			return stat.previewCount;
    		}
			return -1;
			}

		/**
		 * Works like setSecondsVisible but sets previewCount. A new entry gets this id, count and
		 * type, and every other counter at 0.
		 */
		public void setPreviewCount(int widgetId, int previewCount, int widgetType) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	boolean found = false;
    	int i=0;
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			{
    			found = true;
    			stat.previewCount = previewCount;
    			statistics.set(i, stat);
    			break;
    			}
    		i++;
    		}
    	if (!found)
    		{
    		Util.WidgetStatistics stat = new Util.WidgetStatistics();
    		stat.widgetId = widgetId;
    		stat.previewCount = previewCount;
    		stat.widgetType = widgetType;
    		statistics.add(stat);
    		}
			}

		/**
		 * Same first-match scan, returning openURLCount, or -1 when no entry exists.
		 */
		public int getOpenURLCount(int widgetId) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			return stat.openURLCount;
    		}
			return -1;
			}

		/**
		 * Works like setSecondsVisible but sets openURLCount. An existing entry keeps its stored
		 * type.
		 */
		public void setOpenURLCount(int widgetId, int openURLCount, int widgetType) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	boolean found = false;
    	int i=0;
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			{
    			found = true;
    			stat.openURLCount = openURLCount;
    			statistics.set(i, stat);
    			break;
    			}
    		i++;
    		}
    	if (!found)
    		{
    		Util.WidgetStatistics stat = new Util.WidgetStatistics();
    		stat.widgetId = widgetId;
    		stat.widgetType = widgetType;
    		stat.openURLCount = openURLCount;
    		statistics.add(stat);
    		}
			}

		/**
		 * Same first-match scan, returning taggedItemCount, or -1 when no entry exists.
		 */
		public int getTaggedItemCount(int widgetId) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			return stat.taggedItemCount;
    		}
			return -1;
			}

		/**
		 * Works like setSecondsVisible but sets taggedItemCount. Nothing reaches storage until
		 * save.
		 */
		public void setTaggedItemCount(int widgetId, int taggedItemCount, int widgetType) 
			{
    	Enumeration<Util.WidgetStatistics> e = statistics.elements();
    	boolean found = false;
    	int i=0;
    	while (e.hasMoreElements()) 
    		{
    		Util.WidgetStatistics stat = e.nextElement();
    		if (stat.widgetId == widgetId)
    			{
    			found = true;
    			stat.taggedItemCount = taggedItemCount;
    			statistics.set(i, stat);
    			break;
    			}
    		i++;
    		}
    	if (!found)
    		{
    		Util.WidgetStatistics stat = new Util.WidgetStatistics();
    		stat.widgetId = widgetId;
    		stat.taggedItemCount = taggedItemCount;
    		stat.widgetType = widgetType;
    		statistics.add(stat);
    		}
			}
		
		/**
		 * Used with widgetIdAtPosition to walk the records by index.
		 */
		public int  statisticsSize()
			{
			return statistics.size();
			}
		
		/**
		 * A position at or past the end returns 0 instead of throwing. A negative position still
		 * reaches elementAt, which throws ArrayIndexOutOfBoundsException.
		 */
		public int  widgetIdAtPosition(int position)
			{
			return (position < statistics.size()) ? statistics.elementAt(position).widgetId :  0;
			}
		
		/**
		 * Empties only the list in memory. The stored records go away at the next save, which
		 * writes a count of 0, or come back if load runs first.
		 */
		public void  zeroWidgetsInfo()
			{
			statistics.clear();
			}

		/**
		 * The first call creates the object, which also runs load. Every later call returns that
		 * object and ignores theContext.
		 */
		public static Util getInstance(Context theContext) 
			{
			if(instance == null)
				instance = new Util(theContext);
			return instance;
			}
		
		/**
		 * Drops the shared reference, so the next getInstance builds a new object and reloads from
		 * storage. Values not saved on the old object are not carried over.
		 */
		public static void deleteInstance()
			{
			instance = null;
			}

		public boolean isUserTermsOfService() {
			return userTermsOfService;
		}

		public void setUserTermsOfService(boolean userTermsOfService) {
			this.userTermsOfService = userTermsOfService;
		}

		public int getGreaderWidgetPosition() {
			return greaderWidgetPosition;
		}

		public void setGreaderWidgetPosition(int greaderWidgetPosition) {
			this.greaderWidgetPosition = greaderWidgetPosition;
		}

		public boolean isHasTuneWikiWidget() {
			return hasTuneWikiWidget;
		}

		public void setHasTuneWikiWidget(boolean hasTuneWikiWidget) {
			this.hasTuneWikiWidget = hasTuneWikiWidget;
		}

		public int getTuneWikiWidgetPosition() {
			return tuneWikiWidgetPosition;
		}

		public void setTuneWikiWidgetPosition(int tuneWikiWidgetPosition) {
			this.tuneWikiWidgetPosition = tuneWikiWidgetPosition;
		}


		/**
		 * load defaults this to false.
		 */
		public boolean isTunewikiFirstPosition() {
			return tunewikiFirstPosition;
		}

		public void setTunewikiFirstPosition(boolean tunewikiFirstPosition) {
			this.tunewikiFirstPosition = tunewikiFirstPosition;
		}
		public boolean isFirstTimeTuneWikiWidget() {
			return firstTimeTuneWikiWidget;
		}

		public void setFirstTimeTuneWikiWidget(boolean firstTimeTuneWikiWidget) {
			this.firstTimeTuneWikiWidget = firstTimeTuneWikiWidget;
		}
		
		public void setHasGmailWidget(boolean hasGmailWidget) 
			{
			this.hasGmailWidget = hasGmailWidget;
			}

		/**
		 * Returns the stored flag only when the device API level is ECLAIR_MR1 or lower. On any
		 * newer release it returns false whatever was set, while save still writes the stored
		 * field. Example: with SDK_INT 8, this returns false even after setHasGmailWidget(true).
		 */
		public boolean isHasGmailWidget() 
			{
			int currentapiVersion = Build.VERSION.SDK_INT; 
			if (currentapiVersion<=Build.VERSION_CODES.ECLAIR_MR1)
				{
		    return(hasGmailWidget);
				}
			else
				{
				return(false);
				}
		  }
		public void setGmailWidgetPosition(int gmailWidgetPosition) 
			{
			this.gmailWidgetPosition = gmailWidgetPosition;
			}

		public int getGmailWidgetPosition() 
			{
			return gmailWidgetPosition;
			}

		public void setGmailAccount(String gmailAccount) 
			{
			this.gmailAccount = gmailAccount;
			}

		/**
		 * Defaults to an empty string when nothing is stored.
		 */
		public String getGmailAccount()
			{
			return gmailAccount;
			}
		public boolean isHasFSquareWidget() {
			return hasFSquareWidget;
		}

		public void setHasFSquareWidget(boolean hasFSquareWidget) {
			this.hasFSquareWidget = hasFSquareWidget;
		}

		public int getFsquareWidgetPosition() {
			return fsquareWidgetPosition;
		}

		public void setFsquareWidgetPosition(int fsquareWidgetPosition) {
			this.fsquareWidgetPosition = fsquareWidgetPosition;
		}

		/**
		 * Venues and checkins are opaque strings, stored and returned exactly as set, with "" as
		 * the default.
		 */
		public String getFsquareVenues() {
			return fsquareVenues;
		}

		public void setFsquareVenues(String fsquareVenues) {
			this.fsquareVenues = fsquareVenues;
		}

		public String getFsquareCheckins() {
			return fsquareCheckins;
		}

		public void setFsquareCheckins(String fsquareCheckins) {
			this.fsquareCheckins = fsquareCheckins;
		}

		public String getFsquareUsername() {
			return fsquareUsername;
		}

		public void setFsquareUsername(String fsquareUsername) {
			this.fsquareUsername = fsquareUsername;
		}

		public String getFsquarePassword() {
			return fsquarePassword;
		}

		public void setFsquarePassword(String fsquarePassword) {
			this.fsquarePassword = fsquarePassword;
		}

		public boolean isFullArticleContent() {
			return fullArticleContent;
		}

		public void setFullArticleContent(boolean fullArticleContent) {
			this.fullArticleContent = fullArticleContent;
		}

		public boolean isHasFSquareSendtofacebook() {
			return hasFSquareSendtofacebook;
		}

		public void setHasFSquareSendtofacebook(boolean hasFSquareSendtofacebook) {
			this.hasFSquareSendtofacebook = hasFSquareSendtofacebook;
		}

		public boolean isHasFSquareSendtotwitter() {
			return hasFSquareSendtotwitter;
		}

		public void setHasFSquareSendtotwitter(boolean hasFSquareSendtotwitter) {
			this.hasFSquareSendtotwitter = hasFSquareSendtotwitter;
		}

		/**
		 * The native widget slots each have a flag, a position defaulting to 1000, an id
		 * defaulting to 0 and a label defaulting to "N/A".
		 */
		public boolean isHasNative1Widget() {
			return hasNative1Widget;
		}

		public void setHasNative1Widget(boolean hasNative1Widget) {
			this.hasNative1Widget = hasNative1Widget;
		}

		public int getNative1WidgetPosition() {
			return native1WidgetPosition;
		}

		public void setNative1WidgetPosition(int native1WidgetPosition) {
			this.native1WidgetPosition = native1WidgetPosition;
		}

		public int getNative1WidgetId() {
			return native1WidgetId;
		}

		public void setNative1WidgetId(int native1WidgetId) {
			this.native1WidgetId = native1WidgetId;
		}

		public String getNative1WidgetLabel() {
			return native1WidgetLabel;
		}

		public void setNative1WidgetLabel(String native1WidgetLabel) {
			this.native1WidgetLabel = native1WidgetLabel;
		}

		public boolean isHasNative2Widget() {
			return hasNative2Widget;
		}

		public void setHasNative2Widget(boolean hasNative2Widget) {
			this.hasNative2Widget = hasNative2Widget;
		}


		public int getNative2WidgetPosition() {
			return native2WidgetPosition;
		}

		public void setNative2WidgetPosition(int native2WidgetPosition) {
			this.native2WidgetPosition = native2WidgetPosition;
		}

		public int getNative2WidgetId() {
			return native2WidgetId;
		}

		public void setNative2WidgetId(int native2WidgetId) {
			this.native2WidgetId = native2WidgetId;
		}

		public String getNative2WidgetLabel() {
			return native2WidgetLabel;
		}

		public void setNative2WidgetLabel(String native2WidgetLabel) {
			this.native2WidgetLabel = native2WidgetLabel;
		}

		public boolean isEnableLockScreen() {
			return enableLockScreen;
		}

		public void setEnableLockScreen(boolean enableLockScreen) {
			this.enableLockScreen = enableLockScreen;
		}

		/**
		 * Defaults to 0. Code in the same package can also reach the field directly.
		 */
		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public String getErrorText() {
			return errorText;
		}

		public void setErrorText(String errorText) {
			this.errorText = errorText;
		}

		/**
		 * serverTime and nextRefreshTime are plain ints defaulting to 0. Nothing here converts or
		 * compares them.
		 */
		public int getServerTime() {
			return serverTime;
		}

		public void setServerTime(int serverTime) {
			this.serverTime = serverTime;
		}

		public int getNextRefreshTime() {
			return nextRefreshTime;
		}

		public void setNextRefreshTime(int nextRefreshTime) {
			this.nextRefreshTime = nextRefreshTime;
		}

		public void setAdslist(String adslist) {
			this.adslist = adslist;
		}

		public String getAdslist() {
			return adslist;
		}

		/**
		 * Flattens the list into title|id|category followed by ~ for each widget. For example, a
		 * widget titled News with id 5 and category Feeds gives News|5|Feeds~. An empty list gives
		 * an empty string. Titles and categories must not contain | or ~, because those are the
		 * separators the parser splits on. Only the field changes; save must run for it to
		 * persist.
		 */
		public void setAvailableWidgets(ArrayList<Widget> availableWidgetsList) {
			StringBuilder sb = new StringBuilder();
			for (Widget widget : availableWidgetsList) {
				sb.append(widget.getTitle()).append("|");
				sb.append(widget.getId()).append("|");
				sb.append(widget.getCategory()).append("~");
			}
			this.availableWidgets = sb.toString();
		}

		/**
		 * Reverses setAvailableWidgets. It splits on ~, then splits each piece on a literal |,
		 * which is escaped because split takes a regex. Only pieces with exactly three parts are
		 * kept, and each call returns a new list. For News|5|Feeds~, split drops the empty
		 * trailing piece, leaving one widget. An empty string splits into one piece with one part,
		 * so the result is an empty list. An id part that is not an int makes parseInt throw
		 * NumberFormatException.
		 */
		public ArrayList<Widget> getAvailableWidgets() {
			ArrayList<Widget> ret = new ArrayList<Widget>();
			if(this.availableWidgets != null)
			{
				String[] array = availableWidgets.split("~");
				for (String s : array) {
					String[] data = s.split("\\|");
					if(data.length == 3) {
						Widget w = new Widget();
						w.setTitle(data[0]);
						w.setId(Integer.parseInt(data[1]));
						w.setCategory(data[2]);
						ret.add(w);
					}
				}
				return ret;
			}
			else {
				return ret;
			}
		}

		/**
		 * Defaults to 0 and is not updated by setAvailableWidgets.
		 */
		public int getLastupdateAvailableWidgets() {
			return lastupdateAvailableWidgets;
		}

		public void setLastupdateAvailableWidgets(int lastupdateAvailableWidgets) {
			this.lastupdateAvailableWidgets = lastupdateAvailableWidgets;
		}

		/**
		 * load defaults this to true when the key is missing.
		 */
		public boolean isShowBackground() {
			return showBackground;
		}

		public void setShowBackground(boolean showBackground) {
			this.showBackground = showBackground;
		}
	}
