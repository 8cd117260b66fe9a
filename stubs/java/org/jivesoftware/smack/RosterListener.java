// Stand-in for Smack 3.x's RosterListener: told of each presence change of a roster entry.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Presence;

/**
 * Only presenceChanged here; Smack 3's RosterListener also declares entriesAdded, entriesUpdated
 * and entriesDeleted.
 */
public interface RosterListener {
	void presenceChanged(Presence presence);
}
