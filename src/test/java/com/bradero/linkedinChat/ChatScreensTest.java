/*
 * Checks chat screens with local data only. contacts() stores two contacts for Alice, and chat()
 * opens ChatActivity with a bindable ConnectionService. The tests cover the message list with its
 * day headers, and copy and delete through the action mode that a long press starts, reached by
 * reflection. They also cover clearing the conversation, the contact's profile with its invite
 * option, and the About screen's links.
 */
package com.bradero.linkedinChat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.ActionMode;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.database.MessageDataBaseHelper;
import com.bradero.linkedinChat.settings.AboutActivity;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Chat actions, a contact's profile, About. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
	/**
	 * Alice's user name, used as sender or recipient in inserted messages.
	 */
	public static final String ME = "aq3zrt01";
	Application app = RuntimeEnvironment.getApplication();

	/** Alice signed in with Bruno (registered) and Emma (not); returns the row _id of the one asked. */
	public static String contacts(Context c, String jid) {
		AppPreferences.saveUser(c, ME, "pw");
		// Each entry is LinkedIn id, first name, last name and is_registered. Bruno is "1"
		// (registered) and Emma is "0".
		String[][] people = { { "Bk7WpL22", "Bruno", "Keller", "1" }, { "Ep2YhR55", "Emma", "Patel", "0" } };
		ContentValues[] rows = new ContentValues[people.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("user_id", ME);
			rows[i].put("linkedin_id", people[i][0]);
			// The jid is the lowercased LinkedIn id, for example "Bk7WpL22" becomes "bk7wpl22", so
			// lookups use lowercase.
			rows[i].put("jid", people[i][0].toLowerCase());
			rows[i].put("first_name", people[i][1]);
			rows[i].put("last_name", people[i][2]);
			rows[i].put("is_registered", people[i][3]);
		}
		// Each call inserts both rows again, then returns the _id of the one asked for.
		c.getContentResolver().bulkInsert(DataProvider.CONTENT_URI_CONTACTS, rows);
		android.database.Cursor row = c.getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS, null,
				"jid = ?", new String[] { jid }, null);
		row.moveToFirst();
		return row.getString(row.getColumnIndex("_id"));
	}

	ChatActivity chat(String jid) {
		StubServer.bindableService();
		String id = contacts(app, jid);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("buddyid", id)).setup().get();
		// Lets the activity's queued main-thread work run before assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return chat;
	}

	public static int messages(Context c) {
		// Counts every message row for any user.
		return c.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, null).getCount();
	}

	void select(ChatActivity chat, int... positions) {
		ListView list = (ListView) chat.findViewById(R.id.listview);
		// Calls the long-click listener directly, passing the adapter's item id, as a long press
		// on that row would.
		for (int p : positions)
			list.getOnItemLongClickListener().onItemLongClick(list, null, p, list.getAdapter().getItemId(p));
	}

	void act(ChatActivity chat, int item) throws Exception {
		// mMode holds the action mode started by the long press. Its menu item is invoked as if
		// tapped.
		Field mode = ChatActivity.class.getDeclaredField("mMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(chat)).getMenu().performIdentifierAction(item, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void selectedMessagesAreCopiedAndDeletedUnderTheirDayHeaders() throws Exception {
		String old = MessageDataBaseHelper.insert(app, "bk7wpl22", ME, "Last year's hello");
		ContentValues day = new ContentValues();
		// Moves the first message to a past day, so it gets a header of its own.
		day.put("timeStamp", "02 Jan,2020 at 9:00 AM");
		app.getContentResolver().update(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, old), day, null, null);
		MessageDataBaseHelper.insert(app, ME, "bk7wpl22", "Today one");
		MessageDataBaseHelper.insert(app, "bk7wpl22", ME, "Today two");
		ChatActivity chat = chat("bk7wpl22");
		ListView list = (ListView) chat.findViewById(R.id.listview);
		// There are 5 rows: header "02 Jan,2020" at 0, the old message at 1, today's header at 2,
		// "Today one" at 3 and "Today two" at 4.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("02 Jan,2020", list.getAdapter().getItem(0));

		// Positions 1 and 4 are the two messages from Bruno, one on each day.
		select(chat, 1, 4);
		act(chat, R.id.cab_action_copy);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied texts are joined by a newline in list order.
		assertEquals("Last year's hello\nToday two", clip.getPrimaryClip().getItemAt(0).getText().toString());

		select(chat, 1, 4);
		act(chat, R.id.cab_action_delete);
		assertEquals("2 messages deleted", ShadowToast.getTextOfLatestToast());
		// After the delete, 2 rows remain: today's header and "Today one". The old day's header
		// goes with its only message.
		waitForCount(list, 2);
		assertEquals("Today one", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.receiver_chat_message_TV)).getText().toString());

		shadowOf(chat).clickMenuItem(R.id.action_clear_conversation);
		// Clearing the conversation empties the messages table.
		assertEquals(0, messages(app));
		waitForCount(list, 0);
		MenuBuilder menu = new MenuBuilder(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onPrepareOptionsMenu(menu);
		// The invite item stays hidden for Bruno, a registered contact.
		assertFalse(menu.findItem(R.id.action_invite).isVisible());

		chat.onBackPressed();
		assertTrue(chat.isFinishing());
	}

	/**
	 * Polls because the list adapter refreshes after an asynchronous reload.
	 */
	public static void waitForCount(final ListView list, final int n) throws Exception {
		StubServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n;
			}
		});
	}

	@Test
	public void headerOpensTheContactsProfileWithInviteForUnregistered() {
		ChatActivity chat = chat("ep2yhr55");
		// The action bar's custom header view opens the contact's profile.
		chat.getSupportActionBar().getCustomView().performClick();
		Intent shown = shadowOf(chat).getNextStartedActivity();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shown).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Emma Patel", ((TextView) profile.findViewById(R.id.userProfileNameTV)).getText().toString());
		// For unregistered Emma, the bottom bar is hidden and the invite button leads to the
		// LinkedIn message dialog.
		assertEquals(View.GONE, profile.findViewById(R.id.profileBottomLLT).getVisibility());
		profile.findViewById(R.id.inviteBTN).performClick();
		assertEquals("Send LinkedIn Message?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// For a linkedInId with no contact row, the invite button is hidden.
		profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
				.putExtra("linkedInId", "Nobody")).setup().get();
		assertEquals(View.GONE, profile.findViewById(R.id.inviteBTN).getVisibility());
	}

	@Test
	public void aboutShowsHtmlWithClickableLinks() {
		TextView about = (TextView) Robolectric.setupActivity(AboutActivity.class).findViewById(R.id.aboutTV);
		assertTrue(about.getText().toString().startsWith("LinkedIn Chat 1.0"));
		// The About text is HTML. Its two links are checked in the order they appear.
		URLSpan[] links = ((android.text.Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
		assertEquals("http://www.example.com", links[0].getURL());
		assertEquals("mailto:support@example.com", links[1].getURL());
		assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
	}
}
