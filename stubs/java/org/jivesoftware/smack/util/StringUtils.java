// Stand-in for Smack 3.x's StringUtils: JID and XML helpers.
package org.jivesoftware.smack.util;

public class StringUtils {
	public static String parseBareAddress(String jid) {
		int slash = jid == null ? -1 : jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/**
	 * A null text throws here, while Smack 3's escapeForXML returns null.
	 */
	public static String escapeForXML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String unescapeFromXML(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
