package com.bradero.linkedinChat.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bradero.linkedinChat.database.DataProvider;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The contact's side of a chat: a plain Smack session on the loopback Prosody, keeping what it receives. */
public class Peer {
	public static final String HOST = System.getProperty("linkedinChat.serverHost");
	public final String name = newName();
	public final XMPPTCPConnection connection;
	public final List<String> received = new CopyOnWriteArrayList<String>();

	public static String newName() {
		return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	public Peer() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, 5222, HOST);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connection = new XMPPTCPConnection(config);
		connection.connect();
		AccountManager.getInstance(connection).createAccount(name, "pw");
		connection.login(name, "pw");
		connection.getRoster(); // made here, it accepts subscription requests
		DeliveryReceiptManager.getInstanceFor(connection).enableAutoReceipts();
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				received.add(packet.toXML().toString());
			}
		}, new MessageTypeFilter(Message.Type.chat));
	}

	/** A chat message to the user: the body if not null, and the chat state if not null. */
	public void send(String user, String body, ChatState state) throws Exception {
		Message m = new Message(user + "@" + HOST, Message.Type.chat);
		m.setBody(body);
		if (state != null)
			m.addExtension(new ChatStateExtension(state));
		connection.sendPacket(m);
	}

	public boolean got(String text) {
		return received.toString().contains(text);
	}

	/** Stores this peer as a registered contact of the signed-in user; returns the row _id. */
	public String addAsContact(Context context, String user) {
		ContentValues v = new ContentValues();
		v.put(DataProvider.COL_USER_ID, user);
		v.put(DataProvider.COL_JID, name);
		v.put(DataProvider.COL_LINKEDIN_ID, name);
		v.put(DataProvider.COL_FIRST_NAME, "Bea");
		v.put(DataProvider.COL_LAST_NAME, "Peer");
		v.put(DataProvider.COL_IS_REGISTERED, 1);
		return context.getContentResolver().insert(DataProvider.CONTENT_URI_CONTACTS, v).getLastPathSegment();
	}

	public static String contactField(Context context, String id, String column) {
		Cursor c = context.getContentResolver().query(DataProvider.CONTENT_URI_CONTACTS, null, "_id = ?",
				new String[] { id }, null);
		c.moveToFirst();
		return c.getString(c.getColumnIndex(column));
	}

	public static int status(Context context, String body) {
		Cursor c = context.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, "msg = ?",
				new String[] { body }, null);
		return c.moveToFirst() ? c.getInt(c.getColumnIndex(DataProvider.COL_DELIVERY_STATUS)) : -1;
	}
}
