/*
 * Smack packet filter that accepts only packets of this package's Ping type and logs each one it
 * accepts.
 */
package com.bradero.linkedinChat.xmpp;

import android.util.Log;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketFilter implements PacketFilter {
	@Override
	public boolean accept(Packet packet) {
		if (packet instanceof Ping){
			Log.i("PingPacketFilter", "Ping request received.");
			return true;
		}
		else return false;
	}
}
