/*
 * Holds one widget's settings and display metadata, and turns the common part into the text header
 * that starts its stream to the device. Subclasses fill in parseMe and createStream, and the base
 * versions do nothing or return null. createStreamHeader writes the numeric fields at fixed widths
 * through Protocol and each text field after its size, in a set order. It then puts the size of
 * the whole header in front. The static constants and the CUSTOM_WIDGETS_ID list are shared by
 * every instance, and compareTo sorts widgets by category and then title.
 */
package com.norrinor.FlyScreen.protocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Base class for all widgets.
 * @see Widget#createStream()
 */
public class Widget implements Comparable<Widget>{
	
	/**
	 * Values for the type field; createStreamHeader writes the type at width 2, while ids and
	 * other numbers get width 8.
	 */
	public static final int WIDGET_TYPE_RSS = 3;
	public static final int WIDGET_TYPE_IM = 5;
	public static final int WIDGET_TYPE_WEATHER = 6;
	public static final int WIDGET_TYPE_GREADER = 7;

	public static final int WIDGET_TYPE_SMS = -3;
	public static final int WIDGET_TYPE_CALENDAR = -2;
	public static final int WIDGET_TYPE_TUNEWIKI = -4;
	public static final int WIDGET_TYPE_GMAIL = -5;
	public static final int WIDGET_TYPE_FSQUARE = -6;
	public static final int WIDGET_TYPE_NATIVE = -7;
	
	/**
	 * Most local ids equal their type constants: SMS is -3 as both type and id. NATIVE2 at -8 has
	 * no type constant of its own, so both native ids go with WIDGET_TYPE_NATIVE (-7).
	 */
	public static final int WIDGET_ID_SMS = -3;
	public static final int WIDGET_ID_CALENDAR = -2;
	public static final int WIDGET_ID_TUNEWIKI = -4;
	public static final int WIDGET_ID_GMAIL =  -5;
	public static final int WIDGET_ID_FSQUARE = -6;
	public static final int WIDGET_ID_NATIVE1 = -7;
	public static final int WIDGET_ID_NATIVE2 = -8;

		
	public static final int WIDGET_ID_WEATHER = 128976;
	public static final int WIDGET_ID_TWITTER = 44516;
	public static final int WIDGET_ID_SEESMIC = 45425;
	public static final int WIDGET_ID_FACEBOOK = 45426;
	public static final int WIDGET_ID_YAHOO = 44515;
	public static final int WIDGET_ID_WBBM = 2043766;

	public static final int WIDGET_ID_ASYLUM = 2043758;
	public static final int WIDGET_ID_POPEATER = 2043757;
	public static final int WIDGET_ID_TMZ = 2043755;
	public static final int WIDGET_ID_GREADER = 2043792;
	public static final int WIDGET_ID_BRAVO = 2043798;
	public static final int WIDGET_ID_AOL = 2043760;
	public static final int WIDGET_ID_ENGADGET_MOBILE = 2043759;
	public static final int WIDGET_ID_TECHCRUNCH = 56583;
	public static final int WIDGET_ID_TECHCRUNCH_EU = 2043761;
	public static final int WIDGET_ID_WBZ_BOSTON = 2043763;
	public static final int WIDGET_ID_WCCO = 2043764;
	public static final int WIDGET_ID_KTVT = 2043765;
	public static final int WIDGET_ID_CBS2LANEWS = 2043762;
	public static final int WIDGET_ID_ENGADGET = 55584;
	public static final int WIDGET_ID_BNET = 1903163;
	public static final int WIDGET_ID_GIZMODOES = 2043769;
	public static final int WIDGET_ID_GIGAOM = 2043770;
	public static final int WIDGET_ID_GDGT = 2043771;
	public static final int WIDGET_ID_BBC = 55586;
	public static final int WIDGET_ID_BBC_SPORTS = 56591;
	public static final int WIDGET_ID_MTV_G = 56611;
	public static final int WIDGET_ID_MTV = 56613;
	public static final int WIDGET_ID_CBS_NEWS = 56587;
	public static final int WIDGET_ID_CNET = 56645;
	public static final int WIDGET_ID_REUTERSMOBILE = 56621;
	public static final int WIDGET_ID_CNN = 55606;
	public static final int HOST_ID_NATIVE1 = 2001;
	public static final int HOST_ID_NATIVE2 = 2002;
	
	/**
	 * The list is public, static and mutable, and shared by all instances. Its ids are kept as
	 * strings, so a lookup must compare string forms such as "80033", not ints.
	 */
	public static ArrayList<String> CUSTOM_WIDGETS_ID = new ArrayList<String>();
	
	static {
		// Filled once by the static initializer when the class is loaded, before any instance can
		// read the list.
		CUSTOM_WIDGETS_ID.add("80033");
		CUSTOM_WIDGETS_ID.add("80063");
		CUSTOM_WIDGETS_ID.add("80938");
		CUSTOM_WIDGETS_ID.add("80967");
		CUSTOM_WIDGETS_ID.add("80968");
		
		
		CUSTOM_WIDGETS_ID.add("892350");
		CUSTOM_WIDGETS_ID.add("892351");
		CUSTOM_WIDGETS_ID.add("892357");
		
		
		CUSTOM_WIDGETS_ID.add("893161");
		CUSTOM_WIDGETS_ID.add("893162");
	}

	
	int type;
	int id;
	/**
	 * The url and its credentials start as empty strings, not null. Their getters return "" until
	 * set, while title, category, icon and the other object fields stay null until assigned.
	 */
	String url = "";
	String urlUsername = "";
	String urlPassword = "";
	/**
	 * Default item count for a new widget until setNumberOfItemsToShow changes it.
	 */
	int numberOfItemsToShow = 20;
	int adId;
	int version;
	boolean widgetUpdate;
	String title;
	int feedId;
	String category;
	String icon;
	String iconUrl;
	Object extraInfo;
	/**
	 * Starts as "" like the url fields, so getWeatherCode never returns null on a fresh widget.
	 */
	String weatherCode = "";
	String graphicsUrl;
	/**
	 * The error code and message are written into every header, so a widget that carries an error
	 * still goes out with the usual header layout.
	 */
	int errorCode;
	String errorMessage;
	
	
	public int getType(){
		return type;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getAdId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}
		
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	public boolean isWidgetUpdate() {
		return widgetUpdate;
	}

	public void setWidgetUpdate(boolean widgetUpdate) {
		this.widgetUpdate = widgetUpdate;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	

	public int getFeedId() {
		return feedId;
	}
	public void setFeedId(int feedId) {
		this.feedId = feedId;
	}
	
	/**
	 * Parses a raw stream into the widget's fields; the base class parses nothing.
	 * @param stream the stream to parse
	 * @param widget the widget object
	 */
	public void parseMe(ByteArrayWrapper stream, Widget widget) {
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Object getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Object extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrlUsername() {
		return urlUsername;
	}

	public void setUrlUsername(String urlUsername) {
		this.urlUsername = urlUsername;
	}

	public String getUrlPassword() {
		return urlPassword;
	}

	public void setUrlPassword(String urlPassword) {
		this.urlPassword = urlPassword;
	}

	public int getNumberOfItemsToShow() {
		return numberOfItemsToShow;
	}

	public void setNumberOfItemsToShow(int numberOfItemsToShow) {
		this.numberOfItemsToShow = numberOfItemsToShow;
	}
	
	public String getWeatherCode() {
		return weatherCode;
	}

	public void setWeatherCode(String weatherCode) {
		this.weatherCode = weatherCode;
	}
	
	/**
	 * Creates the stream that will be sent to the device; the base class has none.
	 * 
	 */
	public String createStream()
			throws UnsupportedEncodingException {
		return null;
	}

	public String createStreamHeader()
	throws UnsupportedEncodingException {
		// The order of the appends is the wire layout. A parser has to read type, id, feedId,
		// errorCode, errorMessage, adId, version, flag, title, graphicsUrl and iconUrl in this
		// same sequence.
		StringBuilder stream = new StringBuilder();
		stream.append(Protocol.toHexAndAddZeros(type, 2));
		stream.append(Protocol.toHexAndAddZeros(id, 8));
		stream.append(Protocol.toHexAndAddZeros(feedId, 8));
		stream.append(Protocol.toHexAndAddZeros(errorCode, 8));
		// Each text field is written as its size from Protocol.getSizeInHex followed by the text
		// itself. This lets a reader tell where the field ends.
		stream.append(Protocol.getSizeInHex(errorMessage)).append(errorMessage);
		
		stream.append(Protocol.toHexAndAddZeros(adId, 8));
		stream.append(Protocol.toHexAndAddZeros(version, 8));
		// The update flag is a single character, "T" or "F". Its width is fixed, so it needs no
		// size prefix.
		stream.append(widgetUpdate ? "T" : "F");
		//appendTitle without increasing stream size
		stream.append(Protocol.getSizeInHex(title)).append(title);
		//appendTitle without increasing stream size
		stream.append(Protocol.getSizeInHex(graphicsUrl)).append(graphicsUrl);
		//appendTitle without increasing stream size
		stream.append(Protocol.getSizeInHex(iconUrl)).append(iconUrl);
		
		String widgetHeader = stream.toString();
		
		// The size of the finished header goes in front of it. For a header of 60 characters, the
		// result is getSizeInHex of that header followed by the 60 characters, so a reader can
		// skip the header whole.
		return Protocol.getSizeInHex(widgetHeader) + widgetHeader;
	}
	
	public String getGraphicsUrl() {
		return graphicsUrl;
	}

	public void setGraphicsUrl(String graphicsUrl) {
		this.graphicsUrl = graphicsUrl;
	}

	@Override
	public int compareTo(Widget another) {
		if (another instanceof Widget) {
			// Both widgets need a non-null category, and their titles are compared only when the
			// categories are equal. For example, "News"/"BBC" sorts before "News"/"CNN", and any
			// "Chat" widget sorts before both.
			int head2HeadCompare = this.getCategory().compareTo(another.getCategory());
			if (head2HeadCompare == 0) {
				return this.title.compareTo(another.getTitle());
			}
			else {
				return head2HeadCompare;
			}
		}
		else {
			// A null argument fails the instanceof test and so compares as equal, returning 0.
			return 0;
		}
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The code set here is written at width 8 by createStreamHeader, just after feedId.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The message set here is written with its size prefix just after the error code in the
	 * header.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
