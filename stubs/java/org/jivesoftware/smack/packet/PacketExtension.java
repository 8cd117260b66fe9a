// Stand-in for Smack 3.x's PacketExtension: XML that a message carries as it is.
package org.jivesoftware.smack.packet;

/**
 * Only toXML here; Smack 3's PacketExtension also declares getElementName and getNamespace.
 */
public interface PacketExtension {
	String toXML();
}
