package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's activity: the content and the behind view share one
 * DrawerLayout, the behind view sliding over the content from the left.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private DrawerLayout drawer;
	private FrameLayout behind;
	private SlidingMenu slidingMenu;

	private void ensureDrawer() {
		if (drawer != null)
			return;
		drawer = new DrawerLayout(this);
		behind = new FrameLayout(this);
		behind.setClickable(true);
		slidingMenu = new SlidingMenu(drawer, behind);
		super.setContentView(drawer);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		ensureDrawer();
		drawer.addView(view, 0, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(int layoutResID) {
		ensureDrawer();
		getLayoutInflater().inflate(layoutResID, behind, true);
		drawer.addView(behind, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public SlidingMenu getSlidingMenu() {
		ensureDrawer();
		return slidingMenu;
	}

	/** When enabled, the content slides aside with the menu instead of staying under it. */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		ensureDrawer();
		drawer.setDrawerListener(!slidingActionBarEnabled ? null : new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				drawer.getChildAt(0).setTranslationX(slideOffset * drawerView.getWidth());
			}
		});
	}
}
