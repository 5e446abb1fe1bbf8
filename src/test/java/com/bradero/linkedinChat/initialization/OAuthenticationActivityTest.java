/*
 * Drives OAuthenticationActivity through sign-in. Each test starts a fresh activity, reads the
 * authorization URL its WebView last loaded, and passes a redirect built from that URL to
 * handleRedirect. handleRedirect returns true only for the app's REDIRECT_URI. A successful
 * sign-in saves the user, stores profile row _id 1 and the contacts, hides the WebView, and adds
 * the start-up invite fragment tagged "invite". Sending invites starts MainActivity with
 * FromInviteActivity, and home then fills in groups and followings. A refused sign-in or a bad
 * state or code keeps the sign-in page shown, with a message and no saved user.
 */
package com.bradero.linkedinChat.initialization;

import static com.bradero.linkedinChat.StubServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradero.linkedinChat.MainActivity;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** Sign-in through the stand-in, start-up invites then home (groups and followings), and the failed sign-ins. */
@RunWith(RobolectricTestRunner.class)
public class OAuthenticationActivityTest {
	OAuthenticationActivity activity;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(OAuthenticationActivity.class).setup().get();
	}

	String authorizationPage() {
		// The last URL loaded is the authorization page. Its state query parameter has to come
		// back in any redirect that is accepted.
		return shadowOf((WebView) activity.findViewById(R.id.oauthWV)).getLastLoadedUrl();
	}

	String message() {
		return ((TextView) activity.findViewById(R.id.oauthMessageTV)).getText().toString();
	}

	ListView signInAndWaitForInvites() throws Exception {
		// handleRedirect returns true because the redirect targets the app's URI. The sign-in
		// itself continues in the background until the invite fragment is added.
		assertTrue(activity.handleRedirect(redirectOf(authorizationPage())));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentByTag("invite") != null;
			}
		});
		return (ListView) activity.findViewById(R.id.inviteesLV);
	}

	@Test
	public void newUserSignsInAndLandsOnStartUpInvites() throws Exception {
		ListView invitees = signInAndWaitForInvites();
		assertEquals("aq3zrt01", AppPreferences.getUserName(activity));
		assertNotNull(AppPreferences.getPassword(activity));
		// The signed-in user's profile is stored as row _id 1.
		Cursor me = activity.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, null, "_id = 1", null, null);
		assertTrue(me.moveToFirst());
		assertEquals(ALICE, me.getString(me.getColumnIndex("linkedin_id")));
		assertEquals("Alice", me.getString(me.getColumnIndex("first_name")));
		assertEquals(5, count(activity, "user_id = ?", "aq3zrt01"));
		assertEquals(1, count(activity, "jid = ? AND first_name = ?", "ep2yhr55", "Emma"));
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("invite").getArguments().getBoolean("isStartUp"));
		// The start-up invite list shows exactly the contacts that are not registered.
		assertEquals(count(activity, "is_registered = 0"), invitees.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.oauthWV).getVisibility());
	}

	@Test
	public void invitingTwoSendsOneMessageToBothThenGoesHome() throws Exception {
		ListView invitees = signInAndWaitForInvites();
		// The first two unregistered contacts by case-insensitive first name are the expected
		// invitees, and the assertion on "to" expects them in this order.
		Cursor rows = activity.getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS, null,
				"is_registered = 0", null, "first_name COLLATE NOCASE ASC");
		rows.moveToPosition(0);
		final String first = rows.getString(rows.getColumnIndex("linkedin_id"));
		rows.moveToPosition(1);
		final String second = rows.getString(rows.getColumnIndex("linkedin_id"));
		// The server keeps earlier invite messages, so the test counts those first and expects
		// exactly one more.
		final int before = messagesWith("Get it from the store").size();
		invitees.setItemChecked(0, true);
		invitees.setItemChecked(1, true);
		activity.findViewById(R.id.sendInviteIB).performClick();

		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("FromInviteActivity", false));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Invitation sent".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		List<JSONObject> sent = messagesWith("Get it from the store");
		assertEquals(before + 1, sent.size());
		JSONObject invite = sent.get(sent.size() - 1);
		assertEquals(ALICE, invite.getString("from"));
		// One invite message goes to both contacts: "to" is a JSON array of both LinkedIn ids.
		assertEquals("[\"" + first + "\",\"" + second + "\"]", invite.getJSONArray("to").toString());

		bindableService();
		// Home is built from the intent the invite screen started. It must update the profile row
		// to group_count '2' and followings '3', which are stored as strings.
		Robolectric.buildActivity(MainActivity.class, home).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor me = activity.getContentResolver().query(DataProvider.CONTENT_URI_PROFILE, null,
						"_id = 1 AND group_count = '2' AND followings = '3'", null, null);
				return me.getCount() == 1;
			}
		});
	}

	@Test
	public void invitesNeedACheckedRowAndSearchByNamePrefix() throws Exception {
		final ListView invitees = signInAndWaitForInvites();
		// Sending with no row checked only shows the toast and starts nothing.
		activity.findViewById(R.id.sendInviteIB).performClick();
		assertEquals("select atleast one person to invite.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		((EditText) activity.findViewById(R.id.searchET)).setText("da");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return invitees.getAdapter().getCount() == 1;
			}
		});
		Cursor shown = (Cursor) invitees.getAdapter().getItem(0);
		assertEquals("Daniel", shown.getString(shown.getColumnIndex("first_name")));

		// Sent while the next search ("ch") has its rows but the list still shows Daniel.
		((CursorAdapter) invitees.getAdapter()).getFilterQueryProvider().runQuery("ch");
		invitees.setItemChecked(0, true);
		activity.findViewById(R.id.sendInviteIB).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Invitation sent".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		List<JSONObject> sent = messagesWith("Get it from the store");
		assertEquals("[\"Dm4TsV44\"]", sent.get(sent.size() - 1).getJSONArray("to").toString());
	}

	@Test
	public void refusedSignInStaysOnTheSignInPage() throws Exception {
		String page = authorizationPage();
		// Adding deny=1 to the page URL makes the redirect a refusal. No token is saved, and the
		// WebView is shown again with a new page URL.
		assertTrue(activity.handleRedirect(redirectOf(page + "&deny=1")));
		assertTrue(message(), message().startsWith("Sign-in refused"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.oauthWV).getVisibility());
		assertNotEquals(page, authorizationPage());
		assertNull(AppPreferences.getAuthToken(activity));
		assertFalse(AppPreferences.isUserRegistered(activity));
	}

	@Test
	public void failedSignInStaysOnTheSignInPage() throws Exception {
		// A URL other than REDIRECT_URI returns false. The right URI with a state that doesn't
		// match is handled, returns true, and fails at once.
		assertFalse(activity.handleRedirect("http://localhost/elsewhere?code=x"));
		assertTrue(activity.handleRedirect(OAuthenticationActivity.REDIRECT_URI + "?code=x&state=other"));
		assertTrue(message().startsWith("Sign-in failed"));
		String state = android.net.Uri.parse(authorizationPage()).getQueryParameter("state");
		// With the correct state but an unknown code, the token request gets HTTP 400. Nobody is
		// registered and no invite fragment is added.
		activity.handleRedirect(OAuthenticationActivity.REDIRECT_URI + "?code=unknown&state=" + state);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message().startsWith("Sign-in failed: HTTP 400");
			}
		});
		assertFalse(AppPreferences.isUserRegistered(activity));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("invite"));
	}
}
