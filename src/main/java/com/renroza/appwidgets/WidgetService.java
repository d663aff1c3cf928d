/*
 * Hands the widget host its row factory: each request gets a new GridProvider built on the
 * application context and the request intent, which carries the widget id.
 */
package com.renroza.appwidgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {

		intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
		        AppWidgetManager.INVALID_APPWIDGET_ID);
		
		return new GridProvider( this.getApplicationContext(), intent );
	}

}
