// Stand-in for Smack 3.x's SmackConfiguration: the ping interval is kept, no pings are sent.
package org.jivesoftware.smack;

public final class SmackConfiguration {
	/**
	 * The interval is ignored here, while Smack stores it as its default ping interval.
	 */
	public static void setDefaultPingInterval(int pingInterval) {
	}
}
