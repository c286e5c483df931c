/*
 * Routes every touch through one flag: when swiping is on, ViewPager handles touches as usual, and
 * when it is off, the pager neither intercepts nor consumes them.
 */
package com.sollaren.mcometmanager.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The phone layout's pager; paging by swipe can be stopped and allowed again.
 */
public class CustomViewPager extends ViewPager
{
	private boolean swipe = true;

	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void swipeOn()
	{
		swipe = true;
	}

	public void swipeOff()
	{
		swipe = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// With swipe off, super is never reached, so no drag starts and the page's children still
		// receive the events; setCurrentItem keeps working.
		return swipe && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return swipe && super.onTouchEvent(event);
	}
}
