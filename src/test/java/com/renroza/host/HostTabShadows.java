package com.renroza.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

/**
 * The host's part of the tab host under Robolectric: empty shadows in place of Robolectric's recording ones,
 * so that the framework's own TabHost, TabSpec, TabActivity and ActivityGroup code runs; and an activity's
 * finish() that, as the framework's does, tells the parent of an embedded activity (Robolectric's only marks it).
 */
public class HostTabShadows {

	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@RealObject
		private Activity self;

		@Implementation
		protected void finish() {
			if (getParent() == null)
				finishHere();
			else
				getParent().finishFromChild(self);
		}

		/** Marks this activity finished, as its LocalActivityManager does when it destroys it. */
		public void finishHere() {
			super.finish();
		}
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Child {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}
}
