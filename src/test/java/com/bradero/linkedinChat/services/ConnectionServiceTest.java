package com.bradero.linkedinChat.services;

import static com.bradero.linkedinChat.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bradero.linkedinChat.helpers.ConnectivityChangeReceiver;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.bradero.linkedinChat.xmpp.Peer;
import com.bradero.linkedinChat.xmpp.XmppManager;

import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** On a connectivity change a new registered user's service logs in, sends what was queued, answers pings. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
	@After
	public void tearDown() {
		XmppManager.getInstance(Peer.HOST, 5222).destroy();
	}

	@Test
	public void startsLogsInSendsQueuedMessagesAndAnswersPings() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String me = Peer.newName();
		AppPreferences.saveUser(app, me, "pw");
		final Peer bea = new Peer();
		bea.addAsContact(app, me);
		XmppManager.getInstance(Peer.HOST, 5222).init(app);
		XmppManager.getInstance(Peer.HOST, 5222).sendMessage("Written offline", bea.name + "@" + Peer.HOST);
		assertEquals(0, Peer.status(app, "Written offline"));
		Robolectric.buildService(ConnectionService.class).create().get().sendMessage("Sent before login", bea.name);

		new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent started = shadowOf(app).getNextStartedService();
		final ConnectionService service = Robolectric.buildService(ConnectionService.class, started).create()
				.startCommand(0, 1).get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isConnected() && bea.got("Written offline") && Peer.status(app, "Written offline") == 1
						&& bea.got("Sent before login");
			}
		});
		assertTrue(PingManager.getInstanceFor(bea.connection).ping(me + "@" + Peer.HOST + "/Smack"));
		bea.connection.disconnect();
	}
}
