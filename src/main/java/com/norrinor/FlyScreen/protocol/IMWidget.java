/*
 * Decodes a text record of hex-length-prefixed fields into an input-field text, a button icon URL,
 * a send URL template and a list of IMItem entries, and merges those entries with the items of the
 * previously parsed widget. parseMe reads the fields in order, moving one index forward. Each
 * item's slice goes to IMItem.parseMe along with the inherited title. When the title contains
 * "Twitter", the new items are put in front of the old widget's first 50 and the overflow is
 * sorted into reply and direct-message lists. For other titles, old items with unseen permanent
 * keys fill the list up to 50. createStream writes the same layout back out.
 */
package com.norrinor.FlyScreen.protocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

public class IMWidget extends Widget {

	String inputFieldText;
	String ButtonIconUrl;
	String sendUrlTemplate;
	int numItems;
	ArrayList<IMItem> items;

	public IMWidget() {
	}

	@Override
	public void parseMe(ByteArrayWrapper input, Widget oldWidget) {

		ArrayList<Integer> permanentKeyList = new ArrayList<Integer>();
		String temp;
		items = new ArrayList<IMItem>();
		int index = 0;

		int inputFieldTextSize, ButtonIconUrlSize, sendUrlTemplateSize;

		// skip the first four characters
		index += 4;

		// inputFieldTextSize
		temp = input.substringAndToString(index, index = index + 4);
		inputFieldTextSize = Integer.parseInt(temp, 16);

		// inputFieldText
		temp = input.substringAndToString(index, index = index
				+ inputFieldTextSize);
		inputFieldText = temp;

		// ButtonIconUrlSize
		temp = input.substringAndToString(index, index = index + 4);
		ButtonIconUrlSize = Integer.parseInt(temp, 16);

		// ButtonIconUrl
		temp = input.substringAndToString(index, index = index
				+ ButtonIconUrlSize);
		ButtonIconUrl = temp;

		// sendUrlTemplateSize
		temp = input.substringAndToString(index, index = index + 4);
		sendUrlTemplateSize = Integer.parseInt(temp, 16);

		// sendUrlTemplate
		temp = input.substringAndToString(index, index = index
				+ sendUrlTemplateSize);
		sendUrlTemplate = temp;

		// Number of items
		String numItemsStr = input.substringAndToString(index,
				index = index + 2);
		int numItems = Integer.parseInt(numItemsStr, 16);

		for (int i = 0; i < numItems; i++) {
			// Each item has its own 4-character hex size, so its slice is cut out whole and index
			// lands on the next item's size.
			temp = input.substringAndToString(index, index = index + 4);
			int itemSize = Integer.parseInt(temp, 16);

			IMItem item = new IMItem();

			item.parseMe(input.substring(index, index = index + itemSize),
					title);

			// The non-Twitter merge uses these keys to skip old items that the new record repeats.
			permanentKeyList.add(item.itemPermanentKey);
			items.add(item);
		}

		if (title.contains("Twitter")) {
			ArrayList<IMItem> oldItems = null;

			if (oldWidget != null) {
				// getLast50Items builds a new list, so the inserts and removals below don't touch
				// oldWidget's own items list.
				oldItems = ((IMWidget) oldWidget).getLast50Items();
				ArrayList<IMItem> oldReplyItems = ((IMWidget) oldWidget)
						.getReplyItems();
				ArrayList<IMItem> oldDMItems = ((IMWidget) oldWidget)
						.getDMItems();

				// New items go in front, so 10 new plus 50 old gives 60, and positions 50 to 59
				// are the overflow sorted below.
				oldItems.addAll(0, items);
				if (oldItems.size() > 50) {
					for (int i = 50; i < oldItems.size(); i++) {
						IMItem im = oldItems.get(i);
						if (im.message.startsWith("d ")) {
							oldDMItems.add(0, im);
						} else {
							// This is the same rule getReplyItems uses. For a name of nine or more
							// characters, only the part from index 8 is matched, so "abcdefghXY"
							// matches on "XY".
							int namePos = 8;

							if (im.getUsername().length() < 9) {
								namePos = 0;
							}

							if (im.message.toLowerCase().contains(
									im.username.substring(namePos)
											.toLowerCase())) {
								oldReplyItems.add(0, im);
							}
						}
					}

					// Each list is cut from the end until it holds at most 50.
					while (oldReplyItems.size() > 50) {
						oldReplyItems.remove((oldReplyItems.size()) - 1);
					}
					while (oldDMItems.size() > 50) {
						oldDMItems.remove((oldDMItems.size()) - 1);
					}

					while (oldItems.size() > 50) {
						oldItems.remove((oldItems.size()) - 1);
					}
				}

				// Replies and direct messages are appended when contains (which uses
				// IMItem.equals) doesn't find them, so the final list can grow past 50.
				for (IMItem im : oldReplyItems) {
					if (!oldItems.contains(im)) {
						oldItems.add(im);
					}
				}

				for (IMItem im : oldDMItems) {
					if (!oldItems.contains(im)) {
						oldItems.add(im);
					}
				}

				items = oldItems;
			}

		} else {
			if (oldWidget != null) {
				// Adding top of the old widget in to new widget

				int total = 50;

				ArrayList<IMItem> oldItems = null;
				oldItems = ((IMWidget) oldWidget).getAllItems();

				// The loop stops when items reaches 50 or the old list runs out, so nothing is
				// added if the new record already has 50 items.
				for (int i = 0; items.size() < total && i < oldItems.size(); i++) {
					if (!permanentKeyList.contains(oldItems.get(i).itemPermanentKey))
						items.add(oldItems.get(i));
				}
			}
		}
	}

	/**
	 * Sorts the shared list in place by IMItem's natural order and returns it rather than a copy.
	 */
	public ArrayList<IMItem> getAllItems() {
		if (items == null) {
			items = new ArrayList<IMItem>();
		}

		Collections.sort(items);

		return items;
	}

	public ArrayList<IMItem> getLast50Items() {
		ArrayList<IMItem> result = new ArrayList<IMItem>();
		int i = 0;

		if (items == null) {
			items = new ArrayList<IMItem>();
		}

		// Copies items in their current order and breaks after the 50th (i == 49); only the copy
		// is sorted.
		for (IMItem im : items) {
			result.add(im);

			if (i >= 49) {
				break;
			}

			i++;
		}

		Collections.sort(result);

		return result;
	}

	public ArrayList<IMItem> getDMItems() {
		ArrayList<IMItem> result = new ArrayList<IMItem>();

		for (IMItem im : items) {
			// A message counts as a direct message when it starts with "d ".
			if (im.message.startsWith("d ")) {
				result.add(im);
			}
		}

		Collections.sort(result);

		return result;
	}

	public ArrayList<IMItem> getReplyItems() {
		ArrayList<IMItem> result = new ArrayList<IMItem>();

		for (IMItem im : items) {
			int namePos = 8;

			if (im.getUsername().length() < 9) {
				namePos = 0;
			}

			if (im.message.toLowerCase().contains(
					im.username.substring(namePos).toLowerCase())) {
				result.add(im);
			}
		}

		Collections.sort(result);

		return result;
	}

	public String getSendUrlTemplate() {
		return sendUrlTemplate;
	}

	public void addArtificilItemToList(IMItem imitem) {
		items.add(0, imitem);
	}

	// Add a artificil item just next to real item in messages List
	public void addArtificilItemToList(IMItem parent, IMItem newIm) {
		// When parent isn't found, indexOf returns -1 and newIm goes to index 0.
		int index = items.indexOf(parent);
		items.add(index + 1, newIm);
	}

	@Override
	public String createStream() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		String header = createStreamHeader();

		sb.append(Protocol.getSizeInHex(inputFieldText)).append(inputFieldText);
		sb.append(Protocol.getSizeInHex(ButtonIconUrl)).append(ButtonIconUrl);
		sb.append(Protocol.getSizeInHex(sendUrlTemplate)).append(sendUrlTemplate);

		// The count is written in the two-character field that parseMe reads.
		sb.append(Protocol.toHexAndAddZeros(items.size() + "", 2));

		StringBuilder sbItem = new StringBuilder();
		for (IMItem item : items) {
			sbItem.setLength(0);

			// The fields are written in a fixed order that IMItem.parseMe has to read the same
			// way.
			sbItem.append(Protocol.toHexAndAddZeros(item.timestamp, 8));
			sbItem.append(Protocol.getSizeInHex(item.type)).append(item.type);
			sbItem.append(Protocol.getSizeInHex(item.from)).append(item.from);
			sbItem.append(Protocol.getSizeInHex(item.message)).append(
					item.message);
			sbItem.append(Protocol.getSizeInHex(item.url)).append(item.url);
			sbItem.append(Protocol.getSizeInHex(item.replyInputField)).append(
					item.replyInputField);
			sbItem.append(Protocol.getSizeInHex(item.replyIcon)).append(
					item.replyIcon);
			sbItem.append(Protocol.getSizeInHex(item.replyUrlTemplate))
					.append(item.replyUrlTemplate);
			sbItem.append(Protocol.toHexAndAddZeros(item.likesCount, 4));
			sbItem.append(item.userLikes ? "T" : "F");
			sbItem.append(Protocol.toHexAndAddZeros(item.itemPermanentKey, 8));
			sbItem.append(Protocol.toHexAndAddZeros(item.itemVersion, 8));
			sbItem.append(Protocol.toHexAndAddZeros(item.parentKey, 8));
			// The UTF-8 byte length of the item goes in front as four characters, filling the
			// per-item size field that parseMe reads.
			sbItem.insert(
					0,
					Protocol.toHexAndAddZeros(
							sbItem.toString().getBytes("UTF-8").length, 4));
			sb.append(sbItem.toString());
		}

		// The order matters: the body length goes first, then the header, then the total length
		// outermost, and each prefix measures everything inserted before it.
		sb.insert(
				0,
				Protocol.toHexAndAddZeros(sb.toString().getBytes("UTF-8").length,
						4));
		sb.insert(0, header);
		sb.insert(
				0,
				Protocol.toHexAndAddZeros(sb.toString().getBytes("UTF-8").length,
						4));

		return sb.toString();
	}

	public String getInputFieldText() {
		return inputFieldText;
	}

	public void setInputFieldText(String inputFieldText) {
		this.inputFieldText = inputFieldText;
	}

	public String getButtonIconUrl() {
		return ButtonIconUrl;
	}

	public void setButtonIconUrl(String buttonIconUrl) {
		ButtonIconUrl = buttonIconUrl;
	}

	public void setSendUrlTemplate(String sendUrlTemplate) {
		this.sendUrlTemplate = sendUrlTemplate;
	}
}
