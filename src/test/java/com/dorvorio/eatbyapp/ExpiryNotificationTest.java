/*
 * Calls GenerateNotifyReceiver.onReceive directly with the clock fixed at the check time on a set
 * day, then counts the notifications posted. With an empty products table nothing is posted. After
 * a product dated tomorrow is added, one "EatBy Alert" appears. Five seconds past the check time
 * the receiver still posts. The class uses its own Robolectric runner so that the date library's
 * package is instrumented.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.SystemClock;

import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.model.Products;
import com.dorvorio.eatbyapp.receiver.GenerateNotifyReceiver;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The daily expiry alert at the check time: date4j reads Robolectric's clock, which the test sets to 15:00:10. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "hirondelle.date4j")
public class ExpiryNotificationTest {

	@Test
	public void notifiesAtTheCheckTimeWhenProductsExpireTomorrow() {
		Application app = RuntimeEnvironment.getApplication();
		// A fixed day, so the result does not depend on when the test runs.
		LocalDate today = LocalDate.of(2030, 5, 14);
		// Local 15:00:10, the instant at which the receiver checks.
		SystemClock.setCurrentTimeMillis(today.atTime(15, 0, 10).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		DatabaseHelper db = DatabaseHelper.getInstance(app);
		db.createTables();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		new GenerateNotifyReceiver().onReceive(app, null);
		// No products exist yet, so nothing is posted.
		assertEquals(0, shadowOf(manager).size());

		Products product = new Products();
		product.setName("Milk");
		product.setConsume_date(today.plusDays(1).toString());
		db.insert(product);

		new GenerateNotifyReceiver().onReceive(app, null);

		assertEquals(1, shadowOf(manager).size());
		assertEquals("EatBy Alert", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());

		// Clears the first notification so the next count sees only the late call.
		manager.cancelAll();
		SystemClock.setCurrentTimeMillis(today.atTime(15, 0, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		new GenerateNotifyReceiver().onReceive(app, null);
		assertEquals("an alarm delivered late still notifies", 1, shadowOf(manager).size());
	}
}
