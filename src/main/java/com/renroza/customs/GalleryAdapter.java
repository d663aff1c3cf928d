/*
 * Fills a Gallery with TarjetaNueva cards. getView inflates the custom layout for type 0 and the
 * image layout otherwise, then shows the card's image, a message when the url is empty, or starts
 * an IMGLoader that downloads or decodes the image and stores it on the card. The star button
 * toggles the favorite flag in memory, saves it on a background thread and confirms with a toast;
 * recycleBitmaps releases the images the cards hold.
 */
package com.renroza.customs;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.database.TarjetaData;
import com.renroza.interfaces.BitmapLoadListener;
import com.renroza.loyalklip.R;
import com.renroza.loyalklip.TarjeteroActivity;
import com.renroza.objects.TarjetaNueva;
import com.renroza.utils.BeriaUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GalleryAdapter extends BaseAdapter implements View.OnClickListener, BitmapLoadListener {
	
	ArrayList<TarjetaNueva> listaInt;
	Context con;
	/**
	 * When true the star buttons get no click listener, so favorites can't be toggled from this
	 * gallery.
	 */
	boolean isFav;
	
	public GalleryAdapter(){}
	
	public GalleryAdapter(ArrayList<TarjetaNueva> listaInt, Context con, boolean isFav) {
		this.listaInt = listaInt;
		this.con = con;
		this.isFav = isFav;
		
	}

	@Override
	public int getCount() {
		return listaInt != null ? listaInt.size() : 0;
	}

	@Override
	public TarjetaNueva getItem(int position) {
		return listaInt != null ? listaInt.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewGroup contenedor;
		
		// Only a newly inflated view is filled in; a recycled convertView is returned as it was
		// built.
		if( convertView == null ){					
			TarjetaNueva tarjeta = listaInt.get(position);
			int idLayout = R.layout.gallery_image_item;
			// Type 0 gets name, company and code fields; every other type gets the image layout
			// with a title.
			if(tarjeta.getTipo() == 0){ idLayout = R.layout.gallery_custom_item; }
			
			LayoutInflater inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contenedor = (ViewGroup)inflater.inflate(idLayout, null);
			
			Gallery.LayoutParams params = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			contenedor.setLayoutParams(params);
			
			ImageView imgView = (ImageView) contenedor.findViewById(R.id.gallery_img);
			ImageButton btnFavorito = (ImageButton) contenedor.findViewById(R.id.gallery_btn_star );
			
			// Card id and position joined by a bar, for example "42|3", which onClick splits back
			// apart.
			btnFavorito.setTag(""+tarjeta.getId()+"|"+position);
			if( !isFav ){
				btnFavorito.setOnClickListener(this);
			}
			
			if( tarjeta.isFavorito() ){
				btnFavorito.setImageResource(R.drawable.ic_star_full);
			}
			
			// An image already held by the card wins; otherwise an empty url gives a message row,
			// and any other url is loaded in the background.
			if( tarjeta.getImagen() != null){
				
				imgView.setImageBitmap(tarjeta.getImagen());
				// The star appears only once an image is present; for loaded images IMGLoader
				// shows it.
				btnFavorito.setVisibility(View.VISIBLE);
				
			}else if( tarjeta.getUrl().equals("") ){
				
				TextView txtView = new TextView(con);
				// The message depends on the entry's favorite flag: no favorites versus no cards
				// at all.
				String msg = tarjeta.isFavorito() ? "No has agregado ningún Favorito" : "No has agregado ninguna membresía";
				txtView.setText( msg );
				return txtView;
				
			} else {
				
				IMGLoader imgLoader;
				
				View loader = contenedor.findViewById(R.id.galley_item_loader);
				imgLoader = new IMGLoader(position, imgView, loader);
				
				
				// From Honeycomb on, the thread-pool executor lets several rows load at once
				// instead of one after another.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					imgLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tarjeta.getUrl());
				} else {
					imgLoader.execute( tarjeta.getUrl() );
				}
				
				
			
			}
			
			if (tarjeta.getTipo() == 0) {

				TextView txtNombre = (TextView) contenedor.findViewById(R.id.item_custom_txttitulo);
				txtNombre.setText( tarjeta.getNombre() );

				TextView txtComp = (TextView) contenedor.findViewById(R.id.item_custom_txtcomp);
				txtComp.setText(tarjeta.getCompania());
				
				TextView txtId = (TextView) contenedor.findViewById(R.id.item_custom_txtid);
				txtId.setText(tarjeta.getCode());
				
			}else{
				TextView txtNombre = (TextView) contenedor.findViewById(R.id.galley_item_title);
				txtNombre.setText( tarjeta.getNombre() );
			}
			
				
		} else {
			contenedor = (LinearLayout)convertView;
			
		}
		
		return contenedor;
	}
	
	
	/**
	 * Keeps the position and views of the row it was started for and fills them when the bitmap is
	 * ready.
	 */
	private class IMGLoader extends AsyncTask<String, Void, Bitmap>{
		
		int position;
		ImageView imgView;
		View loader;
		
		public IMGLoader(int position, ImageView imgView, View loader) {
			super();
			this.position = position;
			this.imgView = imgView;
			this.loader = loader;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			loader.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			
			// Urls starting with http are downloaded at screen width on both sides; anything else
			// is decoded as Base64 image data.
			String url = params[0];
			
			//Web
			if( url.startsWith("http") ){
				
				WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				
				bmp = BeriaUtils.downloadBmpFromUrl(params[0], display.getWidth(), display.getWidth());
				
				if(bmp != null){
					// The downloaded image is stored as Base64 through TarjetaData under the
					// card's id.
					String b64 = BeriaUtils.Base64encode(bmp);
					TarjetaData tData = new TarjetaData(con);
					tData.updateTarjetaImage(listaInt.get(position).getId(), b64);
				}
				
				
			}else{
				bmp = BeriaUtils.Base64decode(url);
			}
			
			
			
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			// On a null bitmap the row keeps no image and its star stays hidden; the spinner is
			// hidden either way.
			if(result != null){
				imgView.setImageBitmap(result);
				listaInt.get( position ).setImagen(result);
				View imgBtn = ((View)imgView.getParent()).findViewById( R.id.gallery_btn_star );
				imgBtn.setVisibility( View.VISIBLE );
			}
			
			
			loader.setVisibility(View.GONE);
			System.gc();
		}
	}

	@Override
	public void onClick(View v) {
		
		// The bar is wrapped in a character class because a bare | means alternation in a regex.
		String []taginfo = v.getTag().toString().split("[|]");

		final String id = taginfo[0];
		final int pos = Integer.parseInt(taginfo[1]);
		
		TarjetaNueva tar = listaInt.get(pos);
		// Toggled in memory first; the final copies let the worker thread and UI callback see the
		// new state.
		tar.setFavorito(!tar.isFavorito());
		
		final boolean fav = tar.isFavorito();
		
		// The database write runs off the UI thread and the toast is posted back to it, which
		// requires con to be a TarjeteroActivity.
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				TarjetaData tarjet = new TarjetaData( con );
				tarjet.updateFavorito(id, fav);
				
				((TarjeteroActivity)con).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String msg = fav ? "Membresía agregada a Favoritos" : "Membresía eliminada de favoritos"; 
						Toast.makeText(con, msg, Toast.LENGTH_SHORT).show();
						
					}
				});
			}
		}).start();
		
		ImageButton btn = (ImageButton) v;
		btn.setImageResource( tar.isFavorito() ? R.drawable.ic_star_full : R.drawable.ic_star_empty );
		
	}
	
	/**
	 * Frees every held bitmap and clears the reference, so getView must load images again;
	 * recycled bitmaps must not be drawn afterwards.
	 */
	public void recycleBitmaps(){
		for (TarjetaNueva tarjetaNueva : listaInt) {
			
			if(tarjetaNueva.getImagen() != null){
				tarjetaNueva.getImagen().recycle();
				tarjetaNueva.setImagen(null);
			}
			
		}
		
		System.gc();
	}

	@Override
	public void BitmapLoadFinish(Bitmap bmp, int position) {
		listaInt.get(position).setImagen(bmp);
		
		
	}
}
