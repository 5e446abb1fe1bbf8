/*
 * Supplies the child element of a ping IQ: an empty ping element in the urn:xmpp:ping namespace.
 */
package com.bradero.linkedinChat.xmpp;

import org.jivesoftware.smack.packet.IQ;

/**
 * An XMPP ping (urn:xmpp:ping), the IQ that PingProvider returns and PingPacketFilter matches.
 */
public class Ping extends IQ {
	@Override
	public CharSequence getChildElementXML() {
		return "<ping xmlns='urn:xmpp:ping'/>";
	}
}
