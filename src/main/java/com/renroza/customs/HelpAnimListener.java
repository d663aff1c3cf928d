/*
 * Makes its view visible when an animation starts. When the animation ends, it either starts the
 * next animation on the same view with the given listener, or with a plain HelpAnimListener that
 * ends the chain. With no next animation, it leaves the view visible only if the view's tag reads
 * 3 and hides it otherwise.
 */
package com.renroza.customs;

import android.view.View;
import android.view.animation.Animation;

public class HelpAnimListener implements Animation.AnimationListener {
	private View v;
	private Animation nextAnimation;
	Animation.AnimationListener listener;
	
	public HelpAnimListener(View v)
	{
		this.v = v;
	}
	
	public HelpAnimListener(View v, Animation nextAnimation)
	{
		this.v = v;
		this.nextAnimation = nextAnimation;
	}
	
	public HelpAnimListener(View v, Animation nextAnimation, Animation.AnimationListener listener)
	{
		this.v = v;
		this.nextAnimation = nextAnimation;
		this.listener = listener;
	}
	
	@Override
	public void onAnimationEnd(Animation anim) {
		
		if(nextAnimation != null)
		{
			if(listener == null)
				nextAnimation.setAnimationListener(new HelpAnimListener(v));
			else
				nextAnimation.setAnimationListener(listener);
			v.setAnimation(nextAnimation);
			nextAnimation.start();
		}
		else
		{
			if(v.getTag() != null && v.getTag().toString().equals("3"))
				v.setVisibility(View.VISIBLE);
			else
				v.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation anim) {

	}

	@Override
	public void onAnimationStart(Animation anim) {

		v.setVisibility(View.VISIBLE);
	}

}
