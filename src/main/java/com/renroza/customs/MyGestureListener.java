package com.renroza.customs;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a card over on a horizontal fling: the face that was hidden (front or back) becomes the
 * shown one at once, and root turns in around its vertical axis from the side of the fling.
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

	View root;
	View front;
	View back;

	public MyGestureListener(View root, View front, View back) {
		super();
		this.root = root;
		this.front = front;
		this.back = back;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) <= Math.abs(velocityY))
			return false;
		if (velocityX > 0)
			flipRight();
		else
			flipLeft();
		return true;
	}

	public void flipRight() {
		flip(-90);
	}

	public void flipLeft() {
		flip(90);
	}

	private void flip(float desde) {
		boolean frontShown = front.getVisibility() == View.VISIBLE;
		front.setVisibility(frontShown ? View.GONE : View.VISIBLE);
		back.setVisibility(frontShown ? View.VISIBLE : View.GONE);
		root.setRotationY(desde);
		root.animate().rotationY(0).setDuration(300).start();
	}
}
