/*
 * An ImageView that flips between an on and an off bitmap on each click, acting as its own click
 * listener. State starts on and both bitmaps start as the launcher icon, but no image is set until
 * a click, setBitmaps or setState calls updateBitmap.
 */
package com.renroza.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.renroza.loyalklip.R;

public class ImageCheckbox extends ImageView implements View.OnClickListener {

	private Bitmap on;
	private Bitmap off;
	private boolean isOn;

	public ImageCheckbox(Context context) {
		super(context);
		init(context);
	}

	public ImageCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The cast needs a bitmap drawable; other drawable types throw ClassCastException.
		BitmapDrawable bmpDraw = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.launcher_icon);
		on = bmpDraw.getBitmap();
		off = bmpDraw.getBitmap();
		this.setOnClickListener(this);
		isOn = true;
	}

	@Override
	public void onClick(View v) {
		if (isOn) {
			isOn = false;
		} else {
			isOn = true;
		}
		updateBitmap();
	}

	public void setBitmaps(Bitmap on, Bitmap off) {
		this.on = on;
		this.off = off;
		updateBitmap();
	}

	/**
	 * Both ids must name bitmap drawables for the casts to hold; the current state is redrawn with
	 * the new pair.
	 */
	public void setBitmaps(int onResource, int offResource) {
		BitmapDrawable bmpDraw = (BitmapDrawable) getContext().getResources()
				.getDrawable(onResource);
		on = bmpDraw.getBitmap();
		bmpDraw = (BitmapDrawable) getContext().getResources().getDrawable(
				offResource);
		off = bmpDraw.getBitmap();
		updateBitmap();
	}
	
	/**
	 * A null Boolean throws NullPointerException on unboxing.
	 */
	public void setState(Boolean state){
		isOn = state;
		updateBitmap();
	}

	private void updateBitmap() {
		if (isOn){
			setImageBitmap(on);
		}
		else{
			setImageBitmap(off);
		}
			
	}
	
	public boolean isOn(){
		return isOn;
	}

}
