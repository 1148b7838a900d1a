/*
 * Sends a broadcast to GenerateNotifyReceiver whenever the service is started, its task is
 * removed, memory is trimmed or it is destroyed, so the receiver runs on each of these events.
 * START_STICKY asks the system to recreate the service after it is killed, which sends the
 * broadcast again.
 */
package com.dorvorio.eatbyapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorvorio.eatbyapp.receiver.GenerateNotifyReceiver;

public class NotifyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendBroadcast(new Intent(getApplicationContext(),GenerateNotifyReceiver.class));
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		sendBroadcast(new Intent(getApplicationContext(),GenerateNotifyReceiver.class));
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		sendBroadcast(new Intent(getApplicationContext(),GenerateNotifyReceiver.class));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		sendBroadcast(new Intent(getApplicationContext(),GenerateNotifyReceiver.class));
	}
}
