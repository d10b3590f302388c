/*
 * Stand-in for the phone's own content that FlyScreen's pages read: content providers keeping their rows in
 * memory, answering the queries the app makes on the columns and selections it uses.
 *   Sms      content://sms/inbox (address, person, date, body), sorted as asked ("date desc")
 *   Gmail    content://gmail-ls/conversations/<account> (subject, date, fromAddress, snippet), selection
 *            "label:<label>" keeps the conversations carrying that label (^u unread, ^i inbox)
 *   Calendar content://calendar/events (title, dtstart, dtend, allDay), selection "Events._id = <id>", and
 *            content://calendar/instances/when/<begin>/<end>: the events overlapping that span (event_id, begin, end)
 *   Pictures content://media/external/images/media/<n> (_data: the picture's file), the phone's picture gallery
 * Rows go in as the phone's own apps put them, through insert; Phone.provideContent() registers them.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PhoneContent extends ContentProvider {
	final String[] columns;
	final List<ContentValues> rows = new ArrayList<ContentValues>();

	PhoneContent(String... columns) {
		this.columns = columns;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("_id", (long) rows.size() + 1);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/** The rows found, on the projection asked for (all columns when none). */
	Cursor cursor(String[] projection, List<ContentValues> found) {
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
		for (ContentValues row : found) {
			Object[] values = new Object[cursor.getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = row.get(cursor.getColumnName(i));
			cursor.addRow(values);
		}
		return cursor;
	}

	/** All rows. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return cursor(projection, rows);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	public static class Sms extends PhoneContent {
		public Sms() {
			super("_id", "address", "person", "date", "body");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<ContentValues> found = new ArrayList<ContentValues>(rows);
			if (sortOrder != null) {
				final String[] order = sortOrder.split(" ");
				Comparator<ContentValues> by = Comparator.comparing(row -> row.getAsLong(order[0]));
				found.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
			}
			return cursor(projection, found);
		}
	}

	public static class Gmail extends PhoneContent {
		public Gmail() {
			super("_id", "subject", "date", "fromAddress", "snippet", "conversationLabels");
		}

		/** A conversation of the account the uri names. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values = new ContentValues(values);
			values.put("account", uri.getLastPathSegment());
			return super.insert(uri, values);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<ContentValues> found = new ArrayList<ContentValues>();
			for (ContentValues row : rows)
				if (row.getAsString("account").equals(uri.getLastPathSegment()) && (selection == null
						|| Arrays.asList(row.getAsString("conversationLabels").split(" ")).contains(selection.substring("label:".length()))))
					found.add(row);
			return cursor(projection, found);
		}
	}

	public static class Calendar extends PhoneContent {
		public Calendar() {
			super("_id", "title", "dtstart", "dtend", "allDay");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			List<String> path = uri.getPathSegments();
			List<ContentValues> found = new ArrayList<ContentValues>();
			if (path.get(0).equals("instances")) {
				long begin = Long.parseLong(path.get(2)), end = Long.parseLong(path.get(3));
				for (ContentValues event : rows)
					if (event.getAsLong("dtstart") <= end && event.getAsLong("dtend") >= begin) {
						ContentValues instance = new ContentValues();
						instance.put("event_id", event.getAsLong("_id"));
						instance.put("begin", event.getAsLong("dtstart"));
						instance.put("end", event.getAsLong("dtend"));
						found.add(instance);
					}
			} else {
				Matcher id = Pattern.compile("_id\\s*=\\s*(\\d+)").matcher(selection == null ? "" : selection);
				Long wanted = id.find() ? Long.valueOf(id.group(1)) : null;
				for (ContentValues event : rows)
					if (wanted == null || wanted.equals(event.getAsLong("_id")))
						found.add(event);
			}
			return cursor(projection, found);
		}
	}

	public static class Pictures extends PhoneContent {
		public Pictures() {
			super("_id", MediaStore.Images.Media.DATA);
		}
	}
}
