// Stand-in for Smack 3.x's SmackConfiguration: the ping interval is kept, no pings are sent.
package org.jivesoftware.smack;

public final class SmackConfiguration {
	private static int defaultPingInterval = 1800;

	public static void setDefaultPingInterval(int pingInterval) {
		defaultPingInterval = pingInterval;
	}
}
