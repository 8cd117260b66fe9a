/*
 * Wraps whatever addBody last stored in body tags, unescaped; before any addBody call, toXML puts
 * the word null between them.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Puts the request XML, as XML and not as escaped text, inside the message's body
 */
public class XMLExtension implements PacketExtension {
	private String body = null;

	public void addBody(String body) {
		this.body = body;
	}

	public String toXML() {
		return "<body>" + body + "</body>";
	}
}
