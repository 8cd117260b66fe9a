/*
 * Cordova plugin that schedules and cancels one-shot alarms, keyed by a caller-chosen id, that
 * broadcast a message to LocalNotificationReceiver. start builds a broadcast PendingIntent with a
 * request code from convertId and sets an RTC_WAKEUP alarm; stop cancels the stored intent for an
 * id; update reruns start. The id map lives only in this instance, so stop knows only alarms
 * started through it.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocalNotification extends CordovaPlugin{
	
	private final String TAG = "[PGP] LocalNotificationPlugin";
	private HashMap<String, PendingIntent> pendingIntents = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		int scheduleTime;
		String message = "";
		String id;
		
		if(pendingIntents == null) {
			pendingIntents = new HashMap<String, PendingIntent>();
		}
		
		AlarmManager am = (AlarmManager) cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
		
		if(action.equals("start")){
			JSONTokener configData = new JSONTokener(args.getString(0));
			JSONObject receiveData = (JSONObject) configData.nextValue();
		
			scheduleTime = receiveData.optInt("scheduletime", 0);
			message = receiveData.optString("body", "");
			id = receiveData.optString("id", "");
			
			// Removing the old entry and reusing the same request code with FLAG_UPDATE_CURRENT
			// makes a repeated id replace the earlier alarm and its message.
			if(pendingIntents.size() > 0) {
				pendingIntents.remove(id);
			}
			
			Intent intent = new Intent(cordova.getActivity(),
					LocalNotificationReceiver.class);
			intent.putExtra("message", message);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					cordova.getActivity(),  convertId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			pendingIntents.put(id, pendingIntent);
			
			// scheduletime is in seconds, so 90 fires 90000 ms from now. A missing value gives 0
			// and fires at once.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + scheduleTime * 1000, pendingIntent);
			callbackContext.success("OK");
			
		} else if(action.equals("stop")){
			
			JSONTokener configData = new JSONTokener(args.getString(0));
			JSONObject receiveData = (JSONObject) configData.nextValue();
			id = receiveData.optString("id", "");
			
			// stop reports an error only when no alarm is stored at all.
			if(pendingIntents.size() == 0) {
				callbackContext.error("error");
				
			}else {
				
				PendingIntent pendingIntent = pendingIntents.remove(id);
				
				am.cancel(pendingIntent);
				
				callbackContext.success("OK");
			}
		} else if(action.equals("update")) {
			// start replaces the alarm of the same id and its body
			return execute("start", args, callbackContext);
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * Four fixed ids map to 1 to 4, and any other id falls back to its String hash code. Distinct
	 * ids therefore normally get distinct request codes and do not overwrite each other's alarms.
	 */
	private int convertId(String id){
		int returnId = id.hashCode();
		
		if(id.equals("upperCookTimer")) {
			returnId = 1;
		} else if(id.equals("lowerCookTimer")) {
			returnId = 2;
		} else if(id.equals("upperDisplayTimer")) {
			returnId = 3;
		} else if(id.equals("lowerDisplayTimer")){
			returnId = 4;
		}
		
		return returnId;
	}
}
