/*
 * Supplies a grid of custom-card images, each cell inflated from grid_item_custom_selection with
 * its image loaded in the background. A card with no cache key goes to CustomTask. CustomTask
 * reads the image from CacheData under a name-idimagen key, or downloads it at colW by colW and
 * caches it, then stores that key on the card. A card that has a key goes to Base64Task, which
 * reads the image from CacheData. setColW should be called before downloads start.
 */
package com.renroza.customs;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renroza.cache.CacheData;
import com.renroza.loyalklip.R;
import com.renroza.objects.CustomCard;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;

public class GridCustomCardAdapter extends BaseAdapter {

    Context context;
    ArrayList<CustomCard> lista;

    /**
     * Width in pixels used for both dimensions of each download; it is 0 until setColW is called.
     */
    int colW;

    /**
     * The view built for position 0, returned again on later requests for that position.
     */
    ViewGroup firstView;

    public GridCustomCardAdapter(Context context, ArrayList<CustomCard> lista) {

        this.context = context;
        this.lista = lista;
        firstView = null;
    }

    @Override
    public int getCount() {
        return lista.size();
    }

    @Override
    public CustomCard getItem(int position) {
        return lista.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup layout;
        // Repeated requests for position 0 return the same view without inflating it or starting
        // another load. Every other position is inflated anew each time, and convertView is not
        // used.
        if(position == 0 && firstView != null)
            layout = firstView;
        else
        {
            LayoutInflater lyinflate = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Passing parent with attachToRoot false gives the cell the grid's layout params
            // without adding it to the grid.
            layout = (ViewGroup) lyinflate.inflate(R.layout.grid_item_custom_selection, parent, false);

            if(position == 0)
                firstView = layout;

            ImageView imageView = (ImageView) layout.findViewById(R.id.grid_item_img);

            CustomCard card = lista.get(position);
            // getCacheKey() holds a cache key. Empty means never loaded, so the image is downloaded;
            // otherwise it is read from the cache by that key.
            if(card.getCacheKey().equals(""))
            {
                CustomTask task = new CustomTask(imageView, position);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, card.getUrl());
                else
                    task.execute(card.getUrl());
            }
            else
            {
                Base64Task task = new Base64Task(imageView);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, card.getCacheKey());
                else
                    task.execute(card.getCacheKey());
            }
        }

        return layout;
    }

    //Liberamos la lista
    public void recycleBitmaps(int i)
    {
        // Empties the shared list and drops the reference. getCount and getItem read lista, so the
        // adapter must not be asked for views after this; the argument is not read.
        lista.clear();
        lista = null;
    }

    public void setColW(int width)
    {
        colW = width;
    }

    private class Base64Task extends AsyncTask<String, Void, Bitmap>
    {
        ImageView image;
        public Base64Task(ImageView image)
        {
            this.image = image;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            CacheData cache = new CacheData(context);
            // The stored key is looked up in CacheData; a null result leaves the cell's image
            // unchanged.
            return cache.getBitmapFromMemCache(url[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if(result != null) image.setImageBitmap(result);
        }

    }

    private class CustomTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageView image;
        int position;
        public CustomTask(ImageView image, int position)
        {
            this.image = image;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            Bitmap bmp = null;

            CustomCard card = lista.get(position);
            // The key joins the name and image id with a dash; after a success, the card stores it
            // for Base64Task to use later.
            String key = card.getNombre()+"-"+card.getIdimagen();

            CacheData cache = new CacheData(context);
            // An existing cache file is read instead of downloading the image again.
            if(cache.fileExists(key))
            {
                bmp = cache.getBitmapFromMemCache(key);
            }
            else
            {
                // The download is bounded by colW in both dimensions, and only a non-null bitmap
                // is cached.
                bmp = BeriaUtils.downloadBmpFromUrl(url[0], colW, colW);
                if(bmp != null) cache.addBitmapToMemoryCache(key, bmp);
            }

            // A failed download keeps no key, so a later view tries again.
            if(bmp != null) lista.get(position).setCacheKey(key);

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if(result != null) image.setImageBitmap(result);
        }

    }
}
