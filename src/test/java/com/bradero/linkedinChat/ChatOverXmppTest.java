/*
 * Runs the real XmppManager against a loopback Prosody, with a Peer as the other party. The test
 * starts and binds ConnectionService, waits for login, and exchanges messages and chat states both
 * ways through ChatActivity. It then stops the activity to check unread counts and notifications.
 * tearDown destroys the singleton, so each test opens a new connection.
 */
package com.bradero.linkedinChat;

import static com.bradero.linkedinChat.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.bradero.linkedinChat.xmpp.Peer;
import com.bradero.linkedinChat.xmpp.XmppManager;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Chat from ChatActivity with a registered contact over the loopback Prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatOverXmppTest {
	@After
	public void tearDown() {
		// getInstance returns the manager the service used. destroy disconnects it and clears the
		// singleton.
		XmppManager.getInstance(Peer.HOST, 5222).destroy();
	}

	static String subtitle(ChatActivity chat) {
		return ((TextView) chat.findViewById(R.id.subtitle)).getText().toString();
	}

	@Test
	public void messagesAndTypingGoBothWays() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// A new name per run, so the in-band registration in performLogin creates a fresh account.
		final String me = Peer.newName();
		AppPreferences.saveUser(app, me, "pw");
		final Peer bea = new Peer();
		final String buddyId = bea.addAsContact(app, me);
		// The service is started, not only created. The wait below blocks until it reports
		// isConnected.
		final ConnectionService service = Robolectric.buildService(ConnectionService.class).create()
				.startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
				service.onBind(null));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isConnected();
			}
		});
		// Bea joins the roster, which also sends her a subscription request.
		service.addRoster(bea.name);
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("buddyid", buddyId)).setup();
		final ChatActivity chat = controller.get();
		((EditText) chat.findViewById(R.id.msgET)).setText("Hello Bea");
		chat.findViewById(R.id.sendMsgBTN).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Status 1 means Bea's receipt came back. Bea must also have received the
				// composing state sent while typing.
				return Peer.status(app, "Hello Bea") == 1 && bea.got("Hello Bea") && bea.got("<composing");
			}
		});

		// A bodiless composing state reaches stateChanged, whose broadcast turns the subtitle into
		// "typing...".
		bea.send(me, null, ChatState.composing);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "typing...".equals(subtitle(chat));
			}
		});
		final ListView list = (ListView) chat.findViewById(R.id.listview);
		final int shown = list.getCount();
		// A body with the active state must add exactly one list row and set the subtitle back to
		// "Online".
		bea.send(me, "Hi there", ChatState.active);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == shown + 1 && "Online".equals(subtitle(chat));
			}
		});
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification is expected while the chat is on screen.
		assertEquals(0, shadowOf(nm).size());

		// Off screen, a message counts unread and its notification opens the chat.
		controller.pause().stop();
		bea.send(me, "Still there?", null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(Peer.contactField(app, buddyId, "unread_count")) && shadowOf(nm).size() == 1;
			}
		});
		// The notification id is the contact row _id, as receive posts it.
		Notification n = shadowOf(nm).getNotification(Integer.parseInt(buddyId));
		assertEquals(buddyId, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("buddyid"));
		bea.connection.disconnect();
	}
}
