/*
 * Holds a feed widget's update URL template and its items, converting between that state and a
 * length-prefixed text stream. parseMe reads the template and the items, hands each item's bytes
 * to GReaderItem.parseMe, then tops the list up with previous items that were not resent.
 * createStream writes the items back out, wrapping each item, the body and the whole widget in
 * byte-length prefixes.
 */
package com.norrinor.FlyScreen.protocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GReaderWidget extends Widget {
	int number;
	String updateUrlTemplate;
	ArrayList<GReaderItem> items;

	public GReaderWidget() {

	}

	@Override
	public void parseMe(ByteArrayWrapper protocolStream, Widget oldWidget) {
		// Permanent keys of the newly received items
		ArrayList<Integer> newItemsPermanentKeys = new ArrayList<Integer>();
		this.items = new ArrayList<GReaderItem>();
		int newIndex = 0;
		// skip the type of widget, we already know which one it is
		int tempSize = 4;
		newIndex += tempSize;

		tempSize = 4;
		int updateUrlTemplateSize = Integer.parseInt(protocolStream
				.substringAndToString(newIndex, newIndex + tempSize), 16);
		newIndex += tempSize;
		updateUrlTemplate = protocolStream.substringAndToString(newIndex,
				newIndex + updateUrlTemplateSize);
		newIndex += updateUrlTemplateSize;

		// Two hex digits, so one stream can carry at most 255 items.
		tempSize = 2;
		number = Integer.parseInt(protocolStream.substringAndToString(newIndex,
				newIndex + tempSize), 16);
		newIndex += tempSize;

		tempSize = 4;
		for (int i = 0; i < number; i++) {
			// Each item is preceded by its byte length in 4 hex digits, and only that slice is
			// passed to GReaderItem.parseMe, so the item parser always starts at offset 0.
			int itemSize = Integer.parseInt(protocolStream.substringAndToString(
					newIndex, newIndex + tempSize), 16);
			newIndex += tempSize;
			GReaderItem temporaryItem = new GReaderItem();
			temporaryItem.parseMe(protocolStream.substring(newIndex, newIndex
					+ itemSize));
			newIndex += itemSize;
			items.add(temporaryItem);
			newItemsPermanentKeys.add(temporaryItem.itemPermanentKey);
		}
		// If oldWidget is not null, keep its items up to the space left in
		// the new list
		int maxItems = 25;
		if (oldWidget != null) {
			// oldWidget must be a GReaderWidget, otherwise this cast throws ClassCastException.
			ArrayList<GReaderItem> oldItems = ((GReaderWidget) oldWidget).getItems();

			// New items come first, and old items are appended in their old order, skipping resent
			// keys, until the list holds 25. For example, 20 new items and 10 old items, 2 of them
			// resent, add the first 5 of the other 8; with 25 or more new items nothing is added
			// and the list is not cut.
			for (int i = 0; items.size() < maxItems
					&& i < oldItems.size(); i++) {
				GReaderItem currentItem = oldItems.get(i);
				if (!newItemsPermanentKeys
						.contains(currentItem.itemPermanentKey))
					items.add(currentItem);
			}
		}
	}

	public ArrayList<GReaderItem> getItems() {
		return items;
	}

	@Override
	public String createStream() throws UnsupportedEncodingException {
		StringBuilder stream = new StringBuilder();
		String commonHeaders = createStreamHeader();
		StringBuilder bodyStream = new StringBuilder();
		StringBuilder tempStream = new StringBuilder();

		bodyStream.append(Protocol.getSizeInHex(updateUrlTemplate)).append(
				updateUrlTemplate);
		bodyStream.append(Protocol.toHexAndAddZeros("" + items.size(), 2));

		for (GReaderItem item : items) {
			// tempStream is reused for every item, so it is cleared first; without this, each
			// item's length prefix would also count all earlier items.
			tempStream.setLength(0);
			tempStream.append(Protocol.toHexAndAddZeros("" + item.timestamp, 8));
			tempStream.append(Protocol.getSizeInHex(item.id)).append(item.id);
			tempStream.append(Protocol.getSizeInHex(item.origin))
					.append(item.origin);
			tempStream.append(Protocol.getSizeInHex(item.headline)).append(
					item.headline);
			tempStream.append(Protocol.getSizeInHex(item.summary)).append(
					item.summary);
			tempStream.append(Protocol.getSizeInHex(item.urlFullArticle))
					.append(item.urlFullArticle);
			tempStream.append(item.starred ? "T" : "F");
			tempStream.append(item.read ? "T" : "F");
			tempStream.append(item.liked ? "T" : "F");
			tempStream.append(item.shared ? "T" : "F");
			ArrayList<String> tags = item.tags;
			tempStream.append(Protocol
					.toHexAndAddZeros("" + tags.size(), 4));
			for (String tag : tags) {
				tempStream.append(Protocol.getSizeInHex(tag)).append(tag);
			}
			tempStream.append(Protocol.toHexAndAddZeros(item.itemPermanentKey,
					8));
			tempStream.append(Protocol.toHexAndAddZeros(item.itemVersion, 8));
			// The prefix is the UTF-8 byte length, matching the byte offsets the parsers use: 10
			// ASCII characters plus one 'é' is 11 chars but 12 bytes.
			int lengthBytesOfTempStream = tempStream.toString().getBytes(
					"UTF-8").length;
			String lengthHexBytesOfTempStream = Protocol.toHexAndAddZeros(
					lengthBytesOfTempStream, 4);
			tempStream.insert(0, lengthHexBytesOfTempStream);

			bodyStream.append(tempStream.toString());
		}
		int lengthBytesOfBody = bodyStream.toString().getBytes("UTF-8").length;
		String lengthHexOfBody = Protocol.toHexAndAddZeros(
				lengthBytesOfBody, 4);
		// The body length is inserted before the common headers, so it covers only the template,
		// count and items; the widget length computed next covers headers, body length and body.
		bodyStream.insert(0, lengthHexOfBody);
		bodyStream.insert(0, commonHeaders);
		
		int lengthBytesOfWidget = bodyStream.toString().getBytes("UTF-8").length;
		String lengthHexOfWidget = Protocol.toHexAndAddZeros(lengthBytesOfWidget, 4);
		stream.append(lengthHexOfWidget);
		stream.append(bodyStream.toString());
		
		return stream.toString();
	}

	public String getUpdateUrlTemplate() {
		return updateUrlTemplate;
	}

	public void setUpdateUrlTemplate(String updateUrlTemplate) {
		this.updateUrlTemplate = updateUrlTemplate;
	}
}
