// Stand-in for Smack 3.x's Message: a message stanza. Its body reads as Smack 3 reads it: the text,
// with the word null at each start and end tag of an element inside the body.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {
	public enum Type { normal, chat, groupchat, headline, error }

	private final Type type;
	private String body = null;
	private final List<PacketExtension> extensions = new ArrayList<PacketExtension>();

	public Message(String to, Type type) {
		setTo(to);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void addExtension(PacketExtension extension) {
		extensions.add(extension);
	}

	public String toXML() {
		// Writes only to and type, even type='normal'; Smack 3 also writes id and from, leaves out
		// a null to and omits a normal type.
		StringBuilder xml = new StringBuilder("<message to='" + StringUtils.escapeForXML(getTo()) + "' type='" + type + "'>");
		if (body != null) {
			xml.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
		}
		for (PacketExtension extension : extensions) {
			xml.append(extension.toXML());
		}
		return xml.append("</message>").toString();
	}
}
