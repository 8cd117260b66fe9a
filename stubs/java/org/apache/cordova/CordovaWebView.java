// Stand-in for Cordova 2.x's CordovaWebView (the host's web view): it takes each plugin result that
// reaches the host, prints it and keeps it for the host to read.
package org.apache.cordova;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.api.PluginResult;

public class CordovaWebView {
	public final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

	public void sendPluginResult(PluginResult result, String callbackId) {
		String line = callbackId + " " + result.getStatus() + " " + result.getMessage();
		System.out.println(line);
		results.add(line);
	}
}
