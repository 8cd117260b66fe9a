// Stand-in for Cordova 2.x's CallbackContext: hands results to the host's web view. A result without
// keepCallback finishes the callback, and later results on it are dropped, as Cordova does.
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;

public class CallbackContext {
	private final String callbackId;
	private final CordovaWebView webView;
	private boolean finished = false;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public synchronized void sendPluginResult(PluginResult pluginResult) {
		if (finished) {
			return;
		}
		finished = !pluginResult.getKeepCallback();
		webView.sendPluginResult(pluginResult, callbackId);
	}

	public void success(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	public void error(int message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
