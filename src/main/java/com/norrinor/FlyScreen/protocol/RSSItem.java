/*
 * Decodes one RSS entry from a hex-framed record and holds its fields. RSSWidget builds these
 * items in its parseMe and reads the package-visible fields directly when re-encoding in
 * createStream, so the field order here must match the order createStream writes.
 */
package com.norrinor.FlyScreen.protocol;

public class RSSItem extends Item {

	String headline;
	String summary;
	String url;
	int itemPermanentKey;
	int itemVersion;
	/**
	 * Neither parseMe nor RSSWidget.createStream touches this field, so it is lost when a widget
	 * is streamed and decoded again.
	 */
	private String readstatus;

	/**
	 * Reads three strings, each preceded by a 4-digit hex size (for example "000B" means the next
	 * 11 units are the headline), then the key and the version as 8 hex digits each; begin is the
	 * read cursor.
	 */
	public void parseMe (ByteArrayWrapper alteredData) {
		int begin =0;
		int size=0;
		
		//headline
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		headline = alteredData.substringAndToString(begin, begin+size);
		begin += size;

		//summary
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		summary = alteredData.substringAndToString(begin, begin+size);
		begin += size;

		//url
		size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
		begin +=4;
		url = alteredData.substringAndToString(begin, begin+size);
		begin += size;

		//item permanent key
		itemPermanentKey = Integer.parseInt(alteredData.substringAndToString(begin, begin+8),16);
		begin += 8;

		//item version
		itemVersion = Integer.parseInt(alteredData.substringAndToString(begin, begin+8),16);
		begin += 8;


	}

	/**
	 * @arg none
	 * @brief it returns the headline of the item
	 * @return String
	 * */ 
	@Override
	public String toString() {
		return headline;
	}


	// getters and setters

	public String getHeadline() {
		return headline;
	}

	public String getSummary() {
		return summary;
	}

	public String getUrl() {
		return url;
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

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReadstatus() {
		return readstatus;
	}

	public void setReadstatus(String readstatus) {
		this.readstatus = readstatus;
	}
}
