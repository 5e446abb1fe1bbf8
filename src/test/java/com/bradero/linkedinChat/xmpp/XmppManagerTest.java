package com.bradero.linkedinChat.xmpp;

import static com.bradero.linkedinChat.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The rules chat rests on: when an incoming message notifies, with or without sound; last activity. */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {
	Application app = RuntimeEnvironment.getApplication();
	String me = Peer.newName();
	XmppManager manager;
	Peer bea;
	String id;
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void signIn() throws Exception {
		AppPreferences.saveUser(app, me, "pw");
		bea = new Peer();
		manager = XmppManager.getInstance(Peer.HOST, 5222);
		manager.init(app);
		manager.performLogin(me, "pw");
	}

	@After
	public void tearDown() throws Exception {
		manager.destroy();
		if (bea.connection.isConnected())
			bea.connection.disconnect();
	}

	void receive(final String body) throws Exception {
		bea.send(me, body, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Peer.status(app, body) == 0;
			}
		});
		Thread.sleep(300);
	}

	Notification notified() {
		return shadowOf(nm).getNotification(Integer.parseInt(id));
	}

	@Test
	public void notifiesOnlyOffScreenWithTheSettingOnAndSoundAsSet() throws Exception {
		id = bea.addAsContact(app, me);
		Globals.currentChatWindowBuddyUserName = bea.name;
		receive("on screen");
		assertNull(notified());
		Globals.currentChatWindowBuddyUserName = "";
		AppPreferences.saveNotificationPref(app, false);
		receive("notifications off");
		assertNull(notified());
		AppPreferences.saveNotificationPref(app, true);
		AppPreferences.saveSoundPref(app, false);
		receive("silent");
		assertEquals("silent", notified().extras.getString(Notification.EXTRA_TEXT));
		assertNull(nm.getNotificationChannel(notified().getChannelId()).getSound());
		AppPreferences.saveSoundPref(app, true);
		receive("with sound");
		assertNotNull(nm.getNotificationChannel(notified().getChannelId()).getSound());
	}

	@Test
	public void lastActivityIsZeroOnlineThenSecondsAndMinusOneUnknown() throws Exception {
		assertEquals(-1, manager.getLastAcivity(Peer.newName()));
		assertFalse(manager.isUserAllowed(bea.name));
		manager.addRoster(bea.name, "Bea");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return manager.getLastAcivity(bea.name) == 0;
			}
		});
		assertTrue(manager.isUserAllowed(bea.name));
		bea.connection.disconnect();
		Thread.sleep(1500);
		long seconds = manager.getLastAcivity(bea.name);
		assertTrue(seconds >= 1 && seconds < 60);
	}
}
