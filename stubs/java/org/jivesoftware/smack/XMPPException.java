// Stand-in for Smack 3.x's XMPPException: a failure of the XMPP client.
package org.jivesoftware.smack;

public class XMPPException extends Exception {
	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(Throwable cause) {
		super(cause);
	}
}
