/*
 * Shows a full-width popup of action entries for one item of the CustomControlView. It sits under
 * the item when the item is in the upper half of the screen and over it otherwise, with the
 * matching arrow and animation. A tap dismisses the popup and runs the entry's event on the item:
 * opening it, tagging it or e-mailing it through the server, sharing to Facebook or Twitter, or
 * the Twitter and Facebook post actions. Network work goes through Call, which runs on a new
 * thread and hands the int result to done on the thread that created it.
 */
package com.norrinor.FlyScreen.quickcontact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrinor.FlyScreen.CustomControlView;
import com.norrinor.FlyScreen.CustomItemClickListener;
import com.norrinor.FlyScreen.FacebookPostActivity;
import com.norrinor.FlyScreen.FacebookSendActivity;
import com.norrinor.FlyScreen.HtmlActivity;
import com.norrinor.FlyScreen.R;
import com.norrinor.FlyScreen.TwSendPasswordDialog;
import com.norrinor.FlyScreen.TwSendPopupDialog;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.db.FlyReaderDBAdapter;
import com.norrinor.FlyScreen.db.ItemDBAdapter;
import com.norrinor.FlyScreen.protocol.GReaderItem;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.IMWidget;
import com.norrinor.FlyScreen.protocol.Item;
import com.norrinor.FlyScreen.protocol.Protocol;
import com.norrinor.FlyScreen.protocol.RSSItem;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.ArrayList;

/**
 * The popup of actions on a tapped item, above or below it: one entry per QuickContactItem, each
 * performing its event on the item.
 */
public class QuickContactWindow extends Dialog implements View.OnClickListener {
	/**
	 * The view is the context for dialogs, toasts and activities, and its current widget id and
	 * type key the counts kept in Util.
	 */
	CustomControlView ccv;
	Protocol protocol;
	Util util;
	ViewGroup mTrack;
	View mArrowUp;
	View mArrowDown;

	public QuickContactWindow(CustomControlView ccv) {
		super(ccv, R.style.QuickContact);
		this.ccv = ccv;
		protocol = Protocol.getInstance(ccv);
		util = Util.getInstance(ccv.getApplicationContext());
		setContentView(R.layout.quickcontact);
		setCanceledOnTouchOutside(true);
		mTrack = (ViewGroup) findViewById(R.id.quickcontact);
		mArrowUp = findViewById(R.id.arrow_up);
		mArrowDown = findViewById(R.id.arrow_down);
	}

	public void show(Rect anchor, ArrayList<QuickContactItem> items) {
		for (QuickContactItem item : items) {
			// Each entry is tagged with its QuickContactItem, so onClick finds the event and item
			// from the tapped view.
			TextView entry = (TextView) getLayoutInflater().inflate(R.layout.quickcontact_item, mTrack, false);
			entry.setText(item.text);
			// The icon is drawn above the entry's text.
			entry.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
			entry.setTag(item);
			entry.setOnClickListener(this);
			mTrack.addView(entry);
		}
		// below the item in the upper half of the screen, above it in the lower half
		int screenHeight = ccv.getResources().getDisplayMetrics().heightPixels;
		// On an 800-pixel screen, an item at top 300 gets the popup below it, with y at the item's
		// bottom. An item at top 600 gets it above, with y = 800 - 600 = 200 measured from the
		// bottom, so the popup's lower edge meets the item's top.
		boolean below = anchor.top < screenHeight / 2;
		WindowManager.LayoutParams l = getWindow().getAttributes();
		l.gravity = Gravity.LEFT | (below ? Gravity.TOP : Gravity.BOTTOM);
		l.y = below ? anchor.bottom : screenHeight - anchor.top;
		l.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(l);
		getWindow().setWindowAnimations(below ? R.style.QuickContactBelowAnimation : R.style.QuickContactAboveAnimation);
		mArrowUp.setVisibility(below ? View.VISIBLE : View.GONE);
		mArrowDown.setVisibility(below ? View.GONE : View.VISIBLE);
		mTrack.startAnimation(AnimationUtils.loadAnimation(ccv, R.anim.quickcontact));
		show();
	}

	public void onClick(View v) {
		dismiss();
		// The popup closes first, so any dialog or activity opened below appears without it.
		QuickContactItem entry = (QuickContactItem) v.getTag();
		Item item = entry.item;
		// This is null for other item types, and only IM events use it.
		IMItem imitem = item instanceof IMItem ? (IMItem) item : null;
		String sendUrl = protocol.getSendUrlTemplateForTweeter();
		switch (entry.event) {
		case QuickContactItem.EVENT_OPEN:
			// the dot turns read, on the screen and in the DB
			((RSSItem) item).setReadstatus(ItemDBAdapter.VALUE_RSS_READSTATUS_READ);
			entry.imageViewDot.setImageResource(R.drawable.widget_rsswvga_dot_read);
			ItemDBAdapter items = new ItemDBAdapter(ccv);
			items.openWrite();
			items.updateReadStatus((RSSItem) item);
			items.close();
			// then opens like the others
		case QuickContactItem.EVENT_IM_OPEN:
		case QuickContactItem.EVENT_GR_OPEN:
		case QuickContactItem.EVENT_FB_OPEN:
			// The headline and URL come from the item's type, as in headline and url.
			open(headline(item), url(item));
			break;
		case QuickContactItem.EVENT_TAG:
		case QuickContactItem.EVENT_IM_TAG:
		case QuickContactItem.EVENT_GR_TAG:
			// Tagging shares the send path with e-mail, and isTag true makes success count as a
			// tagged item.
			send(Protocol.getServer() + Protocol.urlTagToReadLater, url(item), true);
			break;
		case QuickContactItem.EVENT_EMAIL:
		case QuickContactItem.EVENT_GR_EMAIL:
			email(url(item));
			break;
		case QuickContactItem.EVENT_FACEBOOK:
		case QuickContactItem.EVENT_GR_FACEBOOK:
			// The request code routes the share's result back to CustomControlView.
			ccv.startActivityForResult(new Intent(ccv, FacebookSendActivity.class).putExtra("addedText", headline(item) + " " + url(item))
					.putExtra("url", protocol.getSendUrlTemplateForFacebook()), CustomControlView.REQUEST_FACEBOOK_SHARE);
			break;
		case QuickContactItem.EVENT_TWITTER:
		case QuickContactItem.EVENT_GR_TWITTER:
			// A headline "News" gives "News " followed by the item's URL.
			tweet(headline(item) + " " + url(item), sendUrl);
			break;
		case QuickContactItem.EVENT_IM_REPLY:
			// A reply starts with "@" + author and goes to the item's reply URL template instead
			// of the general send URL.
			tweet("@" + imitem.getFrom() + " ", imitem.getReplyUrlTemplate());
			break;
		case QuickContactItem.EVENT_IM_RETWEET:
			// The retweet text is "RT @" + author + ": " + the message.
			tweet("RT @" + imitem.getFrom() + ": " + imitem.getMessage(), sendUrl);
			break;
		case QuickContactItem.EVENT_IM_DM:
			// A "d " + author text is sent as a direct message on Twitter.
			tweet("d " + imitem.getFrom() + " ", sendUrl);
			break;
		case QuickContactItem.EVENT_IM_FAV:
			favourite(imitem);
			break;
		case QuickContactItem.EVENT_IM_PROFILE:
			profile(imitem.getFrom());
			break;
		case QuickContactItem.EVENT_IM_COPY:
			((ClipboardManager) ccv.getSystemService(Context.CLIPBOARD_SERVICE)).setText(imitem.getMessage());
			// The clipboard is set first, so the toast appears only after the copy.
			Toast.makeText(ccv, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
			break;
		case QuickContactItem.EVENT_FB_COMMENT:
			comment(imitem);
			break;
		case QuickContactItem.EVENT_FB_LIKE:
			like(imitem);
			break;
		}
	}

	/**
	 * RSS and Reader items give their headline, and any other item is cast to IMItem and gives its
	 * message.
	 */
	static String headline(Item item) {
		if (item instanceof RSSItem)
			return ((RSSItem) item).getHeadline();
		if (item instanceof GReaderItem)
			return ((GReaderItem) item).getHeadline();
		return ((IMItem) item).getMessage();
	}

	/**
	 * The item's URL; for a tweet the first link of its message, else the tweet's own page.
	 */
	static String url(Item item) {
		if (item instanceof RSSItem)
			return ((RSSItem) item).getUrl();
		if (item instanceof GReaderItem)
			return ((GReaderItem) item).getUrlFullArticle();
		String message = ((IMItem) item).getMessage();
		if (message.contains("http://"))
			return message.substring(message.indexOf("http://")).split("\\s")[0];
		return ((IMItem) item).getUrl();
	}

	/**
	 * Opens the page in HtmlActivity, with the article's text when the full content was fetched.
	 */
	void open(String headline, String url) {
		// The reader DB is used only to look up stored content for the URL and is closed before
		// the activity starts.
		FlyReaderDBAdapter articles = new FlyReaderDBAdapter(ccv);
		articles.open();
		Intent intent = new Intent(ccv, HtmlActivity.class);
		intent.putExtra("webviewHeadline", headline);
		intent.putExtra("webviewUrl", url);
		intent.putExtra("webviewContent", articles.getContent(url));
		articles.close();
		ccv.startActivity(intent);
		// Math.max makes a negative stored count start from 0, so -1 becomes 1 and 4 becomes 5.
		util.setOpenURLCount(ccv.currentWidgetId, Math.max(util.getOpenURLCount(ccv.currentWidgetId), 0) + 1, ccv.currentWidgetType);
		util.save();
	}

	/**
	 * Tags the URL to read later, or shares it by e-mail (the address is in urlToGo), on a thread.
	 */
	void send(final String urlToGo, final String url, final boolean isTag) {
		Toast.makeText(ccv, R.string.contacting_server, Toast.LENGTH_SHORT).show();
		new Call() {
			int call() {
				// This runs on the worker thread, and 200 counts as success.
				return protocol.sendTagToReadLaterOrShareByEmail(urlToGo, url);
			}

			void done(int result) {
				if (result != 200) {
					// The code is shown in the toast, for example "(500)".
					Toast.makeText(ccv, ccv.getString(R.string.error_ocurred) + " (" + result + ")", Toast.LENGTH_LONG).show();
					return;
				}
				if (isTag) {
					util.setTaggedItemCount(ccv.currentWidgetId, Math.max(util.getTaggedItemCount(ccv.currentWidgetId), 0) + 1, ccv.currentWidgetType);
					util.save();
				} else
					CustomItemClickListener.incrementSharedItems(ccv);
				Toast.makeText(ccv, isTag ? R.string.tagged_to_read_later : R.string.shared_by_email, Toast.LENGTH_LONG).show();
			}
		}.start();
	}

	/**
	 * Asks for the address, completing it from the contacts, and shares the URL to it.
	 */
	void email(final String url) {
		final Dialog dialog = new Dialog(ccv, R.style.MyDialogTransparent);
		dialog.setContentView(R.layout.email_popup);
		final AutoCompleteTextView address = (AutoCompleteTextView) dialog.findViewById(R.id.emailSendPopupEditText);
		final CustomItemClickListener.ContactListAdapter contacts = new CustomItemClickListener.ContactListAdapter(ccv,
				ccv.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, null, null, null));
		address.setAdapter(contacts);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// closes the contacts' cursor
				contacts.changeCursor(null);
			}
		});
		dialog.findViewById(R.id.emailSendPopupSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The typed address is trimmed, URL-encoded and appended to the share URL.
				send(Protocol.getServer() + Protocol.urlShare + Uri.encode(address.getText().toString().trim()), url, false);
			}
		});
		dialog.findViewById(R.id.emailSendPopupCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The post's screen, to comment on it: the Facebook page's index and the post's among the page's posts.
	 */
	void comment(IMItem post) {
		Widget[] widgets = ccv.getArrWidget();
		for (int w = 0; w < widgets.length; w++)
			if (widgets[w].getId() == Widget.WIDGET_ID_FACEBOOK) {
				int pos = 0;
				// The match is by identity and counts only "post" entries before it. Entries post,
				// comment, post, then this one give pos 2.
				for (IMItem i : ((IMWidget) widgets[w]).getAllItems()) {
					if (i == post)
						break;
					if ("post".equals(i.getType()))
						pos++;
				}
				// The post screen is started for each Facebook widget in the array, with that
				// widget's index.
				ccv.startActivity(new Intent(ccv, FacebookPostActivity.class).putExtra("widget_pos", w).putExtra("pos", pos));
			}
	}

	/**
	 * Likes the post, or takes the like back, through the server, as the post's screen does.
	 */
	void like(final IMItem post) {
		Toast.makeText(ccv, R.string.contacting_server, Toast.LENGTH_SHORT).show();
		new Call() {
			int call() {
				// "remove" is sent when the user already likes the post and "add" otherwise, with
				// an empty message.
				return protocol.sendPostMessage(post.getReplyUrlTemplate(), "", post.isUserLikes() ? "remove" : "add");
			}

			void done(int result) {
				Toast.makeText(ccv, result == 200 ? ccv.getString(R.string.message_sent) : ccv.getString(R.string.error_ocurred) + " (" + result + ")", Toast.LENGTH_LONG).show();
			}
		}.start();
	}

	void tweet(String text, String urlToSentTo) {
		new TwSendPopupDialog(ccv, R.style.MyDialogTransparent, text, protocol.getTweeterWidget(), urlToSentTo).show();
	}

	/**
	 * The Twitter calls need the user's Twitter password: it is asked for when none is saved.
	 */
	boolean hasTwitterPassword() {
		if (!"".equals(util.getTwitterPassword()))
			return true;
		// The action stops here, so the user repeats it after entering the password.
		new TwSendPasswordDialog(ccv, R.style.MyDialogTransparent, null, false).show();
		return false;
	}

	void favourite(final IMItem imitem) {
		if (!hasTwitterPassword())
			return;
		new Call() {
			int call() {
				// The permanent key is sent as text.
				return protocol.setFavoriteOnTwitter(ccv, util.getTwitterName(), util.getTwitterPassword(), "" + imitem.getItemPermanentKey());
			}

			void done(int result) {
				// Only 1 means the favourite was set.
				Toast.makeText(ccv, result == 1 ? R.string.favorite_done : R.string.twitter_failed, Toast.LENGTH_LONG).show();
			}
		}.start();
	}

	/**
	 * Shows whether the user follows the author, with the button to follow or unfollow.
	 */
	void profile(final String name) {
		if (!hasTwitterPassword())
			return;
		new Call() {
			int call() {
				// The boolean is mapped to 1 or 0 because Call carries an int.
				return protocol.isFollowingOnTwitter(ccv, util.getTwitterName(), util.getTwitterPassword(), name) ? 1 : 0;
			}

			void done(final int following) {
				AlertDialog.Builder ad = new AlertDialog.Builder(ccv);
				ad.setTitle("@" + name);
				// The button offers the opposite of the current state, and following == 0 makes
				// follow follow.
				ad.setPositiveButton(following == 1 ? R.string.unfollow : R.string.follow, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						follow(name, following == 0);
					}
				});
				ad.setNegativeButton(R.string.cancel, null);
				ad.show();
			}
		}.start();
	}

	void follow(final String name, final boolean follow) {
		new Call() {
			int call() {
				String twitterName = util.getTwitterName(), twitterPassword = util.getTwitterPassword();
				return follow ? protocol.followOnTwitter(ccv, twitterName, twitterPassword, name)
						: protocol.unfollowOnTwitter(ccv, twitterName, twitterPassword, name);
			}

			void done(int result) {
				// 1 done, 2 nothing to do
				int[] messages = follow ? new int[] { R.string.twitter_failed, R.string.now_following, R.string.already_following }
						: new int[] { R.string.twitter_failed, R.string.no_longer_following, R.string.were_not_following };
				// Index 0 covers failure, so a follow result of 2 shows already_following, with
				// the name filled into the text.
				Toast.makeText(ccv, ccv.getString(messages[result], name), Toast.LENGTH_LONG).show();
			}
		}.start();
	}

	/**
	 * A network call on its own thread, its result handed back to the UI thread.
	 */
	abstract static class Call extends Handler {
		abstract int call();

		abstract void done(int result);

		void start() {
			new Thread() {
				public void run() {
					// call's result travels in arg1 to this same handler.
					obtainMessage(0, call(), 0).sendToTarget();
				}
			}.start();
		}

		@Override
		public void handleMessage(Message message) {
			done(message.arg1);
		}
	}
}
