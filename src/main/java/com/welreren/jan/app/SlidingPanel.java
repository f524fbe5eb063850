/*
 * A LinearLayout panel that holds its sliding settings: an animation duration read from XML
 * attributes, an open flag, a fade animation loaded from resources, and a listener built with this
 * panel. A nested SavedState carries a single int through a Parcel alongside the base view state.
 */
package com.welreren.jan.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int animationDuration = 300;
	private boolean open = false;
	private Animation fadeAnimation;

	Animation.AnimationListener animationListener = new SlidingAnimationListener(this);
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		fadeAnimation = null;

		// The TypedArray must be recycled once it has been read, which happens right after the
		// duration is taken.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SlidingPanel, 0, 0);
		// If the attribute is not set, the duration falls back to 300 ms.
		animationDuration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		typedArray.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * writeToParcel must write in the same order the Parcel constructor reads: the base state
	 * first, then the int.
	 */
	static class SavedState extends View.BaseSavedState
	{
		int state;

		SavedState(Parcel in)
		{
		  super(in);
		  state = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
		  super.writeToParcel(out, flags);
		  out.writeInt(state);
		}

		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	}
}
