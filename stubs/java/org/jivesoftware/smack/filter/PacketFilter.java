// Stand-in for Smack 3.x's PacketFilter: which packets a listener takes.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {
	boolean accept(Packet packet);
}
