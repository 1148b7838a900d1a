/*
 * Broadcast receiver that, once the local time has reached 15:00:10, passes tomorrow's date to the
 * database's expiring-products count and, if that count is above zero, posts a notification that
 * opens EatByListActivity. Whether or not it notifies, it then sets an exact wake-up alarm that
 * sends the next broadcast to this same receiver at the next 15:00:10. Each run schedules the
 * following one, so the daily chain continues only while these alarms keep firing.
 */
package com.dorvorio.eatbyapp.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.dorvorio.eatbyapp.EatByListActivity;
import com.dorvorio.eatbyapp.R;
import com.dorvorio.eatbyapp.database.DatabaseHelper;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class GenerateNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("Receiver", "Invoked");
		
		TimeZone tz = TimeZone.getDefault();
		DatabaseHelper db = DatabaseHelper.getInstance(context);
		
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
		
		DateTime date_today = DateTime.today(tz);
		
		DateTime now = DateTime.now(tz);
		// Formatting to whole seconds drops fractions.
		DateTime current_dateTime = new DateTime(now.format("YYYY-MM-DD hh:mm:ss"));
		
		// Daily check time
		DateTime check_time = new DateTime(date_today.toString() + " 15:00:10");
		
		// Positive before the check time and zero or negative once it is reached; at 14:00:10 it
		// is 3,600,000 ms.
		long milis_diff = check_time.getMilliseconds(tz) - current_dateTime.getMilliseconds(tz);
		
		// The notification is raised once the check time has come today, as the alarm may be
		// delivered late.
		if (milis_diff <= 0) {

			// Tomorrow's date is passed as a YYYY-MM-DD string.
			int pro_count = db.getExpiringProductsCount(date_today.plusDays(1).format("YYYY-MM-DD"));
			if (pro_count > 0) {
				
				Log.i("Receiver", "Notified");
				
				// Request code 2 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
				// the list screen.
				PendingIntent notifyIntent = PendingIntent.getActivity(context, 2, 
						new Intent(context, EatByListActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
				
				notifyBuilder.setContentIntent(notifyIntent);
				
				notifyBuilder.setSmallIcon(R.drawable.ic_launcher);
				notifyBuilder.setContentTitle("EatBy Alert");
				notifyBuilder.setContentText("Food expiring! Please check your app.");
				notifyBuilder.setAutoCancel(true);
				
				NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 1 makes a new alert replace the previous one rather than stack
				// beside it.
				notifyManager.notify(1, notifyBuilder.build());
			}
		}
		
		AlarmManager notifyAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
		// receiver, so the set call below leaves a single check pending.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, 
				new Intent(context, GenerateNotifyReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		
		// At 14:00:10 the diff is 3,600,000 ms, so now plus diff lands at 15:00:10 today. At
		// 16:00:10 the diff is -3,600,000, so now plus 86,400,000 minus 3,600,000 lands at
		// 15:00:10 tomorrow.
		if (check_time.isInTheFuture(tz)) {
			
			notifyAlarm.set(AlarmManager.RTC_WAKEUP, current_dateTime.getMilliseconds(tz) + milis_diff, alarmIntent);
			Log.i("Receiver", "Condition_1");
		}
		else {
			
			// Check time already passed today, schedule for tomorrow
			notifyAlarm.set(AlarmManager.RTC_WAKEUP, current_dateTime.getMilliseconds(tz) + DateUtils.DAY_IN_MILLIS + milis_diff, alarmIntent);
			Log.i("Receiver", "Condition_2");
		}
	}
}
