/*
 * Shows one loyalty card held in tarjeta as a front and a back face, which MyGestureListener flips
 * through the touch events forwarded to mDetector. onCreate reads the card and an optional image
 * from the intent. onResume fills the text views, mirrors the logo for the back face and, after
 * the first layout pass, draws a Code 128 barcode of the card code on a background task. The first
 * finished barcode triggers one automatic flip. A hint hand loops through four chained animations,
 * which touches and onPause stop and restart.
 */
package com.renroza.loyalklip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.customs.MyGestureListener;
import com.renroza.objects.TarjetaNueva;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

public class TarjetaCustomDetalleActivity extends Activity {
	
	/**
	 * Set in onCreate and cleared after the first barcode task ends, so gesture.flipRight runs
	 * once per activity instance.
	 */
	boolean firstShow;
	
	private GestureDetectorCompat mDetector;
	
	TarjetaNueva tarjeta;
	ImageView imgCode;
	MyGestureListener gesture;
	View card_front, card_back, root;
	Animation moveRight, moveLeft, fadeIn, fadeOut;
	/**
	 * animate is true between initAnimations and cancelAnimations, and it guards both
	 * cancelAnimations and runAnimation.
	 */
	boolean posLeft, animate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstShow = true;
		setContentView(R.layout.activity_tarjeta_custom_detalle);		
		tarjeta = (TarjetaNueva)getIntent().getSerializableExtra("tarjeta");
		// A separate bitmap extra replaces the card's image only when present; otherwise the card
		// keeps the image it carried.
		if(getIntent().getParcelableExtra("bitmap")!=null)
			tarjeta.setImagen((Bitmap)getIntent().getParcelableExtra("bitmap"));
		root = findViewById(R.id.customtardetalle_root);
		card_front = findViewById(R.id.customtardetalle_frontview);
		card_back = findViewById(R.id.customtardetalle_backview);
		// The listener gets the root and both faces, and it receives touches only through
		// mDetector in onTouchEvent.
		gesture = new MyGestureListener(root, card_front, card_back);
		mDetector = new GestureDetectorCompat(this, gesture);
		findViewById(R.id.gallery_btn_infofront).setVisibility(View.VISIBLE);		
		findViewById(R.id.gallery_btn_infofront).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnInfo(v);
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		  
		TextView txt = ((TextView)findViewById(R.id.item_custom_txttitulo));
		txt.setText(tarjeta.getNombre());
				
		txt = ((TextView)findViewById(R.id.item_custom_txtcomp));
		txt.setText(tarjeta.getCompania());
		
		txt = ((TextView)findViewById(R.id.item_custom_txtid));
		txt.setText(tarjeta.getCode());
		
		txt = ((TextView)findViewById(R.id.item_custom_txtvigencia));
		// Null text fields are shown as empty strings, and the points are concatenated with "" to
		// turn them into text.
		txt.setText((tarjeta.getVencimiento()!=null)?tarjeta.getVencimiento():"");
		
		txt = ((TextView)findViewById(R.id.item_custom_txtinicio));
		txt.setText((tarjeta.getInicio()!=null)?tarjeta.getInicio():"");
		
		txt = ((TextView)findViewById(R.id.item_custom_txtpuntos));
		txt.setText(""+tarjeta.getPuntos());
		
		txt = ((TextView)findViewById(R.id.item_custom_txtwebusr));
		txt.setText((tarjeta.getWebusr()!=null)?tarjeta.getWebusr():"");
		
		txt = ((TextView)findViewById(R.id.item_custom_txtwebpwd));
		txt.setText((tarjeta.getWebpwd()!=null)?tarjeta.getWebpwd():"");
		
		txt = ((TextView)findViewById(R.id.item_custom_txttel));
		txt.setText((tarjeta.getTelefono()!=null)?tarjeta.getTelefono():"");
		
		ImageView logoimg = ((ImageView)findViewById(R.id.gallery_img));
		logoimg.setImageBitmap(tarjeta.getImagen());	
		
		imgCode = ((ImageView)findViewById(R.id.item_custom_imgcode));
		ViewTreeObserver observer = imgCode.getViewTreeObserver();
	    observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
	        public void onGlobalLayout() {
	            @SuppressWarnings("unused")
				int alto = imgCode.getHeight();
	            @SuppressWarnings("unused")
				int ancho = imgCode.getWidth();

	            // The listener runs on the first layout pass after each onResume only; the barcode is
	            // drawn then when none is shown.
	            imgCode.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            // An existing drawable skips regeneration on later resumes; changeTarjeta clears
	            // it to force a new barcode.
	            if(imgCode.getDrawable() == null){
	            	AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

	            		@Override
	            		protected Bitmap doInBackground(String... params) {
	            			Bitmap bitmap = null;
	            			Writer writer = new Code128Writer();
	            			int height = imgCode.getHeight();
	            			int width = imgCode.getWidth();
	            			BitMatrix bm;
	            			try {
	            				// Width and height are passed swapped: a view 600 wide and 200
	            				// high yields a matrix 200 wide and 600 tall, drawn into a 200x600
	            				// bitmap that the 90-degree rotation turns into 600x200.
	            				bm = writer.encode(params[0], BarcodeFormat.CODE_128, height, width);
	            				// Draw the barcode sideways, then rotate it to fit the view
	            				Bitmap bmpCode = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
	            				for (int i = 0; i < height; i++) {
	            					for (int j = 0; j < width; j++) {
	            						bmpCode.setPixel(i, j, bm.get(i, j) ? Color.BLACK
	            								: Color.WHITE);
	            					}
	            				}
	            				Matrix m = new Matrix();
	            				m.preRotate(90);
	            				bitmap = Bitmap.createBitmap(bmpCode, 0, 0, bmpCode.getWidth(), bmpCode.getHeight(), m, false);
	            				
	            			} catch (WriterException e) {
	            				e.printStackTrace();
	            			}
	            			return bitmap;
	            		}

	            		@Override
	            		protected void onPostExecute(Bitmap result) {
	            			super.onPostExecute(result);
	            			// If encoding failed, the old image stays, but the back face is still
	            			// hidden and the first flip still happens.
	            			if(result != null){
	            				imgCode.setImageBitmap(result);	
	            			}
	            			card_back.setVisibility(View.GONE);	
	            			if(firstShow){
	            				gesture.flipRight();
		            			firstShow = false;
	            			}
	            		}

	            		@Override
	            		protected void onPreExecute() {
	            			super.onPreExecute();
	            		}
	            	};

	            	// From Honeycomb on, plain execute() is serial, so the thread pool keeps this
	            	// task from waiting behind other AsyncTasks.
	            	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tarjeta.getCode());
	            	} else task.execute(tarjeta.getCode());
	            }			 
	            
	        }
	    });
	    
	    ImageView logoimgBack = ((ImageView)findViewById(R.id.gallery_img_back));
		Bitmap imagen = tarjeta.getImagen();
		// The hint animations start only when the card has an image; without one animate stays
		// false and cancelAnimations does nothing.
		if(imagen != null){
			Matrix flip = new Matrix();
			// Scaling x by -1 mirrors the logo horizontally for the back face.
			flip.preScale(-1, 1);
			Bitmap mirror = Bitmap.createBitmap(imagen, 0, 0, imagen.getWidth(), imagen.getHeight(), flip, false);
			// Sets the mirrored copy to DENSITY_DEFAULT (160 dpi), which governs how the ImageView
			// scales it.
			mirror.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			logoimgBack.setImageBitmap(mirror);
			initAnimations();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the hint loop and its pending start while paused; onResume restarts it through
		// initAnimations.
		cancelAnimations();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void back(View v){
		finish();
	}

	public void btnInfo(View v){
		Toast info = Toast.makeText(getApplicationContext(), tarjeta.getNotas(), Toast.LENGTH_LONG);
		info.setGravity(Gravity.CENTER, 0, 0);
		info.show();
	}
	
	public void clickEditar(View v){
		ImageView tarjslider = ((ImageView)findViewById(R.id.gallery_img));
		// Sends the bitmap currently displayed, not tarjeta's own field, to the edit screen.
		Bitmap tarjslimg = ((BitmapDrawable)tarjslider.getDrawable()).getBitmap();
		// The edit screen is started as a child of the parent activity, so this activity must be
		// hosted by a MainGroupActivity.
		MainGroupActivity mainAct = (MainGroupActivity) this.getParent();
		Intent intent = new Intent(this, AddTarCustomActivity.class);
		intent.putExtra("tarjeta", tarjeta);
		intent.putExtra("bitmap", tarjslimg);
		mainAct.startChildActivity("AddTarCustomActivity", intent);
	}	
	
	@Override 
    public boolean onTouchEvent(MotionEvent event){ 
		// A press stops the hint, and a release or cancel schedules it again after a fresh 5 s
		// delay; every event still reaches the gesture detector.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			cancelAnimations();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			initAnimations();
			break;
		}
        return mDetector.onTouchEvent(event); 
    }
	
	/**
	 * Swaps the field and clears the barcode; the views show the new card on the next onResume.
	 */
	public void changeTarjeta(TarjetaNueva newTar){
		// The text views change only on the next onResume, and imgCode is only set once onResume
		// has run.
		tarjeta = newTar;
		imgCode.setImageDrawable(null);
	}
	
	// Loops the hint hand: fade in, move right, move left, fade out, repeat
	private Runnable runAnimation = new Runnable() {

		@Override
		public void run() {
			// Rechecked when the delayed post fires, so nothing starts if cancelAnimations ran in
			// between.
			if(animate){
				final View view = findViewById(R.id.tarjetero_img_mano);
				// Each end listener starts the next step: fadeIn, moveRight, moveLeft, fadeOut and
				// back to fadeIn, so the loop runs until cancelAnimations removes the listeners.
				fadeIn.setAnimationListener(new FadeInAnimation());
				moveRight.setAnimationListener(new AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
					}					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}					
					@Override
					public void onAnimationEnd(Animation animation) {
						view.startAnimation(moveLeft);
					}
				});
				fadeOut.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						view.startAnimation(fadeIn);
					}
				});
				moveLeft.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						view.startAnimation(fadeOut);
					}
				});
				view.setVisibility(View.VISIBLE);
				view.startAnimation(fadeIn);
			}
		}
	};
	
	private class FadeInAnimation implements AnimationListener{
		/**
		 * Looked up when the listener is constructed inside runAnimation, after the layout is set.
		 */
		View view = findViewById(R.id.tarjetero_img_mano);
		public FadeInAnimation(){}
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			view.startAnimation(moveRight);
		}		
	}
	
	/**
	 * Fresh Animation objects are loaded on each call, so no listener from an earlier loop is
	 * carried over; the first fade starts 5000 ms later.
	 */
	public void initAnimations(){
		animate = true;
		View view = findViewById(R.id.tarjetero_img_mano);
		fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
		moveRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.moveright);
		moveLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.moveleft);
		fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
		view.postDelayed(runAnimation, 5000);
	}
	
	public void cancelAnimations(){
		if(animate){
			// The listeners are cleared before clearAnimation, so an ending step cannot start the
			// next one.
			fadeIn.setAnimationListener(null);
			fadeOut.setAnimationListener(null);
			moveRight.setAnimationListener(null);
			moveLeft.setAnimationListener(null);
			View view = findViewById(R.id.tarjetero_img_mano);
			view.clearAnimation();
			view.removeCallbacks(runAnimation);
			view.setVisibility(View.INVISIBLE);
			animate = false;
		}
	}
}
