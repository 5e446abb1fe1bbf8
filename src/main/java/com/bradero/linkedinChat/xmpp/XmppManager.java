/*
 * Keeps one XMPP connection for the whole process, behind getInstance. init must run before any
 * call that touches the database, notifications or broadcasts, because context stays null until
 * then. Outgoing text passes sendMessage, then send, then getChat. getChat reuses the Chat that
 * the chatCreated listener cached in chats. Incoming text flows through
 * chatListener.processMessage into receive. The message row _id links the database to stanzas:
 * send writes it as the packet id, and the receipt listener reads it back.
 */
package com.bradero.linkedinChat.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.bradero.linkedinChat.ChatActivity;
import com.bradero.linkedinChat.R;
import com.bradero.linkedinChat.database.ContactsDatabaseHelper;
import com.bradero.linkedinChat.database.DataProvider;
import com.bradero.linkedinChat.database.MessageDataBaseHelper;
import com.bradero.linkedinChat.globals.Globals;
import com.bradero.linkedinChat.services.ConnectionService;
import com.bradero.linkedinChat.settings.AppPreferences;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's one XMPP session (Smack 4.0). Sent messages are stored first at delivery status 0
 * (pending), become 2 once sent and 1 when the contact's delivery receipt comes back; the
 * message row _id is the stanza id, so a receipt names the row it confirms. Incoming messages
 * are stored, notified and chat states broadcast as ConnectionService.TYPING_ACTION.
 */
public class XmppManager {
	/**
	 * This is the process-wide singleton. getInstance and destroy both lock XmppManager.class, so
	 * a call made after destroy builds a fresh manager with a new connection.
	 */
	private static XmppManager instance;

	private final String host;
	private final XMPPTCPConnection connection;
	/**
	 * Keyed by bare JID, so every resource of one contact maps to the same Chat.
	 */
	private final Map<String, Chat> chats = new ConcurrentHashMap<String, Chat>();
	/**
	 * This is the application context set by init. The receipt and chat listeners read it, so they
	 * depend on init having run before traffic arrives.
	 */
	private Context context;

	/**
	 * Only the first call's host and port count. Later calls get the same instance whatever they
	 * pass, until destroy clears it.
	 */
	public static synchronized XmppManager getInstance(String host, int port) {
		if (instance == null)
			instance = new XmppManager(host, port);
		return instance;
	}

	/**
	 * host is both the server's address and its XMPP domain. Listeners are added once here, so
	 * they outlive reconnects of the same connection.
	 */
	private XmppManager(String host, int port) {
		this.host = host;
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, host);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connection = new XMPPTCPConnection(config);

		// Server pings are parsed into the local Ping and answered by PingPacketListener.
		ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		connection.addPacketListener(new PingPacketListener(connection), new PingPacketFilter());

		// Created now so the manager is attached to the connection before any chat exists.
		// sendUserTypingStatus later fetches this same instance.
		ChatStateManager.getInstance(connection);
		ChatManager.getInstanceFor(connection).addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				// Every chat gets chatListener and is cached under the participant's bare JID.
				// This covers chats opened by getChat and chats opened by an incoming message. For
				// example, "bea@host/phone" is stored as "bea@host".
				chat.addMessageListener(chatListener);
				chats.put(StringUtils.parseBareAddress(chat.getParticipant()), chat);
			}
		});

		DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(connection);
		// With auto receipts on, this side answers the contact's receipt requests without further
		// code.
		receipts.enableAutoReceipts();
		receipts.addReceiptReceivedListener(new ReceiptReceivedListener() {
			@Override
			public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
				try {
					// receiptId is the packet id that send set from the row _id. For example, a
					// receipt for "42" moves row 42 to 1 (delivered).
					MessageDataBaseHelper.updateDeliveryStatus(context, Long.parseLong(receiptId), 1);
				} catch (NumberFormatException e) {
					// Not the id of a message this app stored.
				}
			}
		});
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Connects and logs in; a user the server does not know yet is registered in-band first.
	 * Login sends the available presence, and subscription requests are accepted.
	 */
	public void performLogin(String user, String password) {
		try {
			// Connects only when not already connected. A later call after a drop therefore reuses
			// this connection and the listeners added in the constructor.
			if (!connection.isConnected())
				connection.connect();
			// A session that is already logged in needs nothing more, so repeated calls return
			// here.
			if (connection.isAuthenticated())
				return;
			try {
				// Registration is tried on every login. For an existing user, the server's error
				// is caught just below and login goes ahead.
				AccountManager.getInstance(connection).createAccount(user, password);
			} catch (XMPPException.XMPPErrorException e) {
				// conflict: the server knows the user already.
			}
			connection.login(user, password);
			// With accept_all, incoming subscription requests are approved without asking the
			// user.
			connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		} catch (Exception e) {
			// Failures are only printed. Callers learn the outcome through isConnected.
			e.printStackTrace();
		}
	}

	/**
	 * Sends the signed-in user's messages still at 0 (pending).
	 */
	public void sendPendingMessages() {
		// Picks the signed-in user's rows still at 0. These are rows stored while offline, or
		// reset by a failed send.
		Cursor c = context.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null,
				DataProvider.COL_FROM + " = ? AND " + DataProvider.COL_DELIVERY_STATUS + " = 0",
				new String[] { AppPreferences.getUserName(context) }, null);
		// COL_TO holds a user name, which toJid turns into a full JID. send returns at once when
		// not connected, so such rows stay at 0 for the next call.
		while (c.moveToNext())
			send(c.getLong(c.getColumnIndex(DataProvider.COL_ID)),
					c.getString(c.getColumnIndex(DataProvider.COL_MSG)),
					toJid(c.getString(c.getColumnIndex(DataProvider.COL_TO))));
		c.close();
	}

	public void destroy() {
		synchronized (XmppManager.class) {
			// The singleton is cleared before disconnecting, so the next getInstance builds a new
			// manager even if disconnect throws.
			instance = null;
		}
		try {
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		// Being connected but not yet logged in counts as offline, so send keeps messages pending
		// until login completes.
		return connection.isConnected() && connection.isAuthenticated();
	}

	/**
	 * Stores the message at 0 (pending) and sends it when connected; otherwise
	 * sendPendingMessages sends it after the next login.
	 */
	public void sendMessage(String body, String jid) {
		// insert returns the new row _id as a string. The recipient is stored as a user name only,
		// because parseName drops the domain and resource.
		String id = MessageDataBaseHelper.insert(context, AppPreferences.getUserName(context),
				StringUtils.parseName(jid), body);
		send(Long.parseLong(id), body, jid);
	}

	private void send(long id, String body, String jid) {
		// When offline, the row stays at 0, and sendPendingMessages sends it after the next login.
		if (!isConnected())
			return;
		Message message = new Message(jid, Message.Type.chat);
		// Using the row _id as the packet id is what lets the receipt listener find this row
		// again.
		message.setPacketID(String.valueOf(id));
		message.setBody(body);
		// Adds a receipt request, so the contact's client answers with a receipt that carries this
		// packet id.
		DeliveryReceiptManager.addDeliveryReceiptRequest(message);
		// Marked sent first, as the receipt (1) can come back before sendMessage returns.
		MessageDataBaseHelper.updateDeliveryStatus(context, id, 2);
		try {
			getChat(jid).sendMessage(message);
		} catch (Exception e) {
			// On failure the row goes back to 0, so sendPendingMessages retries it later.
			MessageDataBaseHelper.updateDeliveryStatus(context, id, 0);
			e.printStackTrace();
		}
	}

	/**
	 * 0 when the contact is online, else the seconds since their last activity; -1 when unknown:
	 * the server refuses it, or answers 0 because it has not seen them leave since it started.
	 */
	public long getLastAcivity(String jid) {
		try {
			// An available presence returns 0. Otherwise the last-activity query decides: 3600
			// returns 3600, and 0 becomes -1. Any exception also gives -1.
			if (connection.getRoster().getPresence(toJid(jid)).isAvailable())
				return 0;
			long seconds = LastActivityManager.getInstanceFor(connection)
					.getLastActivity(toJid(jid)).getIdleTime();
			return seconds > 0 ? seconds : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public boolean isUserAllowed(String jid) {
		// A bare user name gets "@" plus host appended first. Only JIDs already in the roster
		// return true.
		return connection.getRoster().contains(toJid(jid));
	}

	public void sendUserTypingStatus(String jid, boolean isComposing) {
		try {
			// Sent in the contact's chat, which getChat creates if needed. true maps to composing
			// and false to paused.
			ChatStateManager.getInstance(connection).setCurrentState(
					isComposing ? ChatState.composing : ChatState.paused, getChat(jid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A message without a body, so the contact's app does not store it as a chat line.
	 */
	public void sendVideoCallStatus(String jid, String status, String connectionID) {
		Message message = new Message(jid, Message.Type.chat);
		// Both values travel as Jive properties on a message that has no body.
		JivePropertiesManager.addProperty(message, "videoCallStatus", status);
		JivePropertiesManager.addProperty(message, "connectionID", connectionID);
		try {
			connection.sendPacket(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A roster entry for the user, which also sends them a subscription request.
	 */
	public void addRoster(String user, String name) {
		try {
			// The null groups argument creates the entry outside any group.
			connection.getRoster().createEntry(toJid(user), name, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String toJid(String user) {
		// With host "chat", "bea" becomes "bea@chat", while "bea@other" is returned unchanged.
		return user.contains("@") ? user : user + "@" + host;
	}

	private Chat getChat(String jid) {
		// Looked up by bare address, so "bea@host" and "bea@host/phone" share one cached Chat.
		Chat chat = chats.get(StringUtils.parseBareAddress(jid));
		// createChat calls chatCreated, which keeps the chat for the next message.
		return chat != null ? chat : ChatManager.getInstanceFor(connection).createChat(jid, null);
	}

	/**
	 * One listener serves every chat, because chatCreated attaches it to each. It handles both
	 * bodies and chat-state changes.
	 */
	private final ChatStateListener chatListener = new ChatStateListener() {
		// The sender is kept as a user name only. For example, parseName of "bea@host/phone" gives
		// "bea".
		@Override
		public void processMessage(Chat chat, Message message) {
			// Chat states, receipts and call statuses come without a body.
			if (message.getBody() != null)
				receive(StringUtils.parseName(message.getFrom()), message.getBody());
		}

		@Override
		public void stateChanged(Chat chat, ChatState state) {
			Intent intent = new Intent(ConnectionService.TYPING_ACTION);
			// setPackage limits the broadcast to this app's own receivers.
			intent.setPackage(context.getPackageName());
			intent.putExtra("participant", chat.getParticipant());
			// composing is sent as "typing". Other states are sent by their enum name, for example
			// "paused" or "active".
			intent.putExtra("chatState", state == ChatState.composing ? "typing" : state.name());
			context.sendBroadcast(intent);
		}
	};

	/**
	 * Stores an incoming message and, unless that chat is on screen or notifications are off,
	 * notifies it with the contact's row _id as the notification id.
	 */
	private void receive(String from, String body) {
		// The message is on screen when the open chat window belongs to this sender's user name.
		// In that case no notification is posted.
		boolean notify = !from.equals(Globals.currentChatWindowBuddyUserName)
				&& AppPreferences.getNotificationPref(context);
		// The row is stored whether or not a notification follows, with the sender first and the
		// signed-in user as recipient.
		MessageDataBaseHelper.insert(context, from, AppPreferences.getUserName(context), body);
		if (!notify)
			return;
		Cursor c = ContactsDatabaseHelper.getBuddyFromUserName(context, from);
		// When the sender has no contact row, the message is stored but no notification is posted.
		if (c.moveToFirst()) {
			int buddyId = c.getInt(c.getColumnIndex(DataProvider.COL_ID));
			Intent intent = new Intent(context, ChatActivity.class);
			intent.putExtra("buddyid", String.valueOf(buddyId));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The PendingIntent request code is buddyId, so each contact gets its own intent.
			// FLAG_UPDATE_CURRENT refreshes the buddyid extra on an existing one.
			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.top_blink_logo)
					.setContentTitle(c.getString(c.getColumnIndex(DataProvider.COL_FIRST_NAME)) + " "
							+ c.getString(c.getColumnIndex(DataProvider.COL_LAST_NAME)))
					.setContentText(body)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, buddyId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean sound = AppPreferences.getSoundPref(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// A channel's sound is fixed once made, so each sound setting has its own channel.
				String channelId = sound ? "messages" : "messages_silent";
				NotificationChannel channel = new NotificationChannel(channelId,
						sound ? "Messages" : "Messages without sound",
						NotificationManager.IMPORTANCE_DEFAULT);
				if (!sound)
					channel.setSound(null, null);
				// Creating a channel that already exists leaves its sound unchanged. The separate
				// ids per sound setting are what make the setting take effect.
				manager.createNotificationChannel(channel);
				builder.setChannelId(channelId);
			} else if (sound) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			// The notification id is buddyId, so a newer message from the same contact replaces
			// the earlier notification.
			manager.notify(buddyId, builder.getNotification());
		}
		// Closed on both paths, whether or not a contact row was found.
		c.close();
	}
}
