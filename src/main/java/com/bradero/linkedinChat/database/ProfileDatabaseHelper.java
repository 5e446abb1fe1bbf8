/*
 * Reads the stored picture URL from the profile row whose _id is 1 through DataProvider's
 * single-row profile URI. It returns null when that row does not exist and closes the cursor
 * either way.
 */
package com.bradero.linkedinChat.database;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

// Helper class for profile table in database
public class ProfileDatabaseHelper {

	public static String getUserPicUrl(Context cxt) {
		Uri singleUri = ContentUris.withAppendedId(DataProvider.CONTENT_URI_PROFILE, 1);
		Cursor c = cxt.getContentResolver().query(singleUri, null, null, null, null);
		try {
			if(c.moveToFirst()){
				return c.getString(c.getColumnIndex(DataProvider.COL_PIC_URL));
			}else{
				return null;
			}
		} finally {
			c.close();
		}
	}
}
