/*
 * Posts a check-in to Foursquare with HTTP Basic credentials from Util and parses the XML reply
 * into a CheckinResult. A non-200 status or any exception is logged and returns null, which the
 * result dialog shows as a failure. The client's connections are shut down in every case.
 */
package com.norrinor.FlyScreen.foursquare;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.norrinor.FlyScreen.Util;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import biz.source_code.base64Coder.Base64Coder;

public class FlyFourSquare {
	public static String checkinURL = "https://api.foursquare.com/v1/checkin";

	// Checks the user in at the venue with the Foursquare account of the settings; null when it fails
	public static CheckinResult checkin(Context context, String vid, String shout, int privateCheckin, int twitter, int facebook) {
		Util util = Util.getInstance(context);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpost = new HttpPost(checkinURL);
			// Basic authentication sends base64 of "username:password".
			String encoded = Base64Coder.encodeString(util.getFsquareUsername() + ":" + util.getFsquarePassword());
			httpost.addHeader(new BasicHeader("Authorization", "Basic " + encoded));

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("vid", vid));
			nvps.add(new BasicNameValuePair("shout", shout));
			// The three flags are sent as decimal text, so 1 becomes "1".
			nvps.add(new BasicNameValuePair("private", String.valueOf(privateCheckin)));
			nvps.add(new BasicNameValuePair("twitter", String.valueOf(twitter)));
			nvps.add(new BasicNameValuePair("facebook", String.valueOf(facebook)));
			// The form is encoded as UTF-8, so non-ASCII text in the shout is sent intact.
			httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httpost);
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("checkin", response.getStatusLine().toString());
				return null;
			}
			InputStream instream = response.getEntity().getContent();
			// The stream is closed even when parsing throws, and the exception then reaches the
			// catch below and becomes null.
			try {
				return parseCheckin(instream);
			} finally {
				instream.close();
			}
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null" for the log.
			Log.e("checkin", String.valueOf(e.getMessage()));
			return null;
		} finally {
			// This also runs after either return, so no path leaves connections open.
			httpclient.getConnectionManager().shutdown();
		}
	}

	// <checkin><message/>...<badges><badge><name/></badge></badges><scoring><score><points/><message/></score></scoring></checkin>
	private static CheckinResult parseCheckin(InputStream instream) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");
		CheckinResult result = new CheckinResult();
		String inside = null; // venue, mayor, badge, score or specials: their own names and messages
		CheckinResult.Score score = null;
		// getName is null for text events, but it is only used for start and end tags.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				// Only one level is tracked. A message inside a venue or score is never taken for
				// the top-level message, because inside is set then. Points are trimmed before
				// parsing, so " 5 " reads as 5.
				if (inside == null && (name.equals("venue") || name.equals("mayor") || name.equals("badge") || name.equals("score") || name.equals("specials"))) {
					inside = name;
					if (name.equals("score"))
						score = new CheckinResult.Score();
				} else if (inside == null && name.equals("message"))
					result.message = parser.nextText();
				else if ("badge".equals(inside) && name.equals("name"))
					result.badges.add(parser.nextText());
				else if ("score".equals(inside) && name.equals("points"))
					score.points = Integer.parseInt(parser.nextText().trim());
				else if ("score".equals(inside) && name.equals("message"))
					score.message = parser.nextText();
			} else if (event == XmlPullParser.END_TAG && name.equals(inside)) {
				// The score is non-null only between a score's start and end tags. Closing scores
				// with 5 and 3 points adds two entries and a total of 8.
				if (score != null) {
					result.scores.add(score);
					result.total += score.points;
					score = null;
				}
				// Resetting inside lets the next top-level message or nested element be
				// recognised.
				inside = null;
			}
		}
		return result;
	}
}
