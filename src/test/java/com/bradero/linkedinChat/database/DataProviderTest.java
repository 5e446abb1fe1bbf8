/*
 * Pins down the ContentProvider behaviour that the contact and chat lists depend on. Each test
 * starts with user "me" saved and one contact, Bob (LinkedIn id "ID-B", jid "bob"). The tests then
 * write through MessageDataBaseHelper or the ContentResolver and read back through
 * ContactsDatabaseHelper. They cover three things: the per-contact preview and unread counter that
 * message inserts keep up to date, the case-insensitive merge of contacts by LinkedIn id, and the
 * URIs the provider rejects.
 */
package com.bradero.linkedinChat.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bradero.linkedinChat.settings.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local data rules that the lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// The rows below are stored with user_id "me" to match this saved user.
		AppPreferences.saveUser(context, "me", "pw");
		resolver.bulkInsert(DataProvider.CONTENT_URI_CONTACTS,
				new ContentValues[] { contact("ID-B", "Bob", "bob") });
	}

	private static ContentValues contact(String linkedInId, String firstName, String jid) {
		ContentValues cv = new ContentValues();
		cv.put(DataProvider.COL_USER_ID, "me");
		cv.put(DataProvider.COL_LINKEDIN_ID, linkedInId);
		cv.put(DataProvider.COL_FIRST_NAME, firstName);
		cv.put(DataProvider.COL_JID, jid);
		return cv;
	}

	/**
	 * The cursor is moved to its first row without checking the result, so a missing Bob fails
	 * later, at the column read.
	 */
	private Cursor bob() {
		Cursor c = ContactsDatabaseHelper.getBuddyFromUserName(context, "bob");
		c.moveToFirst();
		return c;
	}

	private int intOf(Cursor c, String column) {
		// getColumnIndex returns -1 for a column the cursor lacks, and getInt then throws, which
		// fails the test.
		return c.getInt(c.getColumnIndex(column));
	}

	@Test
	public void messageInsertsKeepPreviewAndUnreadCount() {
		// Two messages from bob to me: the unread count goes 0 → 1 → 2. Bob is marked registered
		// even though his stored row had no is_registered value. The preview shows the newer body,
		// "there?".
		MessageDataBaseHelper.insert(context, "bob", "me", "hi");
		MessageDataBaseHelper.insert(context, "bob", "me", "there?");
		Cursor c = bob();
		assertEquals(2, intOf(c, DataProvider.COL_UNREAD_COUNT));
		assertEquals(1, intOf(c, DataProvider.COL_IS_REGISTERED));
		assertEquals("there?", c.getString(c.getColumnIndex(DataProvider.COL_LAST_MSG)));
		assertNotEquals(null, c.getString(c.getColumnIndex(DataProvider.COL_LAST_ACTIVITY)));

		// A message from me to bob resets Bob's unread count from 2 to 0 and becomes the new
		// preview. The returned id is appended to the messages URI to read back that single row.
		String id = MessageDataBaseHelper.insert(context, "me", "bob", "yes");
		c = bob();
		assertEquals(0, intOf(c, DataProvider.COL_UNREAD_COUNT));
		assertEquals("yes", c.getString(c.getColumnIndex(DataProvider.COL_LAST_MSG)));
		Cursor m = resolver.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, id), null, null, null, null);
		m.moveToFirst();
		assertEquals("me", m.getString(m.getColumnIndex(DataProvider.COL_FROM)));
		// A newly sent message starts with delivery status 0.
		assertEquals(0, intOf(m, DataProvider.COL_DELIVERY_STATUS));
	}

	@Test
	public void bulkInsertUpdatesTheSameLinkedInIdIgnoringCase() {
		// "id-b" differs from Bob's "ID-B" only in case, so Bob's row is updated rather than a new
		// one added. Carol is new, so the count ends at "2", which is returned as a String. With
		// no last name stored, the name comes back as "Robert null".
		ContentValues renamed = contact("id-b", "Robert", "bob");
		resolver.bulkInsert(DataProvider.CONTENT_URI_CONTACTS,
				new ContentValues[] { renamed, contact("ID-C", "Carol", "carol") });
		assertEquals("2", ContactsDatabaseHelper.getContactsCount(context));
		assertEquals("Robert null", ContactsDatabaseHelper.getbuddyName(context, "bob"));
	}

	@Test
	public void unsupportedUrisAreRefused() {
		Uri profileRow = Uri.withAppendedPath(DataProvider.CONTENT_URI_PROFILE, "1");
		Uri unknown = Uri.parse("content://com.bradero.linkedinChat.provider/groups");
		try {
			resolver.delete(profileRow, null, null);
			fail("profile delete");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.insert(Uri.withAppendedPath(DataProvider.CONTENT_URI_CONTACTS, "1"), new ContentValues());
			fail("single-row insert");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.update(DataProvider.CONTENT_URI_MESSAGES, new ContentValues(), null, null);
			fail("all-messages update");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.query(unknown, null, null, null, null);
			fail("unknown query");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(0, resolver.bulkInsert(DataProvider.CONTENT_URI_MESSAGES,
				new ContentValues[] { new ContentValues() }));
	}
}
