/*
 * Home-screen widget provider that stores a layout choice for each widget in the app's private
 * preferences and fills a grid through WidgetService. A size change picks a layout from the
 * widget's width, stores it under "appwidgetlayout_" plus the id, and asks WidgetFetchService for
 * data. onUpdate redraws and refetches only widgets that already have a stored layout. A
 * DATA_FETCHED broadcast redraws the widget named in its extras, and the refresh image sends
 * ONCLICK_REFRESH to fetch again. Redrawing and fetching both read the widget's type from
 * WidgetConfActivity.PREF_PREFIX_KEY plus the id.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.renroza.appwidgets.WidgetFetchService;
import com.renroza.appwidgets.WidgetService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class KlipWidget extends AppWidgetProvider {
	
	/**
	 * Action that onReceive answers by redrawing the widget whose id is in the extras.
	 */
	public static final String DATA_FETCHED = "com.renroza.loyalklip.DATA_FETCHED";
	public static final String EXTRA_ITEM_VALUE = "EXTRA_ITEM_VALUE";
	public static final String EXTRA_ITEM_POSITION = "EXTRA_ITEM_POSITION";
	public static final String ONCLICK_ICON = "com.renroza.loyalklip.ONCLICK_ICON";
	public static final String ONCLICK_REFRESH = "com.renroza.loyalklip.ONCLICK_REFRESH";
	/**
	 * The key is built per widget, e.g. widget 42 is stored under "appwidgetlayout_42".
	 */
	public static final String PREF_PREFIX_LAYOUTKEY = "appwidgetlayout_";
	public static final String EXTRA_ITEM_IMGURL = "EXTRA_ITEM_IMGURL";
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for (int wId : appWidgetIds) {
			// Widgets without a stored layout are skipped here; they get one when
			// onAppWidgetOptionsChanged runs.
			if (hasLayoutPreference(wId, context)) {
				showWidgetContent(wId, context);
		        
		        startFetchData(wId, context);
			}
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onReceive(Context context, Intent intent) {
		
		// The base class dispatches the standard widget actions to onUpdate and
		// onAppWidgetOptionsChanged, so the branches below only add the custom actions.
		super.onReceive(context, intent);
		if (intent.getAction().equals(DATA_FETCHED)) {
			// A missing extra yields widget id 0.
			int wId = intent.getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			
			showWidgetContent(wId, context);
		}
		else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
			intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		}
		else if (intent.getAction().equals(ONCLICK_REFRESH)) {
			int wId = intent.getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			
			startFetchData(wId, context);
		}
	}
	 
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		int layout_id;
		int maxW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		// Example: min 200 and max 300 give an average of 250, so cols is 2 and widget_klip is
		// used.
		int avgW = (maxW + minW)/2;
		
		int cols = avgW/110;
		switch(cols) {
		case 1: layout_id = R.layout.widget_klip_1;
			break;
		case 2: layout_id = R.layout.widget_klip;
			break;
		// Both 0 columns (average below 110) and 3 or more columns land here.
		default: layout_id = R.layout.widget_klip_3;
			break;
		}
		
		// Stored before fetching, so the redraw that follows DATA_FETCHED uses the new layout.
		saveLayoutPreference(appWidgetId, layout_id, context);	
		
		startFetchData(appWidgetId, context);
		
		super.onAppWidgetOptionsChanged (context, appWidgetManager, appWidgetId, newOptions);
	}
	
	private void showWidgetContent(int wId, Context context) {
			
		int layout_id = getLayoutPreference(wId, context);
			
		Intent updateIntent = new Intent(context, WidgetService.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wId);
        // Intent equality ignores extras, so the intent's own URI is set as data to make each
        // widget's adapter intent distinct.
        updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
        RemoteViews views = new RemoteViews (context.getPackageName(), layout_id);
        
		// The two-argument setRemoteAdapter needs API 14, and the three-argument form API 11.
		// Below Honeycomb no adapter is set.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			views.setRemoteAdapter(R.id.widget_grid, updateIntent);
		}
		else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			views.setRemoteAdapter(wId, R.id.widget_grid, updateIntent);
		}
	
		SharedPreferences settings;
		settings = context.getSharedPreferences (context.getString(R.string.pref_name), Context.MODE_PRIVATE);

		// Obtiene valores de la configuración del widget
        String pref_name = WidgetConfActivity.PREF_PREFIX_KEY + wId;
        int value_type = settings.getInt(pref_name, -1);
		
		// -1 means the widget has no configured type, so the layout's own title is kept.
		if (value_type != -1) {
			String[] title_arr = context.getResources().getStringArray(R.array.widget_items_short);
			// value_type is used directly as an index into the short-names array.
			views.setTextViewText(R.id.widget_text_title, title_arr[value_type]);
		}
        
		Intent startActivityIntent = new Intent (context, MyTabsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Template that each grid item's fill-in intent completes; the request codes 0 and 1 keep
        // it apart from the logo's PendingIntent.
        views.setPendingIntentTemplate(R.id.widget_grid, pendingIntent);
        
		Intent startActivityIntentIcon = new Intent (context, MyTabsActivity.class);
        PendingIntent pendingIcon = PendingIntent.getActivity (context, 1, startActivityIntentIcon, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent (R.id.widget_img_logo, pendingIcon);
        
        Intent refreshIntent = new Intent(ONCLICK_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wId);
		// Using the widget id as request code gives each widget its own refresh PendingIntent, so
		// FLAG_UPDATE_CURRENT does not overwrite another widget's id extra.
		PendingIntent refreshPending = PendingIntent.getBroadcast(context, wId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_img_refresh, refreshPending);
        
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance (context);
		appWidgetManager.updateAppWidget(wId, views);
	}
	
	private void startFetchData(int appWidgetId, Context context) {
		
		SharedPreferences settings;
		settings = context.getSharedPreferences (context.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String pref_name = WidgetConfActivity.PREF_PREFIX_KEY + appWidgetId;
		int value_type = settings.getInt(pref_name, -1);
		
		// Pedir al servicio los datos del widget
		Intent serviceIntent = new Intent (context, WidgetFetchService.class);
		serviceIntent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Sends -1 when the widget has no configured type.
		serviceIntent.putExtra ("tipo_id", value_type);
		context.startService (serviceIntent);
	}
	
	public void saveLayoutPreference(int widgetId, int layout_id, Context context) {
	    SharedPreferences settings;
        settings = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        String pref_name = PREF_PREFIX_LAYOUTKEY + widgetId;
        editor.putInt(pref_name, layout_id);
        // commit writes synchronously, so the layout is saved before startFetchData runs.
        editor.commit();
	}
 
    public int getLayoutPreference(int widgetId, Context context) {
    	SharedPreferences settings;
        settings = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        String pref_name = PREF_PREFIX_LAYOUTKEY + widgetId;
        // Falls back to widget_klip when no layout is stored.
        return settings.getInt(pref_name, R.layout.widget_klip);
    }
    
    public boolean hasLayoutPreference(int widgetId, Context context) {
    	SharedPreferences settings;
        settings = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        String pref_name = PREF_PREFIX_LAYOUTKEY + widgetId;
        // Checks for the key itself, since getLayoutPreference cannot tell a missing value from
        // its default.
        return settings.contains(pref_name);
    }
}
