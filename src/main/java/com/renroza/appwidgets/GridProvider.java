/*
 * Serves the rows of the widget's image grid from a copy of the static list WidgetFetchService
 * fills, taken at creation and on each data-set change. The copy is shallow, so cache keys later
 * set on the shared cards still reach it. Each row shows the bitmap CacheData holds under the
 * card's cache key and carries a fill-in intent with position, image id and url; onDestroy clears
 * the cache.
 */
package com.renroza.appwidgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.renroza.cache.CacheData;
import com.renroza.loyalklip.R;
import com.renroza.objects.CustomCard;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GridProvider implements RemoteViewsService.RemoteViewsFactory {
	
	private int appWidgetId;
	private Context context = null;
	/**
	 * Stays null until the service has published a list, and getCount then reports 0 rows.
	 */
	ArrayList<CustomCard> lista;
	
	public GridProvider(Context context, Intent intent) {
	    this.context = context;
	    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	        AppWidgetManager.INVALID_APPWIDGET_ID);
	    
	    populateListItem();	    
	}
	
	@Override
	public int getCount() {
	    return lista != null ?lista.size() : 0;
	}
	

	/**
	 * A null shared list leaves the previous snapshot in place rather than emptying the grid.
	 */
	public void populateListItem() {
		
		if( WidgetFetchService.listItemList != null ){
			lista = (ArrayList<CustomCard>) WidgetFetchService.listItemList.clone();
		}
	}
	

	@Override
	public long getItemId(int position) {
	    return position;
	}

	
	@Override
	public RemoteViews getLoadingView() {
	    return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
	   RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.grid_item_custom_selection);  
	   
	   CustomCard card = lista.get(position);
	   
	   // getCacheKey holds a CacheData key, not an image. An empty key leaves the image view without
	   // a bitmap.
	   if( !card.getCacheKey().equals("") ){
		   CacheData cacheData = new CacheData(context);   
		   if( cacheData.fileExists(card.getCacheKey()) ){
		   }
		   remoteView.setImageViewBitmap(R.id.grid_item_img, cacheData.getBitmapFromMemCache(card.getCacheKey()));
	   }
	   
	   Intent i = new Intent();	   
	   i.putExtra("EXTRA_ITEM_POSITION", position);
	   i.putExtra("EXTRA_ITEM_VALUE", card.getIdimagen());
	   i.putExtra("EXTRA_ITEM_IMGURL", card.getUrl());
	   
	   // The fill-in intent is merged into the collection's pending intent template when the image
	   // is tapped.
	   remoteView.setOnClickFillInIntent(R.id.grid_item_img, i);
	   
	   return remoteView;
	}

	@Override
	public int getViewTypeCount() {
	    return 1;
	}

	@Override
	public boolean hasStableIds() {
	    return true;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		// Runs after WidgetFetchService calls notifyAppWidgetViewDataChanged, re-copying the list
		// so new rows and cache keys appear.
		populateListItem();
	}

	@Override
	public void onDestroy() {
		CacheData cacheData = new CacheData(context);
		cacheData.clear();
	}

}
