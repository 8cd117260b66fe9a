// Stand-in for Smack 3.x's Packet: a stanza with its addresses.
package org.jivesoftware.smack.packet;

/**
 * Holds only to and from; Smack 3's Packet also carries a generated packet ID, extensions and an
 * error.
 */
public abstract class Packet {
	private String to = null;
	private String from = null;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public abstract String toXML();
}
