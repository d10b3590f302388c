/*
 * Plain holder that pairs a label and an icon with an event code, an Item and an ImageView, all
 * set once in the constructor. The fields are package-private, with no getters or setters.
 */
package com.norrinor.FlyScreen.quickcontact;

import android.widget.ImageView;

import com.norrinor.FlyScreen.protocol.Item;

public class QuickContactItem {
	/**
	 * Codes fall into groups: 2–6 plain, 7–14 IM, 16–20 GR, 21–23 FB; 0, 1 and 15 are not assigned
	 * here.
	 */
	public static final int EVENT_TAG                 = 2;
	public static final int EVENT_OPEN                = 3;
	public static final int EVENT_FACEBOOK            = 4;
	public static final int EVENT_TWITTER             = 5;
	public static final int EVENT_EMAIL               = 6;
	
	public static final int EVENT_IM_REPLY            = 7;
	public static final int EVENT_IM_OPEN             = 8;
	public static final int EVENT_IM_RETWEET          = 9;
	public static final int EVENT_IM_DM               = 10;
	public static final int EVENT_IM_TAG              = 11;
	public static final int EVENT_IM_FAV              = 12;
	public static final int EVENT_IM_PROFILE          = 13;
	public static final int EVENT_IM_COPY             = 14;
	
	public static final int EVENT_GR_TAG              = 16;
	public static final int EVENT_GR_OPEN             = 17;	
	public static final int EVENT_GR_FACEBOOK         = 18;
	public static final int EVENT_GR_TWITTER          = 19;	
	public static final int EVENT_GR_EMAIL            = 20;
	
	public static final int EVENT_FB_COMMENT          = 21;
	public static final int EVENT_FB_OPEN             = 22;
	public static final int EVENT_FB_LIKE             = 23;
	
	String text;
	int icon;
	/**
	 * Expected to be one of the EVENT_ constants above, though nothing here checks it.
	 */
	int event;
	Item item;
	ImageView imageViewDot;
	/**
	 * Stores each argument as given, with no copying or null checks.
	 */
	public QuickContactItem(String text,int icon,int event,Item item, ImageView imageViewDot){
		this.text = text;
		this.icon = icon;
		this.event = event;
		this.item = item;
		this.imageViewDot = imageViewDot;
	}


}
