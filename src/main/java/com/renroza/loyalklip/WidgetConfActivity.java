/*
 * Configures a home-screen widget. The user picks an entry from a list, its position is saved in
 * shared preferences under a key built from the widget id, KlipWidget is asked to refresh that
 * widget, and RESULT_OK is returned with the id. When the intent has no extras, the screen returns
 * RESULT_CANCELED at once and closes.
 */
package com.renroza.loyalklip;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class WidgetConfActivity extends Activity
{
	int mAppWidgetId;
	/**
	 * Prefix for the per-widget preference key. Example: widget 42 is stored as "appwidgetid_42".
	 */
	public static final String PREF_PREFIX_KEY = "appwidgetid_";
	ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_conf);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Without extras there is no widget id to configure, so the result is cancelled with id 0
		// and the activity finishes.
		if (extras == null)
		{
		      Intent resultValue = new Intent();
		      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		      setResult(RESULT_CANCELED, resultValue);
		      finish();
		}
		else
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
			        AppWidgetManager.INVALID_APPWIDGET_ID);
			listView = (ListView) findViewById(R.id.widgetconf_list);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					// The chosen position is stored before the widget is refreshed below.
					savePreference(position);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
					// Stores the layout for the widget's width and starts the fetch, which shows the
					// content once the data arrives.
					new KlipWidget().onAppWidgetOptionsChanged(getBaseContext(), appWidgetManager, mAppWidgetId,
							appWidgetManager.getAppWidgetOptions(mAppWidgetId));
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					// RESULT_OK with the same id tells the launcher that configuration finished
					// for this widget.
					setResult(RESULT_OK, resultValue);
					finish();
				}
			});
		}
	}
	
	public void savePreference(int value)
	{
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_name),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String pref_name= PREF_PREFIX_KEY+mAppWidgetId;
		editor.putInt(pref_name, value);
		// commit() writes synchronously, so the value is stored before savePreference returns.
		editor.commit();
	}
}
