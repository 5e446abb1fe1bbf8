package com.bradero.linkedinChat.xmpp;

import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Answers each incoming ping with a RESULT IQ addressed back to its sender, under the ping's id.
 */
public class PingPacketListener implements PacketListener {
	private XMPPConnection connection;

	public PingPacketListener(final XMPPConnection connection) {
		this.connection = connection;
	}

	@Override
	public void processPacket(final Packet packet) {
		// A null packet gets no reply; it is only logged.
		if (packet == null) {
			Log.i("PingPacketListener", "Ping Packet is null");
		} else {
			// Reply with Smack's own ping packet, not the local Ping class
			final org.jivesoftware.smackx.ping.packet.Ping ping = new org.jivesoftware.smackx.ping.packet.Ping();
			ping.setTo(packet.getFrom());
			ping.setPacketID(packet.getPacketID());
			ping.setType(IQ.Type.RESULT);
			try {
				// If the connection has dropped, the reply is lost and only the stack trace is
				// printed.
				connection.sendPacket(ping);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
}
