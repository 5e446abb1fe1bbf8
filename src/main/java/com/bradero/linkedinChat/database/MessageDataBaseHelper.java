/*
 * Static helpers for message rows: insert stores a message and returns its new _id, removeRow
 * deletes one by _id, and updateDeliveryStatus sets delivery_status on one row. insert passes
 * last_activity along so DataProvider can update the contact summary before storing the message.
 */
package com.bradero.linkedinChat.database;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// Helper class for message table in database
public class MessageDataBaseHelper {
	@SuppressLint("SimpleDateFormat")
	public static String insert(Context context, String myjid, String jid,
			String body) {
		ContentValues values = new ContentValues();
		values.put(DataProvider.COL_MSG, body);

		values.put(DataProvider.COL_FROM, myjid);

		values.put(DataProvider.COL_TO, jid);

		Calendar currentDate = Calendar.getInstance();
		// Milliseconds since the epoch; DataProvider writes this to the contact row and removes it
		// from the message values.
		values.put(DataProvider.COL_LAST_ACTIVITY,
				currentDate.getTimeInMillis());

		// Formats in the device's default locale and time zone. The result replaces the column's
		// current_timestamp default with display text.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"dd MMM,yyyy 'at' h:mm a");
		Date now = new Date();
		String strDate = formatter.format(now);

		values.put(DataProvider.COL_TIME_STAMP, strDate);
		Uri uri = context.getContentResolver().insert(
				DataProvider.CONTENT_URI_MESSAGES, values);
		// Reads the new row back through the returned single-row URI to get its _id as a string;
		// this is the same number as the URI's last segment.
		Cursor m = context.getContentResolver().query(uri, null, null, null,
				null);
		m.moveToFirst();
		String id = m.getString(m.getColumnIndex(DataProvider.COL_ID));
		m.close();
		return id;

	}

	/**
	 * Deletes by an _id selection on the all-rows URI, since delete accepts a selection there.
	 */
	public static void removeRow(Context context, String id) {
		String select = (DataProvider.COL_ID + " = ?");
		String[] selectArg = new String[] { id };

		context.getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES,
				select, selectArg);

	}

	/**
	 * The single-row URI routes to MESSAGES_SINGLE_ROW, the only messages case that update
	 * accepts.
	 */
	public static void updateDeliveryStatus(Context context, long id, int status) {
		ContentValues values = new ContentValues();
		values.put(DataProvider.COL_DELIVERY_STATUS, status);

		Uri singleUri = ContentUris.withAppendedId(
				DataProvider.CONTENT_URI_MESSAGES, id);
		context.getContentResolver().update(singleUri, values, null, null);
	}
}
