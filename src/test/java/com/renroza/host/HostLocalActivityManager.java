package com.renroza.host;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the tab host under Robolectric: starts each child activity of an ActivityGroup or
 * TabActivity for real, with its parent set, and hands its window to the parent, as the framework would.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {

	private Activity parent;
	private final LinkedHashMap<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private final Set<String> paused = new HashSet<>();
	private String currentId;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> old = children.get(id);
		if (currentId != null && !currentId.equals(id))
			dispatchPause(false);
		if (old != null && old.get().getIntent().filterEquals(intent)
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
			old.get().setIntent(intent);
			currentId = id;
			dispatchResume();
			return old.get().getWindow();
		}
		if (old != null)
			destroyActivity(id, true);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
		ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
		shadowOf(child.get()).setParent(parent);
		// an embedded window has its parent's window as container, and so no title (Activity.attach)
		child.get().getWindow().setContainer(parent.getWindow());
		children.put(id, child);
		currentId = id;
		child.create().start().postCreate(null).resume();
		return child.get().getWindow();
	}

	private Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		ActivityController<? extends Activity> child = children.remove(id);
		if (child == null)
			return null;
		if (finish)
			((HostTabShadows.Child) Shadow.extract(child.get())).finishHere();
		if (!paused.remove(id))
			child.pause();
		child.stop().destroy();
		if (id.equals(currentId))
			currentId = null;
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected void removeAllActivities() {
		for (String id : children.keySet().toArray(new String[0]))
			destroyActivity(id, true);
	}

	@Implementation
	protected void dispatchCreate(android.os.Bundle state) {
	}

	/** Resumes the current child, as the framework does when its parent resumes or it comes back. */
	@Implementation
	protected void dispatchResume() {
		if (currentId != null && paused.remove(currentId))
			children.get(currentId).resume();
	}

	/** Pauses the current child, as the framework does when its parent pauses or another child starts. */
	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (currentId != null && children.containsKey(currentId) && paused.add(currentId))
			children.get(currentId).pause();
	}

	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		removeAllActivities();
	}

	@Implementation
	protected android.os.Bundle saveInstanceState() {
		return null;
	}
}
