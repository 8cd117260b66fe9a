/*
 * Plays Cordova's role for Robolectric tests. plugin creates each plugin from its simple class
 * name in this package, initializes it with this host and the one shared CordovaWebView, then
 * caches it. exec calls execute with a callback id of "plugin action", and results collect in the
 * web view's queue. next drains that queue, while pass advances real time and looper time in 100
 * ms steps, firing alarms that are due and turning shown notifications into results under the id
 * "notification".
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does Cordova's part for the tests and the example: creates each plugin once, initializes it, calls
 * execute, and lets time pass as Android would. Every result that reaches the host is printed.
 */
public class Host implements CordovaInterface {
	/**
	 * One activity set up per Host; it supplies the alarm and notification services that pass
	 * reads and that plugins get through getActivity.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final CordovaWebView webView = new CordovaWebView();
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public Activity getActivity() {
		return activity;
	}

	CordovaPlugin plugin(String name) throws Exception {
		CordovaPlugin plugin = plugins.get(name);
		if (plugin == null) {
			// Needs a public no-argument constructor; an unknown name throws
			// ClassNotFoundException out of exec.
			plugin = (CordovaPlugin) Class.forName(getClass().getPackage().getName() + "." + name).getDeclaredConstructor().newInstance();
			plugin.initialize(this, webView);
			plugins.put(name, plugin);
		}
		return plugin;
	}

	/** Calls execute with a callback named "plugin action" */
	boolean exec(String plugin, String action, String args) throws Exception {
		return plugin(plugin).execute(action, new JSONArray(args), new CallbackContext(plugin + " " + action, webView));
	}

	/** Lets this much real time pass with the main looper in step, and fires the alarms that fall due */
	void pass(long millis) throws InterruptedException {
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Works in whole 100 ms steps: millis of 250 runs passed = 0, 100 and 200, so it takes
		// three steps and 300 ms.
		for (long passed = 0; passed < millis; passed += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
				// Alarms are compared with the wall clock, which Thread.sleep has moved on; idling
				// the looper after each firing lets the broadcast reach its receiver before
				// notifications are read.
				if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
					shadowOf(alarmManager).fireAlarm(alarm);
					shadowOf(Looper.getMainLooper()).idle();
				}
			}
			// Shows the notifications as the user sees them, then clears them
			for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
				webView.sendPluginResult(new PluginResult(PluginResult.Status.OK, "" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)), "notification");
			}
			notificationManager.cancelAll();
		}
	}

	/** Lets time pass until the next result of this callback reaches the host, passing over others: its status and message, or null */
	String next(String callbackId, int seconds) throws InterruptedException {
		// seconds * 10 rounds of 100 ms; results for other callbacks are polled and thrown away,
		// not kept for later calls.
		for (int i = 0; i < seconds * 10; i++) {
			String result;
			while ((result = webView.results.poll()) != null) {
				if (result.startsWith(callbackId + " ")) {
					// For id "X send", the queued line "X send OK success" gives "OK success".
					return result.substring(callbackId.length() + 1);
				}
			}
			pass(100);
		}
		return null;
	}
}
