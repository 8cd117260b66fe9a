// Stand-in for Smack 3.x's PacketListener: takes the packets that its filter accepts.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {
	void processPacket(Packet packet);
}
