/*
 * Stand-in for a FlyScreen theme app, another app on the phone. Its screen answers the intent
 * com.norrinor.flyscreen.theme.THEME (the app chosen in the system's activity picker) with the "uri" of the
 * theme tapped; its provider gives that theme's row, the pictures' URIs at the columns
 * Preferences.saveNewThemeFiles reads, and the pictures themselves, drawn at the sizes the theme was made in, each
 * part in its own shade of the theme's colour.
 * Installed by the tests and the start runner with ThemeApp.install().
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import javax.imageio.ImageIO;

public class ThemeApp {
	public static final String PACKAGE = "com.norrinor.flyscreen.theme";
	public static final String ACTION = "com.norrinor.flyscreen.theme.THEME";

	/**
	 * Its themes: the name, the colour, the row's format, then the size (width x height) of each picture in the row's order,
	 * "" where the theme has none. Format "2": background HVGA, WVGA 800, WVGA 854, left icon HVGA, WVGA, right icon HVGA,
	 * WVGA, header HVGA, WVGA, body HVGA, WVGA, footer HVGA, WVGA. The first format (no format column): background,
	 * left icon, right icon, the menu's widgets, update and settings icons, the search and settings buttons and pressed.
	 */
	static final String[][] THEMES = {
			{ "Midnight", "#1a2340", "2", "320x480", "480x800", "480x854", "64x64", "96x96", "64x64", "96x96", "270x52", "406x72",
					"270x198", "406x404", "270x25", "406x49" },
			// made for a bigger screen than it says: its header is too wide for the phones it names
			{ "Billboard", "#c02020", "2", "320x480", "480x800", "480x854", "64x64", "96x96", "64x64", "96x96", "300x60", "450x80",
					"270x198", "406x404", "270x25", "406x49" },
			{ "Classic", "#208040", "", "320x480", "96x96", "96x96", "28x32", "34x35", "38x35", "35x35", "35x35", "35x35", "35x35" } };

	/** Installs the theme app: its screen for the THEME intent, and its provider. */
	public static void install() {
		ComponentName picker = new ComponentName(PACKAGE, Picker.class.getName());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, new IntentFilter(ACTION));
		Robolectric.setupContentProvider(Themes.class, PACKAGE);
	}

	/** The theme app's screen: its themes; the one tapped goes back as "uri". */
	public static class Picker extends ListActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			String[] names = new String[THEMES.length];
			for (int i = 0; i < THEMES.length; i++)
				names[i] = THEMES[i][0];
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		}

		@Override
		protected void onListItemClick(ListView l, View v, int position, long id) {
			setResult(RESULT_OK, new Intent().putExtra("uri", "content://" + PACKAGE + "/themes/" + position));
			finish();
		}
	}

	/**
	 * The colour of picture p of a theme, the theme's own going toward white so that each part stands apart from the
	 * next: the background keeps it, header and footer go a little, icons and buttons half, the body, under the list's text, most.
	 */
	static Color shade(String[] theme, int p) {
		Color c = Color.decode(theme[1]);
		float toWhite = theme[2].isEmpty() ? (p == 3 ? 0 : 0.5f) : p <= 5 ? 0 : p <= 9 ? 0.5f : p == 12 || p == 13 ? 0.9f : 0.2f;
		return new Color(c.getRed() + Math.round((255 - c.getRed()) * toWhite), c.getGreen() + Math.round((255 - c.getGreen()) * toWhite),
				c.getBlue() + Math.round((255 - c.getBlue()) * toWhite));
	}

	/** content://PACKAGE/themes/n is a theme's row; content://PACKAGE/pictures/n/column a picture, as a PNG. */
	public static class Themes extends PhoneContent {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			int n = Integer.parseInt(uri.getLastPathSegment());
			ArrayList<Object> row = new ArrayList<Object>();
			row.add(n);
			if (!THEMES[n][2].isEmpty())
				row.add(THEMES[n][2]);
			for (int p = 3; p < THEMES[n].length; p++)
				row.add(THEMES[n][p].isEmpty() ? "" : "content://" + PACKAGE + "/pictures/" + n + "/" + p);
			String[] columns = new String[row.size()];
			for (int c = 0; c < columns.length; c++)
				columns[c] = c == 0 ? "_id" : "column" + c;
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			String[] theme = THEMES[Integer.parseInt(uri.getPathSegments().get(1))];
			int p = Integer.parseInt(uri.getPathSegments().get(2));
			String[] size = theme[p].split("x");
			BufferedImage picture = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = picture.getGraphics();
			g.setColor(shade(theme, p));
			g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
			File file = new File(getContext().getCacheDir(), "theme-" + uri.getPathSegments().get(1) + "-" + uri.getLastPathSegment() + ".png");
			try {
				ImageIO.write(picture, "png", file);
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}
}
