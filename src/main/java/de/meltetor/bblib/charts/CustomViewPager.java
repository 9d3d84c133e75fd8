/*
 * A pager whose swiping can be switched off by a layout attribute or a setter, and whose page
 * scrolls take a fixed 350 ms through a scroller swapped in by reflection. When a page is
 * selected, it tells that page's chart to synchronize its viewport. Touches reach the base pager
 * only while swiping is enabled.
 */
package de.meltetor.bblib.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import app.base.BleDevice;
import app.base.StyleableIds;
import app.logging.FileLogger;

public class CustomViewPager extends ViewPager {
	private PageListener pageListener;
	private SharedPreferences prefs;
	private boolean swipeable;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The swipeable attribute defaults to true; the typed array is recycled in finally even if
		// reading fails.
		TypedArray arr = context.obtainStyledAttributes(attrs, StyleableIds.customViewPager);
		try {
			swipeable = arr.getBoolean(StyleableIds.swipeable, true);			
		}
		finally {
			arr.recycle();
		}
		this.initialize(context);
	}

	private void setMyScroller() {
		try {
			Class<?> viewpager = ViewPager.class;
			// Replaces the pager's private scroller field; any failure is logged and the default
			// scroller stays in place.
			Field scroller = viewpager.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(this, new FixedSpeedScroller(getContext()));
		} catch (Exception e) {
			FileLogger.warning("CustomViewPager", "setMyScroller() - ", e);
		}
	}

    protected void initialize(Context context){
		FileLogger.debugFormat("CustomViewPager", "initialize() - ");
		this.pageListener = new PageListener();
		this.addOnPageChangeListener(this.pageListener);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		setMyScroller();
    	
    }
    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning false when swiping is off keeps the pager from taking touches and leaves them
        // to the page content.
        if (this.swipeable) {
            return super.onInterceptTouchEvent(e);
        }

        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (this.swipeable) {
            return super.onTouchEvent(e);
        }

        return false;
    }

    @SuppressWarnings("SameParameterValue")
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

	@SuppressWarnings("UnusedParameters")
	public void setBlueDevice(BleDevice device) {
	}


	private final class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int currentPage, float pageOffset, int pageOffsetPixels) {
			if (FileLogger.isVerboseEnabled()) {
				FileLogger.verbose("CustomViewPager", String.format("onPageScrolled() - position=%d, offset=%3.2f, offsetPixels=%d", currentPage, pageOffset, pageOffsetPixels));
			}
		}

		@Override
		public void onPageSelected(int newPage) {
			FileLogger.debugFormat("CustomViewPager", String.format("onPageSelected() - position=%d", newPage));
			// The adapter must be a ChartFragmentPagerAdapter, and the page's root view must
			// implement ViewportSynchronizable, or the casts throw.
			ChartFragmentPagerAdapter adapter = (ChartFragmentPagerAdapter) getAdapter();
			Fragment fragment = adapter.getItem(newPage);
			View view = fragment.getView();
			// The page view may not exist yet, in which case no synchronization happens.
			if (view == null) {
				return;
			}
			ViewportSynchronizable chart = (ViewportSynchronizable) view;

			FileLogger.debugFormat("CustomViewPager", String.format("onPageSelected() - class=%s", chart.getClass().getName()));
            float scale = prefs.getFloat("pref_key_chart_scale", 1.0f);
            float lowestX = prefs.getFloat("pref_key_chart_visiblex", 0.0f);
            FileLogger.debugFormat("CustomViewPager", String.format("onPageSelected() - restoring scale=%3.2f, lowestX=%3.2f", scale, lowestX));
         	chart.synchronizeViewport();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					FileLogger.debugFormat("CustomViewPager", "onPageScrollStateChanged() - state=DRAGGING");
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					FileLogger.debugFormat("CustomViewPager", "onPageScrollStateChanged() - state=IDLE");
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					FileLogger.debugFormat("CustomViewPager", "onPageScrollStateChanged() - state=SETTLING");
					break;
			}
		}
	}	
	
	public static class FixedSpeedScroller extends Scroller {	

		public FixedSpeedScroller(Context context) {
			// DecelerateInterpolator slows each scroll toward its end.
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, 350);
		}

	}

}
