// Stand-in for Smack 3.x's Roster: the roster items that the server sends, the last presence of each
// contact, and the subscription mode (accept_all answers subscribe with subscribed).
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class Roster {
	public enum SubscriptionMode { accept_all, manual }

	/**
	 * Starts as manual, and there is no reject_all; Smack 3's Roster starts with accept_all as its
	 * default mode.
	 */
	private SubscriptionMode subscriptionMode = SubscriptionMode.manual;
	private final Map<String, RosterEntry> entries = new ConcurrentHashMap<String, RosterEntry>();
	private final Map<String, Presence> presences = new ConcurrentHashMap<String, Presence>();
	private final List<RosterListener> listeners = new CopyOnWriteArrayList<RosterListener>();

	public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
		this.subscriptionMode = subscriptionMode;
	}

	SubscriptionMode getSubscriptionMode() {
		return subscriptionMode;
	}

	public void addRosterListener(RosterListener listener) {
		listeners.add(listener);
	}

	public Collection<RosterEntry> getEntries() {
		return new ArrayList<RosterEntry>(entries.values());
	}

	public Presence getPresence(String user) {
		Presence presence = presences.get(StringUtils.parseBareAddress(user));
		if (presence == null) {
			presence = new Presence(Presence.Type.unavailable);
			presence.setFrom(user);
		}
		return presence;
	}

	void setEntry(String user, String name, String subscription) {
		if ("remove".equals(subscription)) {
			entries.remove(user);
		} else {
			entries.put(user, new RosterEntry(user, name));
		}
	}

	void setPresence(Presence presence) {
		// Only the latest presence per bare JID is kept, whatever its resource; Smack 3 keeps one
		// presence per resource and getPresence answers the one of highest priority.
		presences.put(StringUtils.parseBareAddress(presence.getFrom()), presence);
		for (RosterListener listener : listeners) {
			listener.presenceChanged(presence);
		}
	}
}
