/*
 * Hosts the main screen: a left sliding menu holding SlidingPaneFragment behind a content area
 * that shows ContactsFragment. On a fresh start it also starts ConnectionService if Globals
 * reports it is not running. When launched with the FromInviteActivity extra it refreshes
 * followings and groups, and it always runs a version check. The action bar home button toggles
 * the sliding menu instead of navigating up.
 */
package com.bradero.linkedinChat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.globals.Utilities;
import com.bradero.linkedinChat.homefragments.ContactsFragment;
import com.bradero.linkedinChat.homefragments.SlidingPaneFragment;
import com.bradero.linkedinChat.services.ConnectionService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class MainActivity extends SlidingFragmentActivity {
	Context thisContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		thisContext = this;
		setBehindContentView(R.layout.sliding_panel_holder_layout);
		// The menu width is 268 dp converted to pixels for the current screen density.
		getSlidingMenu().setBehindWidth(
				Utilities.convertDpToPixel(268f, thisContext));
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		getSupportActionBar().setHomeButtonEnabled(true);
		setSlidingActionBarEnabled(true);
		getSupportActionBar().setIcon(R.drawable.top_blink_logo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Runs only on a fresh start. After recreation the fragment manager restores both
		// fragments itself, so replacing them again would discard their restored state. This check
		// also keeps the service start and the refresh calls from repeating on every rotation.
		if (savedInstanceState == null) {

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sliding_panel_holder_layout, new SlidingPaneFragment())
					.commit();

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_screen, new ContactsFragment())
					.commit();
			setTitle("Contacts");
			if (!Globals.isMyServiceRunning(thisContext)) {
				Intent service = new Intent(MainActivity.this,
						ConnectionService.class);
				startService(service);
			}
			if (getIntent().getBooleanExtra("FromInviteActivity", false)) {
				Globals.getFollowings(thisContext);
				Globals.getGroups(thisContext);
			}
			Utilities.versionCheck(thisContext);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {

		// This is the action-bar icon enabled in onCreate; it opens or closes the sliding menu.
		case android.R.id.home:
			getSlidingMenu().toggle();
			success = true;
			break;

		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}
}
