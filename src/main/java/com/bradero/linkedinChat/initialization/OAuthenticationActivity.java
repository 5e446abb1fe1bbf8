/*
 * Runs the OAuth 2 authorization-code flow. loadAuthorizationPage opens LinkedIn's page with a
 * fresh state, the WebView client hands each address to handleRedirect, and a valid code starts
 * signIn on a worker thread. signingIn guards the whole run: it blocks repeated callbacks, and
 * only while it is true does the bus event from Globals.getConnections finish the flow. Any
 * failure resets it and reloads the sign-in page with a new state.
 */
package com.bradero.linkedinChat.initialization;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.globals.Utilities;
import com.bradero.linkedinChat.helpers.BusProvider;
import com.bradero.linkedinChat.homefragments.InviteFragment;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * Sign-in with LinkedIn (OAuth 2 in a WebView), then: token saved, own profile saved as profile row
 * 1, registration with the app's server (which gives the XMPP password), user saved, connections
 * fetched, and the start-up invite screen shown in place of the sign-in page.
 */
public class OAuthenticationActivity extends SherlockFragmentActivity {

	static final String CLIENT_ID = "linkedinChatAndroid";
	static final String CLIENT_SECRET = "linkedinChatSecret";
	/** The app's callback address: caught in the WebView, never loaded. */
	static final String REDIRECT_URI = Globals.APP_SERVER_URL + "/oauth/callback";

	Context thisContext;
	WebView oauthWV;
	TextView messageTV;
	/**
	 * Random for each page load; a callback whose state differs is rejected.
	 */
	String state;
	boolean signingIn;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_layout);
		thisContext = this;
		messageTV = (TextView) findViewById(R.id.oauthMessageTV);
		oauthWV = (WebView) findViewById(R.id.oauthWV);
		oauthWV.getSettings().setJavaScriptEnabled(true);
		// onPageStarted catches loads that did not go through shouldOverrideUrlLoading, and
		// stopLoading then keeps the callback address from being fetched.
		oauthWV.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (handleRedirect(url)) {
					view.stopLoading();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		// Registered before any sign-in can post its event, and unregistered in onDestroy.
		BusProvider.getInstance().register(this);
		loadAuthorizationPage();
	}

	@Override
	protected void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	void loadAuthorizationPage() {
		// A new state for each load, so a callback from an earlier page fails the check.
		state = UUID.randomUUID().toString();
		oauthWV.loadUrl(Globals.LINKEDIN_AUTH_URL
				+ "/oauth/v2/authorization?response_type=code&client_id="
				+ encode(CLIENT_ID) + "&redirect_uri=" + encode(REDIRECT_URI)
				+ "&state=" + state);
	}

	/**
	 * Called by the WebView for every address it goes to. The app's callback is handled here and
	 * not loaded: an error stays on the sign-in page with a message, a code starts the sign-in.
	 */
	boolean handleRedirect(String url) {
		if (!url.startsWith(REDIRECT_URI)) {
			return false;
		}
		// A second callback for the same sign-in, for example from both hooks, is swallowed
		// instead of starting another.
		if (signingIn) {
			return true;
		}
		Uri uri = Uri.parse(url);
		String error = uri.getQueryParameter("error");
		String code = uri.getQueryParameter("code");
		if (error != null) {
			String description = uri.getQueryParameter("error_description");
			showFailure("Sign-in refused: " + (description != null ? description : error));
		} else if (code == null || !state.equals(uri.getQueryParameter("state"))) {
			showFailure("Sign-in failed: unexpected answer from LinkedIn");
		} else {
			signingIn = true;
			messageTV.setText("Signing in...");
			// The WebView is hidden while the worker runs; showFailure makes it visible again.
			oauthWV.setVisibility(View.GONE);
			signIn(code);
		}
		return true;
	}

	void showFailure(String message) {
		messageTV.setText(message);
		Utilities.showToast(thisContext, message);
		oauthWV.setVisibility(View.VISIBLE);
		// The page is reloaded, with a new state, so the user can try again at once.
		loadAuthorizationPage();
	}

	/** Token, profile and registration off the main thread; then the connections. */
	void signIn(final String code) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exchanges the code for a token, sending the same redirect address as the
					// authorization request.
					String token = new JSONObject(Globals.http("POST",
							Globals.LINKEDIN_AUTH_URL + "/oauth/v2/accessToken",
							"application/x-www-form-urlencoded",
							"grant_type=authorization_code&code=" + encode(code)
									+ "&redirect_uri=" + encode(REDIRECT_URI)
									+ "&client_id=" + encode(CLIENT_ID)
									+ "&client_secret=" + encode(CLIENT_SECRET)))
							.getString("access_token");
					// Saved before the profile fetch, because linkedInUrl reads the token from the
					// preferences.
					AppPreferences.saveAuthToken(thisContext, token);

					ContentValues profile = Globals.profileValues(new JSONObject(Globals.http(
							"GET", Globals.linkedInUrl(thisContext, "/v1/people/~"
									+ Globals.PROFILE_FIELDS), null, null)));
					// Updates row 1, and inserts it with _id 1 only if no row changed: the first
					// sign-in inserts, later ones overwrite.
					if (getContentResolver().update(ContentUris.withAppendedId(
							DataProvider.CONTENT_URI_PROFILE, 1), profile, null, null) == 0) {
						profile.put(DataProvider.COL_ID, 1);
						getContentResolver().insert(DataProvider.CONTENT_URI_PROFILE, profile);
					}

					JSONObject account = new JSONObject(Globals.http("POST",
							Globals.REGISTER_URL, "application/x-www-form-urlencoded",
							"oauth_token=" + encode(token)));
					// The saved user name is the user_id that getConnections writes on each
					// contact row.
					AppPreferences.saveUser(thisContext, account.getString("username"),
							account.getString("password"));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Starts the fetch on its own thread; its result comes back as a
							// String on the bus and is handled in onConnectionsFetched.
							Globals.getConnections(thisContext);
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Cleared before showFailure, so the next callback is handled instead
							// of swallowed.
							signingIn = false;
							showFailure("Sign-in failed: " + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/** The connections fetch is done (or failed): go on to the start-up invites. */
	@Subscribe
	public void onConnectionsFetched(String message) {
		// Otto delivers every String posted on the bus here, so any event that arrives while no
		// sign-in is running is ignored.
		if (!signingIn) {
			return;
		}
		signingIn = false;
		Utilities.showToast(thisContext, message);
		messageTV.setVisibility(View.GONE);
		findViewById(R.id.oauthContentFL).setVisibility(View.VISIBLE);
		InviteFragment invites = new InviteFragment();
		Bundle args = new Bundle();
		args.putBoolean("isStartUp", true);
		invites.setArguments(args);
		// The event can arrive after the activity has saved its state, where a plain commit would
		// throw.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.oauthContentFL, invites, "invite")
				.commitAllowingStateLoss();
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this exception is not expected.
			throw new RuntimeException(e);
		}
	}
}
