// Stand-in for Smack 3.x's Presence: a presence stanza; toString() names its type.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {
	public enum Type { available, unavailable }

	public enum Mode { available, dnd }

	private final Type type;
	private String status = null;
	private Integer priority = null;
	private Mode mode = null;

	public Presence(Type type) {
		this.type = type;
	}

	public Presence(Type type, String status, int priority, Mode mode) {
		this.type = type;
		this.status = status;
		this.priority = priority;
		this.mode = mode;
	}

	public String toXML() {
		StringBuilder xml = new StringBuilder(type == Type.unavailable ? "<presence type='unavailable'>" : "<presence>");
		if (status != null) {
			xml.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != null) {
			xml.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != Mode.available) {
			xml.append("<show>").append(mode).append("</show>");
		}
		return xml.append("</presence>").toString();
	}

	/**
	 * Names only the type; Smack 3's Presence adds the mode and status when they are set.
	 */
	public String toString() {
		return type.toString();
	}
}
