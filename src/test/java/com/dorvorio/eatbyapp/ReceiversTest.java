/*
 * Covers the two receivers as the app reaches them. Running the NotifyService that launch starts
 * sends a GenerateNotifyReceiver broadcast and schedules a wake-up alarm for the next check.
 * Sending to ResetUpgradeReceiver clears the upgrade flag in prefs.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.text.format.DateUtils;

import com.dorvorio.eatbyapp.receiver.GenerateNotifyReceiver;
import com.dorvorio.eatbyapp.receiver.ResetUpgradeReceiver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The daily expiry alert and the upgrade reset. */
public class ReceiversTest extends AppTestCase {

	@Test
	public void expiryAlertArmsTheNextCheck() {
		launch();
		Intent service = shadowOf(app).getNextStartedService();
		// Runs the service that launch started, since Robolectric only records a service start.
		Robolectric.buildService(NotifyService.class, service).create().startCommand(0, 1);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent alert = sent.get(sent.size() - 1);
		assertEquals(GenerateNotifyReceiver.class.getName(), alert.getComponent().getClassName());

		// The time is taken before idle, so it reflects the moment the alarm was being armed.
		long now = System.currentTimeMillis();
		idle();
		long check = LocalDate.now().atTime(15, 0, 10).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Before 15:00:10 today the alarm is due at that time; otherwise it is due a day later, so
		// a run at 16:00 expects tomorrow's 15:00:10.
		assertEquals(now < check ? check : check + DateUtils.DAY_IN_MILLIS, alarm.getTriggerAtMs());
		// The alarm's pending intent targets the same receiver that the service broadcast to.
		assertEquals(GenerateNotifyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void resetUpgradeBroadcastClearsTheUpgrade() {
		prefs().setUpgraded(true);
		app.sendBroadcast(new Intent(app, ResetUpgradeReceiver.class));
		idle();
		assertFalse(prefs().isUpgraded());
	}
}
