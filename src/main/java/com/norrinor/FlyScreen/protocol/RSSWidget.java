/*
 * Decodes a list of RSS entries from a hex-framed stream, merges in entries from the previously
 * held widget, and re-encodes the list in the same framing. parseMe slices each entry out for
 * RSSItem.parseMe and records its permanent key, so an older entry whose key reappears is replaced
 * by the new one.
 */
package com.norrinor.FlyScreen.protocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class RSSWidget extends Widget {

	ArrayList<RSSItem> items;
	int number;

	@Override
	public void parseMe (ByteArrayWrapper alteredData, Widget oldWidget) {

		ArrayList<Integer> itemPermanentKeyList = new ArrayList<Integer>();

		items = new ArrayList<RSSItem>();
		int begin =0;
		int size=0;
		int i;

		//size
		begin +=4;

		//number
		number = Integer.parseInt(alteredData.substringAndToString(begin, begin+2),16);
		begin += 2;

		for (i=0; i<number ; i++) {
			size = Integer.parseInt(alteredData.substringAndToString(begin, begin+4),16);
			begin +=4;
			RSSItem item = new RSSItem();
			item.parseMe(alteredData.substring(begin, begin+size));
			begin += size;
			items.add(item);
			itemPermanentKeyList.add(item.getItemPermanentKey());
		}

		//we try to merge the old items with the newly downloaded
		int maxNumberOfItems = 100; //maximum number of items kept
		if (oldWidget != null) {	
			ArrayList<RSSItem> oldItems = ((RSSWidget)oldWidget).getItems();
			// New items come first, and old items are examined in order for at most 100 minus
			// number slots. A skipped duplicate still uses a slot, so the list never exceeds 100
			// when number is at most 100. Example: 30 new and 90 old items examines old indices 0
			// to 69.
			for (i=0; i< maxNumberOfItems - number; i++) {
				if (i< oldItems.size()) {
					if (!itemPermanentKeyList.contains(oldItems.get(i).getItemPermanentKey()) ) {
						//add old item
						items.add(oldItems.get(i));
					}
				} else {
					break;
				}
			}
		} 


	}

	/**
	 * @arg none
	 * @brief it returns the items arraylist
	 * @return ArrayList<RSSItem>
	 * */ 
	public ArrayList<RSSItem> getItems() {
		return items;
	}

	@Override
	public String createStream() throws UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder();
		StringBuilder sbItem = new StringBuilder();
		String header = this.createStreamHeader();

		//number
		sb.append(Protocol.toHexAndAddZeros(items.size(), 2));

		//items
		for (RSSItem item : items) {
			sbItem.setLength(0);
			//headline
			sbItem.append(Protocol.getSizeInHex(item.headline)).append(item.headline);
			//summary
			sbItem.append(Protocol.getSizeInHex(item.summary)).append(item.summary);
			//url
			sbItem.append(Protocol.getSizeInHex(item.url)).append(item.url);
			//item permanent key
			sbItem.append(Protocol.toHexAndAddZeros(item.itemPermanentKey, 8));
			//item version
			sbItem.append(Protocol.toHexAndAddZeros(item.itemVersion, 8));
			//size
			sbItem.insert(0,Protocol.toHexAndAddZeros(sbItem.toString().getBytes("UTF-8").length,4));

			sb.append(sbItem.toString());	
		}

		//size
		sb.insert(0,Protocol.toHexAndAddZeros(sb.toString().getBytes("UTF-8").length,4));		

		//widget header
		sb.insert(0, header);

		//size
		sb.insert(0,Protocol.toHexAndAddZeros(sb.toString().getBytes("UTF-8").length,4));		


		// Sizes are inserted at the front, innermost first, so each one counts only what follows
		// it. The result is total size, header, body size, count, then sized items. Example: no
		// items and a 10-byte header give "0002" plus "00", then a total of 16.
		return sb.toString();
	}
}
