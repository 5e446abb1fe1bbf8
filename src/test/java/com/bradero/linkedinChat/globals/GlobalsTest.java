/*
 * Covers two behaviours of Globals and Utilities: the version check that runs when home starts,
 * and the connections fetch. The version tests switch what the server at URL reports by POSTing to
 * /stub/version, and always switch it back, so later tests see code 1 again. The fetch test runs
 * fetchConnections twice. The first run succeeds and keeps a contact's registered flag. The second
 * runs with an expired token, fails, and must leave the stored contacts as they were.
 */
package com.bradero.linkedinChat.globals;

import static com.bradero.linkedinChat.StubServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bradero.linkedinChat.MainActivity;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Version check at home start; the connection fetch's rules. */
@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

	@Test
	public void newerVersionOnServerOffersTheStorePage() throws Exception {
		// From here on the server reports version code 2. The finally block restores code 1 even
		// if an assertion fails.
		Globals.http("POST", URL + "/stub/version?code=2", null, null);
		try {
			AppPreferences.saveUser(RuntimeEnvironment.getApplication(), "aq3zrt01", "x");
			// Home starts with a saved user and a service it can bind. The version dialog appears
			// from a background request, so the test waits for it.
			bindableService();
			MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Draining the main looper runs the work queued by the positive-button click, so the
			// store intent has been recorded before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent store = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// The store page is opened with ACTION_VIEW on the app's market URL.
			assertEquals("market://details?id=com.bradero.linkedinChat", store.getDataString());
		} finally {
			Globals.http("POST", URL + "/stub/version?code=1", null, null);
		}
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Utilities.versionCheck(activity);
		// The check runs off the main thread. The sleep gives it time to answer before the looper
		// is drained and the test confirms that no dialog was made.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refetchKeepsRegisteredContactsAndReportsFailure() throws Exception {
		Application app = aliceWithContacts();
		ContentValues registered = new ContentValues();
		registered.put(DataProvider.COL_IS_REGISTERED, 1);
		registered.put(DataProvider.COL_HEADLINE, "old");
		// One contact is marked registered and given a stale headline. The fetch must keep the
		// flag but replace the headline with the server's value.
		app.getContentResolver().update(DataProvider.CONTENT_URI_CONTACTS, registered, "jid = ?",
				new String[] { "cx9mnq33" });

		// A successful fetch reports "Contacts updated", leaves five rows for the user, and
		// changes the headline to "UX Designer" while is_registered stays 1.
		assertEquals("Contacts updated", fetchConnections(app));
		assertEquals(5, count(app, "user_id = ?", "aq3zrt01"));
		assertEquals(1, count(app, "jid = ? AND is_registered = 1 AND headline = ?", "cx9mnq33", "UX Designer"));

		// With an expired token the server answers 401, the message starts with "Could not update
		// contacts: HTTP 401", and the row count stays at 5.
		AppPreferences.saveAuthToken(app, "expired");
		assertTrue(fetchConnections(app).startsWith("Could not update contacts: HTTP 401"));
		assertEquals(5, count(app, "user_id = ?", "aq3zrt01"));
	}
}
