/*
 * Drives the LocalNotification plugin through Host and Robolectric's alarm manager. start, update
 * and stop take a JSON object with scheduletime, body and id. Each test checks the action's own
 * answer, the number of scheduled alarms, and whether the body comes back as a "notification"
 * result once Host.pass fires the alarm.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private final Host host = new Host();

	/**
	 * Wraps the JSON as the one string of an args array, then waits up to a second for the
	 * action's own result; notifications polled meanwhile are discarded.
	 */
	private String exec(String action, String json) throws Exception {
		host.exec("LocalNotification", action, "[\"" + json + "\"]");
		return host.next("LocalNotification " + action, 1);
	}

	private int scheduledAlarms() {
		return shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	@Test
	public void startShowsTheBodyWhenTheAlarmFires() throws Exception {
		// next lets up to three seconds pass, which fires the alarm, and reads the notification's
		// text.
		assertEquals("OK OK", exec("start", "{'scheduletime':1,'body':'Cook timer done','id':'upperCookTimer'}"));
		assertEquals("OK Cook timer done", host.next("notification", 3));
	}

	@Test
	public void stopCancelsTheAlarm() throws Exception {
		exec("start", "{'scheduletime':1,'body':'Cook timer done','id':'upperCookTimer'}");
		assertEquals("OK OK", exec("stop", "{'id':'upperCookTimer'}"));
		// After stop no alarm remains, and two seconds pass with no notification.
		assertEquals(0, scheduledAlarms());
		assertNull(host.next("notification", 2));
	}

	@Test
	public void updateMovesTheAlarmAndShowsTheNewBody() throws Exception {
		exec("start", "{'scheduletime':60,'body':'old body','id':'lowerCookTimer'}");
		assertEquals("OK OK", exec("update", "{'scheduletime':1,'body':'new body','id':'lowerCookTimer'}"));
		// update replaces the id's alarm instead of adding a second one, and the body it shows is
		// the new one.
		assertEquals(1, scheduledAlarms());
		assertEquals("OK new body", host.next("notification", 3));
	}

	@Test
	public void startAgainShowsTheNewBodyAndOtherIdsKeepTheirAlarms() throws Exception {
		exec("start", "{'scheduletime':60,'body':'old body','id':'upperCookTimer'}");
		exec("start", "{'scheduletime':60,'body':'first','id':'first'}");
		exec("start", "{'scheduletime':60,'body':'second','id':'second'}");
		// Three ids give three alarms; starting upperCookTimer again then has its new body as the
		// first notification.
		assertEquals(3, scheduledAlarms());
		exec("start", "{'scheduletime':1,'body':'new body','id':'upperCookTimer'}");
		assertEquals("OK new body", host.next("notification", 3));
	}

	@Test
	public void stopWithNothingScheduledAnswersError() throws Exception {
		// stop for an id that was never started answers ERROR with the message "error".
		assertEquals("ERROR error", exec("stop", "{'id':'upperCookTimer'}"));
	}
}
