/*
 * Shows promos in rows built from item_promo, each with an image, a share button and a like button
 * whose tags hold the row position. Share taps go to the PromoItemClickListener; like taps send a
 * WSLike request and update the liked state and count on success. Images come from the promo or
 * from a BitmapLoader sized to the screen width, with share and like hidden until one is present;
 * a shown promo keeps its row's buttons so these callbacks reach them.
 */
package com.renroza.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renroza.interfaces.BitmapLoadListener;
import com.renroza.interfaces.PromoItemClickListener;
import com.renroza.interfaces.WSLikeSuccessListener;
import com.renroza.loyalklip.R;
import com.renroza.objects.Promo;
import com.renroza.utils.BeriaUtils;
import com.renroza.web.BitmapLoader;
import com.renroza.web.WSLike;

import java.util.ArrayList;

public class GalleryPromoAdapter extends BaseAdapter implements  BitmapLoadListener, View.OnClickListener {
	
	ArrayList<Promo> listaInt;
	Context con;
	
	PromoItemClickListener promoClickListener;
	/**
	 * One instance serves every like button; the button's tag tells it which promo was tapped.
	 */
	LikeClickListener likeListener;
	
	public GalleryPromoAdapter(Context con, ArrayList<Promo> listaInt) {
		
		this.con = con;
		this.listaInt = listaInt;
		
		likeListener = new LikeClickListener();
		
	}

	@Override
	public int getCount() {
		return listaInt != null ? listaInt.size() : 0;
	}

	@Override
	public Promo getItem(int position) {
		return listaInt != null ? listaInt.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewGroup contenedor;
		
		if( convertView == null ){					
			
			LayoutInflater inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contenedor = (ViewGroup)inflater.inflate(R.layout.item_promo, null);
			
		} else {
			
			contenedor = (ViewGroup)convertView;
			
		}
		
		// Every call rebinds the row, new or recycled, to the promo at this position.
		Promo p = listaInt.get(position);
		
		ImageButton btnShare = (ImageButton) contenedor.findViewById(R.id.promo_btn_share);
		btnShare.setTag( position );
		btnShare.setOnClickListener( this );
		
		Button btnLike = (Button) contenedor.findViewById(R.id.promo_btn_like);
		btnLike.setTag( position );
		
		// Without a user id the like button gets no listener.
		if(BeriaUtils.hayUserId(con)){
			btnLike.setOnClickListener( likeListener );
		}
				
		btnLike.setText( Integer.toString(p.getLikes()) );
		int manitaId = p.isLiked() ? R.drawable.share_like_on : R.drawable.share_like_off;
		// Arguments are left, top, right, bottom and 0 means no drawable, so the thumb sits to the
		// right of the count.
		btnLike.setCompoundDrawablesWithIntrinsicBounds( 0, 0, manitaId , 0);
		
		ImageView imgView = (ImageView) contenedor.findViewById(R.id.promo_img);
		// Cleared first so a recycled row never shows the previous promo's image while this one
		// loads.
		imgView.setImageBitmap( null );
		
		// The promo keeps the buttons of the row now showing it; BitmapLoadFinish and the like
		// callback reach the row through them.
		p.setBotonShare(btnShare);
		p.setBotonLike(btnLike);
		
		if( p.getBitmap() != null ){
			
			imgView.setImageBitmap( p.getBitmap() );
			// A promo with id "0" shows no share or like buttons.
			if( p.getId().equals("0") ){
				btnShare.setVisibility(View.INVISIBLE);
				btnLike.setVisibility(View.INVISIBLE);
			}else{
				btnShare.setVisibility(View.VISIBLE);
				btnLike.setVisibility(View.VISIBLE);
			}
			
		}else if( !p.getUrl().equals("") ){
			
			// Kept hidden until BitmapLoadFinish reports the image.
			btnShare.setVisibility(View.INVISIBLE);
			btnLike.setVisibility(View.INVISIBLE);
			
			BitmapLoader bl = new BitmapLoader( imgView, position, contenedor.findViewById(R.id.promo_loader));
			
			WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			bl.setMaxH( display.getWidth() );
			bl.setMaxW( display.getWidth() );
			
			bl.setBmpListener(this);
			
			bl.execute(p.getUrl());
		
		}
		
		return contenedor;
		
	}

	@Override
	public void BitmapLoadFinish(Bitmap bmp, int position) {
		
		// Storing the bitmap on the promo lets the next getView show it without loading again.
		Promo p = listaInt.get(position); 
		p.setBitmap(bmp);
		
		p.getBotonShare().setVisibility( View.VISIBLE );
		p.getBotonLike().setVisibility( View.VISIBLE );
		
	}

	@Override
	public void onClick(View v) {
		
		// With no listener set, share taps are ignored.
		if( promoClickListener != null ){
			int pos = (Integer) v.getTag();
			Promo promo = listaInt.get( pos );
			promoClickListener.promoClicked(promo, v);
		}
		
	}
	
	public void setPromoClickListener(PromoItemClickListener promoClickListener) {
		this.promoClickListener = promoClickListener;
	}
	
	private class LikeClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			Promo promo = listaInt.get((Integer) v.getTag() ); 

			WSLike ws = new WSLike(con);
			ws.setPromo(promo);
			ws.setLikeListener( new WSLikeSuccessListener() {
				
				@Override
				public void likeSuccess(Promo promo) {
					
					// Flipped only after the server call succeeds: a promo with 4 likes and not
					// liked becomes liked with 5.
					promo.setLiked( !promo.isLiked() );
					
					Button btnLike = (Button) promo.getBotonLike();
					int imgId = 0;
					if( promo.isLiked() ){
						imgId = R.drawable.share_like_on;
						promo.setLikes(promo.getLikes() + 1);
					}else{
						imgId = R.drawable.share_like_off;
						promo.setLikes(promo.getLikes() - 1);
					}
					
					// The button may show another promo by now; it is updated only while it shows this one.
					if( listaInt.get((Integer) btnLike.getTag()) == promo ){
						btnLike.setCompoundDrawablesWithIntrinsicBounds( 0, 0, imgId, 0);
						btnLike.setText(Integer.toString( promo.getLikes() ));
					}
					
				}
			});
			
			ws.execute();
			

		}
		
	}
}
