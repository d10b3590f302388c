/*
 * Stand-in for the phone's tabs: Robolectric's own TabActivity, TabHost and TabSpec shadows hand out a TabHost
 * outside the window, with no tab content, where a phone shows the tabs and their content. These shadows
 * replace them and implement nothing, so the framework's own TabActivity, TabHost and TabSpec run, as on a phone.
 * Registered in src/test/resources/robolectric.properties.
 */
package phone;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class RealTabs {

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
