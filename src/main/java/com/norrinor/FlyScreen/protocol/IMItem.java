/*
 * Represents one message of a conversation feed, decoded from a hex, length-prefixed byte format
 * like the other item parsers. parseMe reads the fields in a fixed order and stores the username
 * passed to it alongside them. equals matches items by permanent key, compareTo orders them newest
 * first, and getDiffTime turns the seconds timestamp into a short age label.
 */
package com.norrinor.FlyScreen.protocol;

import java.util.ArrayList;
import java.util.Calendar;

public class IMItem extends Item implements Comparable<IMItem> {

	/*
	 * Attributes
	 */
	int timestamp;
	int itemPermanentKey;
	int itemVersion;
	int parentKey;
	String type;
	String from;
	// Message is the text that will be displayed at the IMItem
	String message;
	int numberOfAttachments;
	ArrayList<IMAttachment> attachments;
	// Main url of the IMItem
	String url;
	// replyUrlTemplate is the template used for the URL when replying to the item
	String replyUrlTemplate;
	// replyInputField is the field the answer is written to
	String replyInputField;
	// replyIcon is the image used to suggest replying to an item
	String replyIcon;
	
	int likesCount;
	boolean userLikes; // User (you) liked the message
	String username;

	public IMItem() {

	}

	/*
	 * Parse one IMItem
	 */
	public void parseMe(ByteArrayWrapper rawContent, String username) {
		// newIndex is the byte offset of the next field; each length prefix counts UTF-8 bytes,
		// and input shorter than the declared fields makes the byte copy throw.
		int newIndex = 0, tempSize;
		attachments = new ArrayList<IMAttachment>();
		// User name must be set at parse
		this.username = username;
		// Parsing Timestamp
		tempSize = 8;
		// Eight hex digits of seconds, which getDiffTime later multiplies by 1000.
		timestamp = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;

		// Parsing type
		tempSize = 4;
		// Seven length-prefixed strings follow in this order: type, from, message, url, reply
		// input field, reply icon, reply URL template; prefix "0005" followed by "hello" yields a
		// 5-byte field.
		int typeSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		type = rawContent.substringAndToString(newIndex, newIndex + typeSize);
		newIndex += typeSize;

		// Parsing From
		tempSize = 4;
		int fromSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		from = rawContent.substringAndToString(newIndex, newIndex + fromSize);
		newIndex += fromSize;

		// Parsing Message
		tempSize = 4;
		int messageSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		message = rawContent
				.substringAndToString(newIndex, newIndex + messageSize);
		newIndex += messageSize;
		
		// Parse URL
		tempSize = 4;
		int urlSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		url = rawContent
				.substringAndToString(newIndex, newIndex + urlSize);
		newIndex += urlSize;

		// Parse reply input field
		tempSize = 4;
		int inputFieldSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		replyInputField = rawContent.substringAndToString(newIndex, newIndex
				+ inputFieldSize);
		newIndex += inputFieldSize;

		// Parse Icon for reply
		tempSize = 4;
		int replyIconSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		replyIcon = rawContent.substringAndToString(newIndex, newIndex
				+ replyIconSize);
		newIndex += replyIconSize;

		// Parsing REPLY Url template
		tempSize = 4;
		int replyUrlTemplateSize = Integer
				.parseInt(rawContent.substringAndToString(newIndex, newIndex
						+ tempSize), 16);
		newIndex += tempSize;
		replyUrlTemplate = rawContent.substringAndToString(newIndex, newIndex
				+ replyUrlTemplateSize);
		newIndex += replyUrlTemplateSize;

		// TODO: Attachments aren't implemented

		// Parsing number of LIKES for this item
		tempSize = 4;
		// A fixed 4 hex digits with no length prefix, so "000c" means 12 likes.
		likesCount = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;

		// Parsing if user likes this

		tempSize = 1;
		// Only an exact "T" counts as liked; any other byte gives false.
		userLikes = "T".equals(rawContent
				.substringAndToString(newIndex, newIndex + tempSize));
		newIndex += tempSize;
		
		// Parsing PERMANENTKEY of item
		tempSize = 8;
		itemPermanentKey = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		
		// Parsing VERSION of item
		tempSize = 8;
		itemVersion = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		
		// Parsing PARENT KEY
		tempSize = 8;
		// Three 8-hex fields close the item; any bytes after the parent key are ignored.
		parentKey = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		
	}

	@Override
	public String toString() {
		// Sender, colon, message: from "bot" and message "hi" give "bot: hi".
		return this.from + ": " + this.message;
	}

	public String getMessage() {
		return message;
	}

	public String getFrom() {
		return from;
	}

	public int getTimestamp() {
		return timestamp;
	}
	
	public String getDiffTime() {
		Calendar currentDate = Calendar.getInstance();
		Calendar messageDate = Calendar.getInstance();
		// The cast to long comes before the multiplication, so a value such as 1,400,000,000
		// seconds times 1000 does not overflow int.
		messageDate.setTimeInMillis((long) timestamp * 1000);

		long diffInMs = currentDate.getTimeInMillis()
				- messageDate.getTimeInMillis();
		// Integer division picks the unit: 5,400,000 ms is 90 minutes, fails the under-60 check
		// and returns "1 h ago", while 90,000,000 ms is 25 hours and returns "1 d ago". A
		// timestamp in the future gives a negative difference and lands in the minutes case.
		if (diffInMs / 60000 < 60)
			return diffInMs / 60000 + " m ago";
		if (diffInMs / 3600000 < 24)
			return diffInMs / 3600000 + " h ago";
		return diffInMs / 86400000 + " d ago";
	}
	
	public String getReplyIcon() {
		return replyIcon;
	}
	
	public String getUsername() {
		return username;
	}

	/*
	 * Getters and Setters
	 */
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setReplyIcon(String replyIcon) {
		this.replyIcon = replyIcon;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public boolean isUserLikes() {
		return userLikes;
	}

	public void setUserLikes(boolean userLikes) {
		this.userLikes = userLikes;
	}

	public String getReplyUrlTemplate() {
		return replyUrlTemplate;
	}

	public void setReplyUrlTemplate(String replyUrlTemplate) {
		this.replyUrlTemplate = replyUrlTemplate;
	}
	
	public int getItemPermanentKey() {
		return itemPermanentKey;
	}

	public void setItemPermanentKey(int itemPermanentKey) {
		this.itemPermanentKey = itemPermanentKey;
	}

	public int getItemVersion() {
		return itemVersion;
	}

	public void setItemVersion(int itemVersion) {
		this.itemVersion = itemVersion;
	}

	public int getParentKey() {
		return parentKey;
	}

	public void setParentKey(int parentKey) {
		this.parentKey = parentKey;
	}

	@Override
	public boolean equals(Object o){
		try{
			// Items are equal when their permanent keys match, so two versions of one message
			// count as equal; a non-IMItem fails the cast and null fails on field access, and both
			// are caught and answered with false.
			IMItem i = (IMItem) o;
			return i.itemPermanentKey == this.itemPermanentKey;
		}catch(Exception e){
			return false;
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReplyInputField() {
		return replyInputField;
	}

	public void setReplyInputField(String replyInputField) {
		this.replyInputField = replyInputField;
	}
	
	@Override
	public int compareTo(IMItem another) {
		// Higher timestamps sort first, so sorting with this order puts the newest items first; a
		// null argument fails instanceof and counts as equal.
		if( another instanceof IMItem ){
			if ( this.timestamp > another.getTimestamp() )
				return -1;
			else if ( this.timestamp < another.getTimestamp() )
				return 1;
			else
				return 0;
		}
		return 0;
	}

}
