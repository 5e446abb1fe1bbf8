/*
 * Drives ChatActivity against the running stub server, with Alice signed in and her connections
 * fetched. typeAndSend opens Emma's chat, types, presses send and answers the confirmation dialog
 * with the given button. The tests then compare the server's recorded messages with the local
 * messages table.
 */
package com.bradero.linkedinChat;

import static com.bradero.linkedinChat.StubServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.services.ConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** A message to a contact not using the app goes out as a LinkedIn message after YES only. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Set by typeAndSend, so stored() and the assertions reach the same application and activity.
	 */
	Application app;
	ChatActivity chat;

	void typeAndSend(String text, int button) throws Exception {
		app = aliceWithContacts();
		bindableService();
		// Emma's contact row, found by her lowercase jid, supplies the buddyid extra that
		// ChatActivity opens with.
		Cursor emma = app.getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS, null, "jid = ?",
				new String[] { "ep2yhr55" }, null);
		emma.moveToFirst();
		chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("buddyid", emma.getString(emma.getColumnIndex("_id")))).setup().get();
		((EditText) chat.findViewById(R.id.msgET)).setText(text);
		chat.findViewById(R.id.sendMsgBTN).performClick();
		// This is the dialog raised for a contact who is not registered. The button argument picks
		// YES or NO.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs main-thread work posted by the click, such as the dialog's handler.
		shadowOf(Looper.getMainLooper()).idle();
	}

	int stored(String text) {
		// Counts Alice-to-Emma rows with this text at delivery status 2, the mark for a message
		// that went out.
		Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null,
				"from_user = ? AND to_user = ? AND msg = ? AND delivery_status = 2",
				new String[] { "aq3zrt01", "ep2yhr55", text }, null);
		return c.getCount();
	}

	@Test
	public void yesSendsALinkedInMessageAndShowsItInTheChat() throws Exception {
		// nanoTime makes the text unique, so messagesWith on the shared server matches only this
		// run's message.
		final String text = "Lunch on Friday? " + System.nanoTime();
		typeAndSend(text, AlertDialog.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return stored(text) == 1 && ((ListView) chat.findViewById(R.id.listview)).getCount() > 0;
			}
		});
		assertEquals(1, messagesWith(text).size());
		// The recipient list holds Emma's LinkedIn id alone.
		assertEquals("[\"" + EMMA + "\"]", messagesWith(text).get(0).getJSONArray("to").toString());
		assertEquals("", ((EditText) chat.findViewById(R.id.msgET)).getText().toString());
	}

	@Test
	public void sendBeforeTheServiceBindsKeepsTheText() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Unbindable makes bindService fail, so the send click happens with no service. The typed
		// text must survive.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, ConnectionService.class));
		chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("buddyid", ChatScreensTest.contacts(app, "bk7wpl22"))).setup().get();
		((EditText) chat.findViewById(R.id.msgET)).setText("Hello Bruno");
		chat.findViewById(R.id.sendMsgBTN).performClick();
		assertEquals("Hello Bruno", ((EditText) chat.findViewById(R.id.msgET)).getText().toString());
	}

	@Test
	public void noSendsNothing() throws Exception {
		String text = "Never mind " + System.nanoTime();
		typeAndSend(text, AlertDialog.BUTTON_NEGATIVE);
		// Waits a second so any background send would have reached the server before both sides
		// are checked empty.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, messagesWith(text).size());
		assertEquals(0, stored(text));
	}
}
