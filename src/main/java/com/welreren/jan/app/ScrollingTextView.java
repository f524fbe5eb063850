/*
 * A TextView that always reports itself as focused, which keeps focus-dependent behaviour such as
 * marquee scrolling running. Focus-loss and window-focus-loss events are swallowed, so the view
 * never acts as if it had lost focus.
 */
package com.welreren.jan.app;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused()
	{
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean windowFocused)
	{
		if (windowFocused)
		{
			super.onWindowFocusChanged(windowFocused);
		}
	}
}
