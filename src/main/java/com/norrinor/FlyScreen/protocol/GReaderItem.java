/*
 * Decodes one feed item from a byte stream in which numbers are fixed-width hexadecimal text,
 * strings carry a 4-digit hex byte-length prefix, and flags are single characters. parseMe fills
 * the fields in one forward pass over a running offset, and the getters and setters expose the
 * results. The permanent key lets a widget recognise the same item when it is sent again.
 */
package com.norrinor.FlyScreen.protocol;

import java.util.ArrayList;

public class GReaderItem extends Item {

	/*
	 * Auxiliary fields
	 */

	// itemPermanentKey identifies an item across updates
	int itemPermanentKey;
	// Version of the item's content
	int itemVersion;
	/*
	 * Item fields
	 */
	int timestamp;
	String id;
	String origin;
	String headline;
	String summary;
	String urlFullArticle;
	boolean starred;
	boolean read;
	boolean liked;
	boolean shared;
	int numberTags;
	/**
	 * Filled by parseMe with numberTags names, in stream order.
	 */
	ArrayList<String> tags;

	public GReaderItem() {

	}

	/*
	 * Convert a bytestream into an GReaderItem
	 */
	public void parseMe(ByteArrayWrapper rawContent) {
		// newIndex is the byte offset of the next unread field; each section reads its prefix,
		// steps past it, then steps past the payload, so the fields must be read in exactly this
		// order, and input shorter than the declared fields makes the byte copy throw.
		int newIndex = 0, tempSize;

		// Parsing Timestamp
		tempSize = 8;
		// Eight hex digits; values above 7fffffff, such as "80000000", are outside int range and
		// make parseInt throw NumberFormatException.
		timestamp = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;

		// Parsing Id
		tempSize = 4;
		// The prefix counts bytes, not characters: prefix "0003" followed by "abc" gives id "abc"
		// and moves newIndex forward 7 in total.
		int idSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		id = rawContent.substringAndToString(newIndex, newIndex + idSize);
		newIndex += idSize;

		// Parsing Origin
		tempSize = 4;
		int originSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		origin = rawContent.substringAndToString(newIndex,
				newIndex + originSize);
		newIndex += originSize;

		// Parsing Headline
		tempSize = 4;
		int headlineSize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		headline = rawContent.substringAndToString(newIndex, newIndex
				+ headlineSize);
		newIndex += headlineSize;

		// Parsing Summary
		tempSize = 4;
		int summarySize = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;
		summary = rawContent.substringAndToString(newIndex, newIndex
				+ summarySize);
		newIndex += summarySize;

		// Parsing URL full article
		tempSize = 4;
		int urlFullArticleSize = Integer
				.parseInt(rawContent.substringAndToString(newIndex, newIndex
						+ tempSize), 16);
		newIndex += tempSize;
		urlFullArticle = rawContent.substringAndToString(newIndex, newIndex
				+ urlFullArticleSize);
		newIndex += urlFullArticleSize;

		// Parsing Starred
		tempSize = 1;
		// Only an exact "T" sets the flag; "F" or any other byte reads as false.
		starred = "T".equals(rawContent.substringAndToString(newIndex,
				newIndex + tempSize));
		newIndex += tempSize;

		// Parsing Read
		tempSize = 1;
		read = "T".equals(rawContent
				.substringAndToString(newIndex, newIndex + tempSize));
		newIndex += tempSize;

		// Parsing Liked
		tempSize = 1;
		liked = "T".equals(rawContent
				.substringAndToString(newIndex, newIndex + tempSize));
		newIndex += tempSize;

		// Parsing Shared
		tempSize = 1;
		shared = "T".equals(rawContent
				.substringAndToString(newIndex, newIndex + tempSize));
		newIndex += tempSize;

		// Parsing number of tags
		tempSize = 4;
		// A count of "0000" skips the loop and leaves tags as an empty list.
		numberTags = Integer.parseInt(
				rawContent.substringAndToString(newIndex, newIndex + tempSize),
				16);
		newIndex += tempSize;

		// Parsing tags

		tags = new ArrayList<String>();
		// Tags sit back to back as prefix-plus-name pairs: a count of "0002" followed by
		// "0003abc0001x" yields tags [abc, x].
		for (int i = 0; i < numberTags; i++) {
			// Parsing individual tag
			tempSize = 4;
			int tagSize = Integer
					.parseInt(rawContent.substringAndToString(newIndex,
							newIndex + tempSize), 16);
			newIndex += tempSize;
			String tagName = rawContent.substringAndToString(newIndex, newIndex
					+ tagSize);
			newIndex += tagSize;
			tags.add(tagName);
		}

		// Parsing PERMANENTKEY of item
		tempSize = 8;
		// Key and version come after the last tag, so a wrong tag count or tag length shifts these
		// reads onto the wrong bytes.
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

	}

	/*
	 * Getters and Setters
	 */
	public int getTimestamp() {
		return timestamp;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUrlFullArticle() {
		return urlFullArticle;
	}

	public void setUrlFullArticle(String urlFullArticle) {
		this.urlFullArticle = urlFullArticle;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public int getNumberTags() {
		return numberTags;
	}

	public void setNumberTags(int numberTags) {
		this.numberTags = numberTags;
	}

	/**
	 * Returns the list itself, so changes made by the caller alter this item.
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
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
}
