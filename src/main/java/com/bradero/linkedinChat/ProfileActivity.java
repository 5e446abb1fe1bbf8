/*
 * Hosts one ProfileFragment that fills the screen. The fragment is built from the linkedInId
 * extra, with false as its second argument, and the Up arrow closes the screen.
 */
package com.bradero.linkedinChat;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bradero.linkedinChat.homefragments.ProfileFragment;

/**
 * Shows a contact's profile: ProfileFragment for the extra linkedInId.
 */
public class ProfileActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on a first start: after recreation the fragment manager restores the fragment
		// itself, and replacing again would build a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, ProfileFragment.newInstance(
							getIntent().getStringExtra("linkedInId"), false))
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up only finishes, so the user returns to whichever screen launched this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
