// Stand-in for Smack 3.x's RosterEntry: one roster item, its JID and its name.
package org.jivesoftware.smack;

public class RosterEntry {
	private final String user;
	private final String name;

	RosterEntry(String user, String name) {
		this.user = user;
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public String getName() {
		return name;
	}
}
