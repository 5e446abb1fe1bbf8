/*
 * Checks that one video call sends exactly two chat messages to the callee, "calling" and then
 * "end", and that both carry the same connection id. A second Smack connection to
 * Globals.SERVER_HOST plays the callee: it creates and logs into a fresh account and records two
 * Jive properties, videoCallStatus and connectionID, from every chat message it receives. The
 * caller's credentials and a registered contact row are then stored, and ConnectionService is
 * started, waited on until connected, and registered for binding. Only after all that is
 * VideoCallActivity built, so the service is bound and the listener is already in place when the
 * call starts.
 */
package com.bradero.linkedinChat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The call screen sends calling, then end with the same connection id, to the contact over the loopback Prosody. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {

	@Test
	public void callSendsCallingThenEndWithOneConnectionId() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both names carry a System.nanoTime() suffix, so each run signs up new accounts and
		// createAccount does not hit one left on the server by an earlier run.
		String contact = "callee" + System.nanoTime(), me = "caller" + System.nanoTime();
		// The Smack listener adds entries on the connection's own thread while the test reads them
		// on the main thread, so the list must be safe across threads.
		final List<String> got = new CopyOnWriteArrayList<String>();
		ConnectionConfiguration config = new ConnectionConfiguration(Globals.SERVER_HOST, 5222);
		// Security is disabled, so the connection is plain TCP to port 5222.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection callee = new XMPPTCPConnection(config);
		callee.connect();
		AccountManager.getInstance(callee).createAccount(contact, "pw");
		callee.login(contact, "pw");
		callee.addPacketListener(new PacketListener() {
			public void processPacket(Packet p) {
				// Each entry is "status id", for example "calling X" and then "end X". The
				// assertions at the end split the entries on that single space.
				got.add(JivePropertiesManager.getProperty(p, "videoCallStatus") + " "
						+ JivePropertiesManager.getProperty(p, "connectionID"));
			}
		}, new MessageTypeFilter(Message.Type.chat));

		// The caller is saved before the service is created, and the contact row below names that
		// caller in user_id.
		AppPreferences.saveUser(app, me, "pw");
		ContentValues row = new ContentValues();
		row.put("user_id", me);
		row.put("linkedin_id", contact);
		row.put("jid", contact);
		row.put("first_name", "Carl");
		row.put("last_name", "Callee");
		row.put("is_registered", 1);
		// is_registered is 1, and first_name and last_name are the values the call screen must
		// show as "Carl Callee".
		app.getContentResolver().bulkInsert(DataProvider.CONTENT_URI_CONTACTS, new ContentValues[] { row });
		// The service runs onCreate and then onStartCommand with flags 0 and startId 1. The test
		// keeps the same instance so it can poll isConnected and later destroy it.
		final ConnectionService service = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1).get();
		StubServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isConnected();
			}
		});
		// Robolectric will now hand this binder to any bindService call for ConnectionService, so
		// the activity reaches the service instance that is already connected.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
				service.onBind(null));

		VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class,
				new Intent(app, VideoCallActivity.class).putExtra("buddyId", contact)).setup().get();
		assertEquals("Carl Callee", ((TextView) call.findViewById(R.id.callNameTV)).getText().toString());
		// Opening the screen alone must produce the first message, before any button is pressed.
		StubServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got.size() == 1;
			}
		});
		// Ending the call must finish the activity and send the second message.
		call.findViewById(R.id.endCallBTN).performClick();
		assertTrue(call.isFinishing());
		StubServer.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got.size() == 2;
			}
		});
		assertTrue(got.get(0).startsWith("calling "));
		// Everything after the "calling " prefix is the connection id, and the "end" message must
		// repeat it exactly.
		String id = got.get(0).substring("calling ".length());
		assertEquals("end " + id, got.get(1));
		callee.disconnect();
		// The service controller is never destroyed by the framework here, so onDestroy is called
		// by hand after the callee disconnects.
		service.onDestroy();
	}
}
