/*
 * Plain holder for one message attachment: its text fields, name-value properties and media list,
 * each list with a count field.
 */
package com.norrinor.FlyScreen.protocol;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class IMAttachment {

	/*
	 * Attributes
	 */
	String caption;
	String description;
	String name;
	String type;

	int numProperties;
	ArrayList<BasicNameValuePair> properties; // Name-Value Pairs

	int numMedia;
	ArrayList<IMMedia> medias; // IMMedia Array

	public IMAttachment() {

	}
}
