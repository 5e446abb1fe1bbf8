/*
 * Smack IQ provider that returns a new, empty Ping of this package for every IQ it is asked to
 * parse, without reading the XML.
 */
package com.bradero.linkedinChat.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {
	public PingProvider() {
		super();
	}

	@Override
	public IQ parseIQ(final XmlPullParser xmlPullParser) throws Exception {
		return new Ping();
	}
}
