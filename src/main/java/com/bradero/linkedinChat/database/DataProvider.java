/*
 * Content provider over one SQLite database with profile, contacts and messages tables. Each table
 * is addressed by a content URI for all rows, or by a URI ending in a number for one row by _id.
 * delete, insert, query and update map the URI through URI_MATCHER and throw
 * IllegalArgumentException for combinations they do not handle. Inserting a message first updates
 * the matching contact's last message, last activity and unread count, while bulkInsert upserts
 * contacts inside one transaction. Query cursors are registered on their URI, so the notifyChange
 * calls after writes make watchers reload.
 */
package com.bradero.linkedinChat.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.bradero.linkedinChat.settings.AppPreferences;

/*
 * This is the data provider class for the whole app.
 * It is using the database created in DbHelper
 */
public class DataProvider extends ContentProvider {
	// Handling back end database here. Also specifies URL for each table.
	private DbHelper dbHelper;

	/**
	 * Row key of every table; single-row URIs end in this value.
	 */
	public static final String COL_ID = "_id";

	public static final String COL_USER_ID = "user_id";

	public static final String COL_LINKEDIN_ID = "linkedin_id";

	public static final String COL_FIRST_NAME = "first_name";

	public static final String COL_LAST_NAME = "last_name";

	public static final String COL_PIC_URL = "pic_url";

	public static final String COL_EMAIL = "email";

	public static final String COL_JID = "jid";

	public static final String COL_HEADLINE = "headline";
	
	public static final String COL_FOLLOWINGS = "followings";

	public static final String COL_LOCATION = "location";

	public static final String COL_IS_REGISTERED = "is_registered";

	public static final String COL_INDUSTRY = "industry";

	public static final String COL_URL = "url";

	public static final String COL_FROM = "from_user";

	public static final String COL_TO = "to_user";

	public static final String COL_MSG = "msg";

	/**
	 * Defaults to the current time in the messages table when left out, but MessageDataBaseHelper
	 * stores formatted display text in it.
	 */
	public static final String COL_TIME_STAMP = "timeStamp";
	
	public static final String COL_LAST_MSG = "last_msg";

	public static final String COL_UNREAD_COUNT = "unread_count";

	/**
	 * Exists only in contacts. Message inserts carry it in their values; insert copies it to the
	 * contact row and strips it before writing the message.
	 */
	public static final String COL_LAST_ACTIVITY = "last_activity";

	/**
	 * Messages column that defaults to 0; updateDeliveryStatus sets it per message _id.
	 */
	public static final String COL_DELIVERY_STATUS = "delivery_status";

	public static final String COL_GROUP_COUNT = "group_count";

	private static final String AUTHORITY = "com.bradero.linkedinChat.provider";

	public static final String TABLE_PROFILE = "profile";

	public static final Uri CONTENT_URI_PROFILE = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_PROFILE);

	public static final String TABLE_CONTACTS = "contacts";

	public static final Uri CONTENT_URI_CONTACTS = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_CONTACTS);

	public static final String TABLE_MESSAGES = "messages";

	public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_MESSAGES);

	/**
	 * Match codes returned by URI_MATCHER: each table has an all-rows code and a single-row code
	 * for paths ending in a number.
	 */
	private static final int PROFILE_ALLROWS = 1;
	private static final int PROFILE_SINGLE_ROW = 2;
	private static final int CONTACTS_ALLROWS = 3;
	private static final int CONTACTS_SINGLE_ROW = 4;
	private static final int MESSAGES_ALLROWS = 5;
	private static final int MESSAGES_SINGLE_ROW = 6;

	private static final UriMatcher URI_MATCHER;

	// prepare the UriMatcher
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "profile", PROFILE_ALLROWS);
		URI_MATCHER.addURI(AUTHORITY, "profile/#", PROFILE_SINGLE_ROW);
		URI_MATCHER.addURI(AUTHORITY, "contacts", CONTACTS_ALLROWS);
		URI_MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_SINGLE_ROW);
		URI_MATCHER.addURI(AUTHORITY, "messages", MESSAGES_ALLROWS);
		URI_MATCHER.addURI(AUTHORITY, "messages/#", MESSAGES_SINGLE_ROW);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DbHelper(getContext());
		return true;
	}

	/**
	 * Supports contacts and messages with a caller selection, and one message by _id; profile URIs
	 * and single-contact URIs throw.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		int count;
		switch (URI_MATCHER.match(uri)) {
		case CONTACTS_ALLROWS:
			count = database.delete(TABLE_CONTACTS, selection, selectionArgs);
			break;
		case MESSAGES_ALLROWS:
			count = database.delete(TABLE_MESSAGES, selection, selectionArgs);
			break;
		case MESSAGES_SINGLE_ROW:
			// The # pattern in URI_MATCHER only matches digits, so the id concatenated here is
			// always a number.
			count = database.delete(TABLE_MESSAGES, COL_ID + " = "
					+ uri.getLastPathSegment(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/**
	 * Only all-rows URIs insert. The new row's _id is appended to the URI that is returned and
	 * notified, so a messages insert that creates row 42 returns messages/42.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		long rowId;
		switch (URI_MATCHER.match(uri)) {
		case PROFILE_ALLROWS:
			rowId = database.insertOrThrow(TABLE_PROFILE, null, values);
			break;
		case CONTACTS_ALLROWS:
			rowId = database.insertOrThrow(TABLE_CONTACTS, null, values);
			break;
		case MESSAGES_ALLROWS:
			// A message sent from the logged-in user name counts as outgoing and sets the
			// recipient's unread count to 0. Any other message counts as incoming. The values must
			// contain from_user, or this call throws a NullPointerException.
			if (values.get(DataProvider.COL_FROM).equals(
					AppPreferences.getUserName(getContext()))) {
				database.execSQL("update contacts set unread_count=0,last_msg = ? ,last_activity=?  where jid = ? ",
						new Object[] { values.get(DataProvider.COL_MSG),
								values.get(DataProvider.COL_LAST_ACTIVITY),
								values.get(DataProvider.COL_TO) });
				getContext().getContentResolver().notifyChange(
						CONTENT_URI_CONTACTS, null);
			} else {
				// An incoming message raises the sender's unread count by one and marks the sender
				// as registered. A sender with no contact row updates nothing, but the message is
				// still stored.
				database.execSQL("update contacts set unread_count=unread_count+1,last_msg = ? ,last_activity=?,is_registered=?  where jid = ? ",
						new Object[] { values.get(DataProvider.COL_MSG),
								values.get(DataProvider.COL_LAST_ACTIVITY),
								1, values.get(DataProvider.COL_FROM) });
				getContext().getContentResolver().notifyChange(
						CONTENT_URI_CONTACTS, null);
			}
			// last_activity is not a messages column, so it must be removed before the insert;
			// otherwise insertOrThrow would fail on the unknown column.
			values.remove(DataProvider.COL_LAST_ACTIVITY);
			rowId = database.insertOrThrow(TABLE_MESSAGES, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		Uri uriInserted = ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(uriInserted, null);
		return uriInserted;
	}

	/**
	 * For single-row URIs the _id filter is combined with any caller selection by the query
	 * builder, so both must hold.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = URI_MATCHER.match(uri);
		switch (uriType) {
		case PROFILE_SINGLE_ROW:
			queryBuilder.setTables(getTableName(uri));
			queryBuilder.appendWhere(COL_ID + " = "
					+ uri.getLastPathSegment());
			break;
		case CONTACTS_SINGLE_ROW:
			queryBuilder.setTables(getTableName(uri));
			queryBuilder.appendWhere(COL_ID + " = "
					+ uri.getLastPathSegment());
			break;
		case MESSAGES_SINGLE_ROW:
			queryBuilder.setTables(getTableName(uri));
			queryBuilder.appendWhere(COL_ID + " = "
					+ uri.getLastPathSegment());
			break;
		case PROFILE_ALLROWS:
			queryBuilder.setTables(getTableName(uri));
			break;
		case CONTACTS_ALLROWS:
			queryBuilder.setTables(getTableName(uri));
			break;
		case MESSAGES_ALLROWS:
			queryBuilder.setTables(getTableName(uri));
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		Cursor cursor = queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registering the cursor on the requested URI lets notifyChange calls from insert, update,
		// delete and bulkInsert trigger reloads of whatever watches it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * All-rows URIs apply the caller's selection, while single-row URIs ignore it and match only
	 * the _id from the URI. The all-rows messages URI is not handled and throws.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		int uriType = URI_MATCHER.match(uri);
		int rowsUpdated;

		switch (uriType) {
		case PROFILE_ALLROWS:
			rowsUpdated = database.update(getTableName(uri), values, selection,
					selectionArgs);
			break;
		case PROFILE_SINGLE_ROW:

			rowsUpdated = database.update(getTableName(uri), values, COL_ID
					+ " = ?", new String[] { uri.getLastPathSegment() });
			break;
		case CONTACTS_ALLROWS:
			rowsUpdated = database.update(getTableName(uri), values, selection,
					selectionArgs);
			break;
		case CONTACTS_SINGLE_ROW:
			rowsUpdated = database.update(getTableName(uri), values, COL_ID
					+ " = ?", new String[] { uri.getLastPathSegment() });
			break;
		case MESSAGES_SINGLE_ROW:
			rowsUpdated = database.update(getTableName(uri), values, COL_ID
					+ " = ?", new String[] { uri.getLastPathSegment() });
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Notifies the URI passed in, for example contacts/7 after a single-contact update.
		getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}

	// Based on the URI receive it will return the tablename associated with the
	// URI
	private String getTableName(Uri uri) {
		// Returns null for unmatched URIs; query and update only reach it after a successful
		// match.
		int uriType = URI_MATCHER.match(uri);
		String tableName = null;

		switch (uriType) {
		case PROFILE_ALLROWS:
			tableName = TABLE_PROFILE;
			break;
		case PROFILE_SINGLE_ROW:
			tableName = TABLE_PROFILE;
			break;
		case CONTACTS_ALLROWS:
			tableName = TABLE_CONTACTS;
			break;
		case CONTACTS_SINGLE_ROW:
			tableName = TABLE_CONTACTS;
			break;
		case MESSAGES_ALLROWS:
			tableName = TABLE_MESSAGES;
			break;
		case MESSAGES_SINGLE_ROW:
			tableName = TABLE_MESSAGES;
			break;
		default:
			break;
		}
		return tableName;
	}

	/**
	 * A content provider method to insert multiple records at a time. The
	 * parameter taken is a content value array. Existing contacts with the
	 * same linkedin id and user id are updated instead of inserted.
	 * 
	 * @return the number of value sets stored, or 0 when the batch rolled back
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the contacts URI is accepted. Any other URI throws inside the outer try, where the
		// exception is caught and printed, and 0 is returned.
		int inserted = 0;
		try {
			int uriType = URI_MATCHER.match(uri);
			SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
			switch (uriType) {
			case CONTACTS_ALLROWS:
				try {
					Log.i("CONTACTS_ALLROWS", "inserting bulk data");
					sqlDB.beginTransaction();
					for (ContentValues cv : values) {
						// Each value set is tried as an update first, matching linkedin_id
						// ignoring case and user_id exactly. A result of 0 rows means the contact
						// is new and gets inserted. For example, a batch of 3 where one contact
						// already exists gives 1 update and 2 inserts.
						int returnVal = sqlDB.update(
								DataProvider.TABLE_CONTACTS, cv,
								DataProvider.COL_LINKEDIN_ID
										+ " = ? COLLATE NOCASE" + " AND "
										+ DataProvider.COL_USER_ID + " = ? ",
								new String[] {
										(String) cv
												.get(DataProvider.COL_LINKEDIN_ID),
										(String) cv
												.get(DataProvider.COL_USER_ID) });

						if (returnVal == 0) {
							sqlDB.insert(DataProvider.TABLE_CONTACTS, null, cv);
						}

					}
					sqlDB.setTransactionSuccessful();
					// Counts every value set, whether updated or inserted, so the batch above
					// returns 3. An exception before this line leaves 0, and endTransaction then
					// rolls the whole batch back.
					inserted = values.length;

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					sqlDB.endTransaction();
				}
				// Observers of the contacts list reload once after the whole batch.
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return inserted;
	}

	/*
	 * DATABASE HELPER CLASS. This is a static class. Creating and Upgrading
	 * the database is done here.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		/**
		 * With onUpgrade empty, raising this version would leave the existing tables unchanged.
		 */
		private static final String DATABASE_NAME = "Blink.db";
		private static final int DATABASE_VERSION = 1;

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// profile has no user_id or jid; ProfileDatabaseHelper reads the row with _id 1.
			db.execSQL("create table " + TABLE_PROFILE + " (" + COL_ID
					+ " integer primary key autoincrement, "
					+ COL_LINKEDIN_ID + " text, "
					+ COL_FIRST_NAME + " text ," + COL_LAST_NAME + " text, "
					+ COL_PIC_URL + " text,"
					+ COL_URL + " text, " + COL_EMAIL 
					+ " text, "
					+ COL_HEADLINE + " text, " + COL_INDUSTRY + " text, "
					+ COL_LOCATION + " text, " + COL_FOLLOWINGS + " text, "
					+ COL_GROUP_COUNT + " text" + " );");

			// Each contact ties a linkedin_id to the owning user_id and to the chat jid. It also
			// keeps per-conversation summary columns that message inserts maintain: last_msg,
			// unread_count and last_activity.
			db.execSQL("create table " + TABLE_CONTACTS + " (" + COL_ID
					+ " integer primary key autoincrement, " + COL_USER_ID
					+ " text, " + COL_LINKEDIN_ID + " text, " + COL_JID
					+ " text, " + COL_FIRST_NAME + " text ," + COL_LAST_NAME
					+ " text," + COL_PIC_URL + " text,"
				 + COL_URL
					+ " text, "+ COL_HEADLINE
					+ " text, " + COL_INDUSTRY + " text, " + COL_LOCATION
					+ " text ," + COL_IS_REGISTERED + " integer default 0,"
					+ COL_LAST_MSG + " text," + COL_UNREAD_COUNT
					+ " integer default 0, " + COL_LAST_ACTIVITY + " text" + " );");
			
			// Messages are tied to contacts only through the from_user and to_user jid values.
			db.execSQL("create table " + TABLE_MESSAGES + " (" + COL_ID
					+ " integer primary key autoincrement, " + COL_FROM
					+ " text, " + COL_TO + " text, " + COL_MSG + " text,"
					+ COL_TIME_STAMP
					+ " timestamp not null default current_timestamp,"
					+ COL_DELIVERY_STATUS + " int default 0" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
