/*
 * Drives the Contacts screen inside MainActivity. A direct call to onRefresh stands in for the
 * pull gesture and fetches the user's connections. A contact added afterwards must appear in the
 * list, and a recycled row must not keep text from another contact. Switching the action bar to
 * Registered must list only contacts whose is_registered flag is set. After every asynchronous
 * step the test waits on a condition read from the toast, the adapter, or a row count before it
 * checks anything.
 */
package com.bradero.linkedinChat.homefragments;

import static com.bradero.linkedinChat.StubServer.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradero.linkedinChat.MainActivity;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Pull to refresh fetches the connections; contacts using the app show under Registered. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

	@Test
	public void pullToRefreshFetchesContactsAndRegisteredShowsAppUsers() throws Exception {
		// BRUNO is signed in first, with no context; ALICE is then signed into the app before home
		// opens.
		signIn(null, BRUNO);
		final Application app = RuntimeEnvironment.getApplication();
		signIn(app, ALICE);
		bindableService();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ContactsFragment contacts = (ContactsFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_screen);

		// The refresh is called directly in place of a swipe gesture; success is reported by the
		// "Contacts updated" toast.
		contacts.onRefresh();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Contacts updated".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(5, count(app, "user_id = ?", "aq3zrt01"));
		assertEquals(1, count(app, "jid = ? AND is_registered = 1", "bk7wpl22"));
		// After the fetch, one contact is marked registered and another is not.
		assertEquals(1, count(app, "jid = ? AND is_registered = 0", "ep2yhr55"));

		// A contact stored after the list loaded shows up, and its row keeps no other's headline.
		ContentValues zoe = new ContentValues();
		// Zoe is stored with no jid, headline or location, so her row has nothing to fill those
		// fields with.
		zoe.put("user_id", "aq3zrt01");
		zoe.put("linkedin_id", "Zz9XwY77");
		zoe.put("first_name", "Zoe");
		app.getContentResolver().bulkInsert(DataProvider.CONTENT_URI_CONTACTS, new ContentValues[] { zoe });
		final ListView list = (ListView) home.findViewById(R.id.contactsList);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 6;
			}
		});
		// A row view is made for position 0 and then reused for position 5, the sixth row. Both
		// text fields must be cleared, not left showing the headline and location from the first
		// contact.
		View row = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(5, row, list);
		assertEquals("", ((TextView) row.findViewById(R.id.headlineTV)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.contactLocationTV)).getText().toString());

		// Navigation item 1 switches the list to Registered. The adapter can be null while the new
		// list loads, so the wait checks for null before comparing counts.
		home.getSupportActionBar().setSelectedNavigationItem(1);
		final int registered = count(app, "is_registered <> 0");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == registered;
			}
		});
		boolean brunoShown = false;
		for (int i = 0; i < registered; i++)
			brunoShown |= "Bruno".equals(((Cursor) list.getAdapter().getItem(i)).getString(4));
		assertTrue(brunoShown);
	}
}
