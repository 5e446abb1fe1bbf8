/*
 * Helpers that talk to the stub server over HTTP and wait for the app's background threads. signIn
 * walks the OAuth redirect, token and register calls, then optionally saves the account as the app
 * does. aliceWithContacts builds on it and adds Globals.getConnections, observed through the event
 * bus. waitFor is the shared polling loop: it keeps running the main looper, so callbacks posted
 * there get delivered.
 */
package com.bradero.linkedinChat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.helpers.BusProvider;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The running replacement server (stubs/server) seen from the tests, and waits for the app's threads. */
public class StubServer {
	/**
	 * Read from a system property. Without it, every address built here starts with "null".
	 */
	public static final String URL = System.getProperty("linkedinChat.appServerUrl");
	public static final String ALICE = "Aq3ZrT01", BRUNO = "Bk7WpL22", EMMA = "Ep2YhR55";
	static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * Polls every 20 ms and runs the main looper before each check. After 15 s it fails with
	 * "timed out".
	 */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Where an address redirects to. */
	public static String redirectOf(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location of the first response can be read.
		c.setInstanceFollowRedirects(false);
		c.getResponseCode();
		return c.getHeaderField("Location");
	}

	/** Signs the member in and registers them at the server; with a context, saves them as the app does. */
	public static void signIn(Context context, String memberId) throws Exception {
		String back = "http://localhost/cb";
		// The authorization code is taken from the query of the redirect target.
		String code = Uri.parse(redirectOf(URL + "/oauth/v2/authorization?response_type=code&redirect_uri="
				+ back + "&member=" + memberId)).getQueryParameter("code");
		String token = new JSONObject(Globals.http("POST", URL + "/oauth/v2/accessToken", FORM,
				"code=" + code + "&redirect_uri=" + back)).getString("access_token");
		// Registration returns the account's username and password.
		JSONObject account = new JSONObject(Globals.http("POST", URL + "/api/register", FORM, "oauth_token=" + token));
		// With a null context, only the server side is set up.
		if (context != null) {
			AppPreferences.saveAuthToken(context, token);
			AppPreferences.saveUser(context, account.getString("username"), account.getString("password"));
		}
	}

	/** Alice signed in with her connections stored. */
	public static Application aliceWithContacts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		signIn(app, ALICE);
		// "Contacts updated" is the message getConnections posts on success.
		assertEquals("Contacts updated", fetchConnections(app));
		return app;
	}

	/**
	 * A bus subscriber that collects every String posted.
	 */
	public static class Events {
		final List<String> got = new ArrayList<String>();

		@Subscribe
		public void on(String message) {
			got.add(message);
		}
	}

	/** Globals.getConnections, and what it posted on the bus when done. */
	public static String fetchConnections(Context context) throws Exception {
		final Events events = new Events();
		// Registered before the fetch starts, so a fast post is not missed.
		BusProvider.getInstance().register(events);
		Globals.getConnections(context);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !events.got.isEmpty();
			}
		});
		BusProvider.getInstance().unregister(events);
		// Only the first posted message is returned.
		return events.got.get(0);
	}

	public static int count(Context context, String where, String... args) {
		Cursor c = context.getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Messages the server recorded with this body. */
	public static List<JSONObject> messagesWith(String body) throws Exception {
		JSONArray all = new JSONArray(Globals.http("GET", URL + "/stub/messages", null, null));
		List<JSONObject> found = new ArrayList<JSONObject>();
		// A body matches when it contains the text, so a longer body wrapping it also counts.
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("body").contains(body))
				found.add(all.getJSONObject(i));
		return found;
	}

	/** bindService gets the real (not started) ConnectionService's binder. */
	public static void bindableService() {
		Application app = RuntimeEnvironment.getApplication();
		// Only onCreate runs. Any bindService to ConnectionService then receives this instance's
		// binder.
		ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
				service.onBind(null));
	}
}
