// Stand-in for Cordova 2.x's PluginResult: a status and a message for one callback.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
	/**
	 * Cordova's Status also has NO_RESULT, INVALID_ACTION, JSON_EXCEPTION and other values; this
	 * class has only these two.
	 */
	public enum Status { OK, ERROR }

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public PluginResult(Status status, int message) {
		this(status, String.valueOf(message));
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, message.toString());
	}

	public PluginResult(Status status, JSONArray message) {
		this(status, message.toString());
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
