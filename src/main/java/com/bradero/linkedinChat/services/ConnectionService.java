/*
 * Android service that owns the XMPP session for the app. Each start command calls connect(),
 * which starts a worker thread that builds the XmppManager, logs in with the user name and
 * password saved in AppPreferences, and then sends pending messages. Bound clients get this
 * instance through ConnectionServiceBinder and call methods that hand off to the manager. Most of
 * these methods turn a bare buddy name into a full address by appending "@" and the server host.
 * The xmppManager field stays null until the worker thread sets it, and onDestroy tears the
 * manager down.
 */
package com.bradero.linkedinChat.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bradero.linkedinChat.database.MessageDataBaseHelper;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.settings.AppPreferences;
import com.bradero.linkedinChat.xmpp.XmppManager;

import org.jivesoftware.smack.XMPPConnection;

public class ConnectionService extends Service {
	/**
	 * Returned by onBind; a local client casts it to ConnectionServiceBinder and calls
	 * getService() to reach this instance.
	 */
	private final IBinder mBinder = new ConnectionServiceBinder();
	public static final String TYPING_ACTION = "TYPING_ACTION";
	public static final String FILE_UPLOAD_PROGRESS = "FILE_UPLOAD_PROGRESS";
	/**
	 * Assigned only on the worker thread started by connect().
	 */
	XmppManager xmppManager;
	public XMPPConnection connection;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The system recreates the service after killing it and calls onStartCommand again,
		// possibly with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void connect() {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				// Port 5222 is the standard XMPP client port.
				xmppManager = XmppManager.getInstance(Globals.SERVER_HOST, 5222);
				xmppManager.init(getBaseContext());

				xmppManager.performLogin(AppPreferences.getUserName(getBaseContext()), 
						AppPreferences.getPassword(getBaseContext()));
				// Runs after performLogin on the same thread, so queued messages go out only once
				// login has been attempted.
				xmppManager.sendPendingMessages();
			}

		});
		t.start();

	}

	@Override
	public void onDestroy() {

		Log.i("ConnectionService", "onDestroy");
		if (xmppManager != null)
			xmppManager.destroy();

		super.onDestroy();
	}

	public class ConnectionServiceBinder extends Binder {
		public ConnectionService getService() {
			return ConnectionService.this;
		}
	}

	public boolean isConnected() {
		// False while the worker thread has not yet created the manager, not just while the link
		// is down.
		return xmppManager != null && xmppManager.isConnected();
	}

	public void sendMessage(final String msgBody, final String buddyJID) {
		// Before connect() has made the manager, the message is stored as pending (0), and
		// sendPendingMessages sends it after login.
		if (xmppManager == null) {
			MessageDataBaseHelper.insert(getBaseContext(), AppPreferences.getUserName(getBaseContext()),
					buddyJID, msgBody);
			return;
		}
		try {

			// For example, a buddy "bob" is sent to "bob@" followed by Globals.SERVER_HOST.
			xmppManager.sendMessage(msgBody, buddyJID+ "@"+Globals.SERVER_HOST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getLastAcivity(String BuddyJid) {

		// Returns -1 when the manager does not exist yet.
		return xmppManager != null ? xmppManager.getLastAcivity(BuddyJid) : -1;
	}

	/**
	 * From here on, each method calls xmppManager with no null check, so callers must wait until
	 * connect()'s thread has created it.
	 */
	public boolean isUserAllowed(String userJid) {

		return xmppManager.isUserAllowed(userJid);
	}

	public void sendUserTypingStatus(String buddyJID, boolean isComposing) {
		xmppManager.sendUserTypingStatus(buddyJID + "@" + Globals.SERVER_HOST, isComposing);
	}

	public void sendVideoCallStatus(String buddyJID, String statusString, String connectionID) {
		xmppManager.sendVideoCallStatus(buddyJID + "@"+Globals.SERVER_HOST, statusString, connectionID);
	}

	public void addRoster(String userName) {
		// The same user name is passed for both arguments.
		xmppManager.addRoster(userName, userName);
	}

}
