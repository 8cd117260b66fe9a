// Stand-in for Smack 3.x's ConnectionConfiguration: where to connect, and the SSLContext that STARTTLS
// uses. The trust store setters are accepted and do nothing: the SSLContext decides what is trusted.
package org.jivesoftware.smack;

import javax.net.ssl.SSLContext;

public class ConnectionConfiguration {
	/**
	 * Smack's SecurityMode also has required and disabled.
	 */
	public enum SecurityMode { enabled }

	private final String host;
	private final int port;
	private SSLContext customSSLContext = null;

	public ConnectionConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getServiceName() {
		return host;
	}

	public SSLContext getCustomSSLContext() {
		return customSSLContext;
	}

	public void setCustomSSLContext(SSLContext context) {
		customSSLContext = context;
	}

	public void setDebuggerEnabled(boolean enabled) {
	}

	public void setSASLAuthenticationEnabled(boolean enabled) {
	}

	public void setSecurityMode(SecurityMode securityMode) {
	}

	public void setTruststoreType(String type) {
	}

	public void setTruststorePassword(String password) {
	}

	public void setTruststorePath(String path) {
	}
}
