package com.renroza.host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

/**
 * The host's part of the tab host under Robolectric: empty shadows in place of Robolectric's recording ones,
 * so that the framework's own TabHost, TabSpec, TabActivity and ActivityGroup code runs.
 */
public class HostTabShadows {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}
}
