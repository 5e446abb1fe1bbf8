/*
 * Holds the server addresses and the static helpers that talk to LinkedIn and to the app's own
 * server. Every network helper starts its own thread and makes blocking calls through http.
 * Results are written through the content resolver, and the outcome text comes back through a
 * main-looper Handler: as a bus event for getConnections, or as a toast for sendMailbox. Every
 * LinkedIn call needs the token saved in AppPreferences, because linkedInUrl adds it to each
 * address.
 */
package com.bradero.linkedinChat.globals;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.database.MessageDataBaseHelper;
import com.bradero.linkedinChat.helpers.BusProvider;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Settings, shared state and the calls to LinkedIn and to the app's own server. Network calls run
 * on their own thread; results reach the screens on the main thread.
 */
public class Globals {

	/** XMPP host and domain. */
	public static final String SERVER_HOST = System.getProperty(
			"linkedinChat.serverHost", "203.0.113.10");
	/**
	 * Each address is read from system properties once, when the class loads; a property set later
	 * has no effect.
	 */
	public static final String APP_SERVER_URL = System.getProperty(
			"linkedinChat.appServerUrl", "http://203.0.113.10");
	public static final String LINKEDIN_API_URL = System.getProperty(
			"linkedinChat.linkedInApiUrl", "https://api.linkedin.com");
	public static final String LINKEDIN_AUTH_URL = System.getProperty(
			"linkedinChat.linkedInAuthUrl", "https://www.linkedin.com");

	/** Followed by the URL-encoded comma-separated LinkedIn ids; answers [{"id": xmpp user}]. */
	public static final String CHECK_IF_REGISTERED_URL = APP_SERVER_URL
			+ "/api/registered?ids=";
	/** POST oauth_token: registers the signed-in member, answers {"username", "password"}. */
	public static final String REGISTER_URL = APP_SERVER_URL + "/api/register";
	/** Answers {"versionCode", "versionName"} of the latest published app. */
	public static final String LATEST_VERSION_URL = APP_SERVER_URL + "/api/version";

	/** jid of the chat on screen, "" when none. */
	public static String currentChatWindowBuddyUserName = "";

	/**
	 * Field selector appended to a people path. profileValues reads exactly these fields under
	 * their camelCase JSON names, for example first-name as firstName.
	 */
	public static final String PROFILE_FIELDS = ":(id,first-name,last-name,headline,location:(name),industry,public-profile-url,picture-url)";

	/**
	 * Scans every running service of the device for ConnectionService by class name. It returns
	 * true if any instance is running, whether or not this process started it.
	 */
	public static boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (ConnectionService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The XMPP user name of a LinkedIn member: the id in lower case, as the app's server gives it
	 * at registration.
	 */
	public static String jidFor(String linkedInId) {
		return linkedInId.toLowerCase(Locale.US);
	}

	/** A LinkedIn REST address for the signed-in user, path starting at /v1. */
	public static String linkedInUrl(Context context, String path)
			throws IOException {
		// The token is URL-encoded because it goes into the query string. path must not carry a
		// query of its own, since "?" is appended right after it.
		return LINKEDIN_API_URL + path + "?oauth2_access_token="
				+ URLEncoder.encode(AppPreferences.getAuthToken(context), "UTF-8")
				+ "&format=json";
	}

	/**
	 * Fetches the signed-in user's connections, marks those the app's server knows as registered
	 * and upserts them. Posts "Contacts updated" or what failed on the bus.
	 */
	public static void getConnections(final Context context) {
		// The whole fetch, the registration check and the insert run on this worker thread; the
		// result is reported only through the bus event at the end.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message;
				try {
					JSONObject result = new JSONObject(http("GET", linkedInUrl(
							context, "/v1/people/~/connections" + PROFILE_FIELDS),
							null, null));
					// A missing values array is treated as empty, so the empty batch and the
					// success message still follow.
					JSONArray people = result.optJSONArray("values");
					if (people == null) {
						people = new JSONArray();
					}
					String userName = AppPreferences.getUserName(context);
					List<ContentValues> rows = new ArrayList<ContentValues>();
					String ids = "";
					for (int i = 0; i < people.length(); i++) {
						JSONObject person = people.getJSONObject(i);
						ContentValues cv = profileValues(person);
						cv.put(DataProvider.COL_USER_ID, userName);
						// The jid comes from jidFor, so it is lower-cased the same way as the ids
						// of the registration check below.
						cv.put(DataProvider.COL_JID, jidFor(person.getString("id")));
						rows.add(cv);
						// For people with ids a1 and B2 this builds "a1,B2". The list is encoded
						// once as a whole, so its commas go out as %2C.
						ids += (ids.length() == 0 ? "" : ",") + person.getString("id");
					}
					// Only contacts known to be registered get the flag, so a refetch never
					// clears it; a failed check leaves every flag as it was.
					try {
						Set<String> registered = new HashSet<String>();
						JSONArray reply = new JSONArray(http("GET",
								CHECK_IF_REGISTERED_URL + URLEncoder.encode(ids, "UTF-8"),
								null, null));
						for (int i = 0; i < reply.length(); i++) {
							// Lower-cased to match COL_JID: "B2" from the server then matches the
							// jid "b2".
							registered.add(reply.getJSONObject(i).getString("id")
									.toLowerCase(Locale.US));
						}
						for (ContentValues cv : rows) {
							if (registered.contains(cv.getAsString(DataProvider.COL_JID))) {
								cv.put(DataProvider.COL_IS_REGISTERED, 1);
							}
						}
					} catch (Exception e) {
						// Only logged, so the contacts are still written, with no registration
						// flag set.
						e.printStackTrace();
					}
					// One batch after the check, so every row already carries its flag when it is
					// written.
					context.getContentResolver().bulkInsert(
							DataProvider.CONTENT_URI_CONTACTS,
							rows.toArray(new ContentValues[rows.size()]));
					message = "Contacts updated";
				} catch (Exception e) {
					e.printStackTrace();
					// The exception text is appended to the message, so a failed HTTP call shows
					// its status and body, as http builds them.
					message = "Could not update contacts: " + e.getMessage();
				}
				final String event = message;
				// Posted through the main looper because the Otto bus expects posts on the main
				// thread and this is a worker thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						BusProvider.getInstance().post(event);
					}
				});
			}
		}).start();
	}

	/** Profile or contact columns from a LinkedIn person. */
	public static ContentValues profileValues(JSONObject person) {
		// optString gives "" for a missing field, so every text column is always set. Location is
		// read from a nested object, and only the picture column is stored as null when its field
		// is absent.
		ContentValues cv = new ContentValues();
		cv.put(DataProvider.COL_LINKEDIN_ID, person.optString("id"));
		cv.put(DataProvider.COL_FIRST_NAME, person.optString("firstName"));
		cv.put(DataProvider.COL_LAST_NAME, person.optString("lastName"));
		cv.put(DataProvider.COL_HEADLINE, person.optString("headline"));
		JSONObject location = person.optJSONObject("location");
		cv.put(DataProvider.COL_LOCATION,
				location == null ? "" : location.optString("name"));
		cv.put(DataProvider.COL_INDUSTRY, person.optString("industry"));
		cv.put(DataProvider.COL_URL, person.optString("publicProfileUrl"));
		cv.put(DataProvider.COL_PIC_URL,
				person.has("pictureUrl") ? person.optString("pictureUrl") : null);
		return cv;
	}

	/**
	 * Starts a background count of group memberships into COL_GROUP_COUNT and returns at once.
	 */
	public static void getGroups(Context context) {
		saveCount(context, "/v1/people/~/group-memberships",
				DataProvider.COL_GROUP_COUNT);
	}

	/**
	 * Same as getGroups, for followed companies, stored in COL_FOLLOWINGS.
	 */
	public static void getFollowings(Context context) {
		saveCount(context, "/v1/people/~/following/companies",
				DataProvider.COL_FOLLOWINGS);
	}

	/** Stores the _total of a LinkedIn list into the profile row _id 1. */
	private static void saveCount(final Context context, final String path,
			final String column) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = new JSONObject(http("GET",
							linkedInUrl(context, path), null, null));
					ContentValues values = new ContentValues();
					// Stored as text. A missing _total gives "0" through optInt.
					values.put(column, Integer.toString(result.optInt("_total")));
					// Update only: if profile row 1 does not exist yet, nothing is written. The
					// sign-in screen inserts that row.
					context.getContentResolver().update(
							ContentUris.withAppendedId(DataProvider.CONTENT_URI_PROFILE, 1),
							values, null, null);
				} catch (Exception e) {
					// Failures are only logged; no event or toast is raised.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends body as a LinkedIn message to one member and, once sent, stores it in the conversation
	 * with that contact, marked sent.
	 */
	public static void sendAndSaveLinkedInMessage(final Context context,
			final String linkedInId, String subject, final String body) {
		// onSent runs on sendMailbox's worker thread after the POST returned 2xx, so the database
		// writes stay off the main thread.
		sendMailbox(context, recipient(linkedInId), subject, body, new Runnable() {
			@Override
			public void run() {
				// The message is stored under the signed-in user and the contact's jid as found by
				// contactJid.
				String id = MessageDataBaseHelper.insert(context,
						AppPreferences.getUserName(context), contactJid(context, linkedInId),
						body);
				// insert returns the row id as text, so it is parsed to a long for the status
				// update.
				MessageDataBaseHelper.updateDeliveryStatus(context, Long.parseLong(id), 2);
			}
		}, "Message sent on LinkedIn", "Message not sent");
	}

	/** Asks, then sends the invitation to one contact. */
	public static void actionInvite(final Context context, final String linkedInId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Send LinkedIn Message?");
		builder.setMessage("Invitation will be send as a LinkedIn message to the user. Do you want to send the invitation message?");
		// Only YES sends; NO just closes the dialog.
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendInvite(context, linkedInId);
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	public static void sendInvite(Context context, String linkedInId) {
		// The single-recipient case of the invite path, with the recipient element built by
		// recipient.
		sendMultipleLinkedinInvites(recipient(linkedInId), context);
	}

	/** One invitation message to all the recipient elements given. */
	public static void sendMultipleLinkedinInvites(String recipients, Context context) {
		String appName = context.getString(R.string.app_name);
		// onSent is null, so invitations are sent but never stored as messages.
		sendMailbox(context, recipients, "Join me on " + appName,
				"I chat with my LinkedIn connections on " + appName
						+ " for Android. Get it from the store: market://details?id="
						+ context.getPackageName(), null, "Invitation sent",
				"Invitation not sent");
	}

	public static String recipient(String linkedInId) {
		// For the id ab12 this gives <recipient><person path="/people/ab12"/></recipient>.
		return "<recipient><person path=\"/people/" + linkedInId + "\"/></recipient>";
	}

	private static String contactJid(Context context, String linkedInId) {
		// Looks for the jid stored for this contact under the signed-in user, matching the
		// LinkedIn id case-insensitively.
		Cursor c = context.getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS,
				new String[] { DataProvider.COL_JID },
				"linkedin_id = ? COLLATE NOCASE AND user_id = ?",
				new String[] { linkedInId, AppPreferences.getUserName(context) }, null);
		String jid = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		// No row, or an empty jid, falls back to the jid derived by jidFor.
		return TextUtils.isEmpty(jid) ? jidFor(linkedInId) : jid;
	}

	/**
	 * POSTs a mailbox item; on success runs onSent on the worker thread, then toasts the outcome.
	 */
	private static void sendMailbox(final Context context, final String recipients,
			final String subject, final String body, final Runnable onSent,
			final String sentText, final String failedText) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = sentText;
				try {
					// Subject and body are escaped here; recipients is already XML and is inserted
					// unchanged.
					String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mailbox-item><recipients>"
							+ recipients + "</recipients><subject>" + escapeXml(subject)
							+ "</subject><body>" + escapeXml(body) + "</body></mailbox-item>";
					http("POST", linkedInUrl(context, "/v1/people/~/mailbox"), "text/xml",
							xml);
					// onSent runs only when http returned, which means the POST got a 2xx answer.
					if (onSent != null) {
						onSent.run();
					}
				} catch (Exception e) {
					e.printStackTrace();
					text = failedText + ": " + e.getMessage();
				}
				final String toast = text;
				// Toasts must be shown from a looper thread, so the outcome is handed to the main
				// looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Utilities.showToast(context, toast);
					}
				});
			}
		}).start();
	}

	static String escapeXml(String s) {
		// & is replaced first so the & of the later entities is not escaped again. For example,
		// "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A blocking HTTP call. Returns the body of a 2xx answer; any other status throws IOException
	 * with the status and body.
	 */
	public static String http(String method, String url, String contentType,
			String body) throws IOException {
		// Blocks the calling thread; every caller in this document runs it on a worker thread.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Up to 15 s to connect and 30 s of silence while reading before an exception.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			// Output is set up only when there is a body, so a null body sends a request with no
			// body, as the GETs here do.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// Answers of 400 and up carry their text on the error stream, where getInputStream
			// would throw instead.
			InputStream in = status < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The error stream can be null when there is no body, and the text is then "".
			if (in != null) {
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				in.close();
			}
			String text = buffer.toString("UTF-8");
			// Only 2xx returns. Any other status throws, for example "HTTP 404 " followed by the
			// body text.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + text);
			}
			return text;
		} finally {
			// Runs on success and on every exception, so the connection is always released.
			connection.disconnect();
		}
	}
}
