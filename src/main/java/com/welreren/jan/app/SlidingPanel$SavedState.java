package com.welreren.jan.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState
{
	int state;

	SlidingPanel$SavedState(Parcel in)
	{
	  super(in);
	  // Must read in the same order as writeToParcel writes: superclass state first, then the int.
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
