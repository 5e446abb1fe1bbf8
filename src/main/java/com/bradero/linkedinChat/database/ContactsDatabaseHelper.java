/*
 * Static helpers that read and write contact rows through DataProvider's contacts and messages
 * URIs. Lookups match on the jid column. Per-row updates append the row _id to the contacts URI,
 * which DataProvider routes to a single-row update. Clearing a chat deletes messages in both
 * directions before blanking the contact's last message. Cursors opened here are closed, except
 * the one getBuddyFromUserName returns, which its caller must close.
 */
package com.bradero.linkedinChat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bradero.linkedinChat.settings.AppPreferences;

public class ContactsDatabaseHelper {
	/**
	 * The id is the contact's _id, not its jid; the appended URI matches CONTACTS_SINGLE_ROW,
	 * which updates by _id only.
	 */
	public static void resetUnreadCounter(Context context, String id) {
		ContentValues values = new ContentValues();
		values.put(DataProvider.COL_UNREAD_COUNT, 0);
		context.getContentResolver().update(
				Uri.withAppendedPath(DataProvider.CONTENT_URI_CONTACTS, id),
				values, null, null);
	}

	/**
	 * True when at least one contact row has this jid; several matching rows still give true.
	 */
	public static boolean checkIfBuddy(Context context, String jid) {
		String select = (DataProvider.COL_JID + " = ?");
		String[] selectArg = new String[] { jid };

		Cursor c = context.getContentResolver().query(
				DataProvider.CONTENT_URI_CONTACTS, null, select, selectArg,
				null);
		int count = c.getCount();
		c.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static Cursor getBuddyFromUserName(Context context, String jid) {
		String select = (DataProvider.COL_JID + " = ?");
		String[] selectArg = new String[] { jid };

		Cursor c = context.getContentResolver().query(
				DataProvider.CONTENT_URI_CONTACTS, null, select, selectArg,
				null);
		return c;
	}

	/**
	 * Joins first and last name with a space, so "Ann" and "Lee" give "Ann Lee". It returns null
	 * when no row matches and uses only the first row when several match.
	 */
	public static String getbuddyName(Context context, String jid) {
		Cursor c = getBuddyFromUserName(context, jid);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				return c.getString(c.getColumnIndex(DataProvider.COL_FIRST_NAME))
						+ " "
						+ c.getString(c.getColumnIndex(DataProvider.COL_LAST_NAME));
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Counts contact rows whose user_id equals the logged-in user name, ignoring case, and returns
	 * the count as text, for example "12".
	 */
	public static String getContactsCount(Context context) {

		String select = (DataProvider.COL_USER_ID + " = ? " + "COLLATE NOCASE");
		String[] selectArg = new String[] { AppPreferences
				.getUserName(context) };

		Cursor c = context.getContentResolver().query(
				DataProvider.CONTENT_URI_CONTACTS, null, select, selectArg,
				null);
		String count = Integer.toString(c.getCount());
		c.close();
		return count;

	}

	public static void clearChatHistory(Context context, String pendingJid) {
		String myJid = AppPreferences.getUserName(context);
		// AND binds tighter than OR in SQL, so this matches messages from the contact to me or
		// from me to the contact. The argument array below must follow the order of the four
		// placeholders.
		String select = (DataProvider.COL_FROM
				+ "=? AND "+ DataProvider.COL_TO
				+ "=? OR "+ DataProvider.COL_FROM 
				+ "=? AND "+ DataProvider.COL_TO+ "=?");
		String[] selectArg = new String[] {pendingJid,myJid,myJid,pendingJid};
		context.getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES,
				select, selectArg);
		// Clear last message
		ContentValues values = new ContentValues();
		values.put(DataProvider.COL_LAST_MSG, "");
		String where = (DataProvider.COL_JID + "= ?");
		String[] whereArgs = new String[] {pendingJid};
		context.getContentResolver().update(DataProvider.CONTENT_URI_CONTACTS,
				values, where, whereArgs);

	}

	/**
	 * Resets one contact by _id: empties last_msg, nulls last_activity and sets unread_count to
	 * zero.
	 */
	public static void clearLastActivity(Context context, String cId) {
		ContentValues values = new ContentValues();
		values.put(DataProvider.COL_LAST_MSG, "");
		values.putNull(DataProvider.COL_LAST_ACTIVITY);
		values.put(DataProvider.COL_UNREAD_COUNT, "0");
		context.getContentResolver().update(
				Uri.withAppendedPath(DataProvider.CONTENT_URI_CONTACTS, cId),
				values, null, null);
	}
}
