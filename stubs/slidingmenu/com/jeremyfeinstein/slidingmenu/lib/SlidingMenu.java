package com.jeremyfeinstein.slidingmenu.lib;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: only the members this app
 * calls, sliding for real with support-v4's DrawerLayout.
 */
public class SlidingMenu {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final DrawerLayout drawer;
	private final View behind;

	public SlidingMenu(DrawerLayout drawer, View behind) {
		this.drawer = drawer;
		this.behind = behind;
	}

	public void setBehindWidth(int width) {
		behind.getLayoutParams().width = width;
		behind.requestLayout();
	}

	/** LEFT or RIGHT: the side the menu slides in from. */
	public void setMode(int mode) {
		((DrawerLayout.LayoutParams) behind.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		behind.requestLayout();
	}

	/** DrawerLayout opens from the edge whatever the mode; the menu stays unlocked. */
	public void setTouchModeAbove(int mode) {
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public boolean isMenuShowing() {
		return drawer.isDrawerOpen(behind);
	}

	public void toggle() {
		if (isMenuShowing())
			drawer.closeDrawer(behind);
		else
			drawer.openDrawer(behind);
	}
}
