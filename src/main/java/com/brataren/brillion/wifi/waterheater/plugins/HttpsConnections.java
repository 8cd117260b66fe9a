/*
 * Cordova plugin that accepts only the send action and runs it on a new thread named
 * httpsConnectionsThread, giving httpsThread the action, arguments and callback. Other actions
 * return false. While another app's activity is on top, every action is dropped with no thread and
 * no callback, and true is still returned.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import android.app.ActivityManager;
import android.content.ComponentName;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HttpsConnections extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if (isAppInBackground() == true) {

		} else {
			if (action.equals("send") == true) {
				Thread thread = new Thread(
						new httpsThread(action, args, callbackContext),
						"httpsConnectionsThread");
				thread.start();
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * An empty task list counts as foreground.
	 */
	private boolean isAppInBackground() {
		ActivityManager am = (ActivityManager) cordova.getActivity()
				.getSystemService(cordova.getActivity().ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo.isEmpty() == false) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (topActivity.getPackageName().equals(cordova.getActivity().getPackageName()) == false) {
				return true;
			}
		}

		return false;
	}
}
