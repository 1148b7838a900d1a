/*
 * Opens home through home() and checks the greeting, the date line, the tip of the day with its
 * image and link, the ad view and where the two tiles lead. The tip test writes the tipdate table
 * with updateDate and reads it back with raw SQL. The table holds 95 dates, one per tip id, and
 * the tip shown is the one whose stored date is today. When no stored date is today, home rewrites
 * all 95 dates starting from today and shows tip 1.
 */
package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvorio.eatbyapp.database.AssetsDatabaseHelper;
import com.dorvorio.eatbyapp.model.TipsDetails;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Home. */
public class HomeTest extends AppTestCase {

	@Test
	public void homeGreetsWithTodayTheTipAndAdsAndLeadsToTheLists() {
		HomeActivity home = home("Anna");

		assertEquals("Welcome Anna!", text(home, R.id.tvName));
		Date now = new Date();
		int day = Integer.parseInt(new SimpleDateFormat("d").format(now));
		// Ordinal suffix: day / 10 == 1 gives "th" for 10 to 19, and otherwise the last digit
		// picks "st", "nd" or "rd", so 22 gives "nd" and 12 gives "th".
		String suffix = day / 10 == 1 ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";
		assertEquals("Today is: " + new SimpleDateFormat("EEE MMM dd").format(now) + suffix, text(home, R.id.tvToday));
		assertTip(home, 1);
		assertNotNull(((BitmapDrawable) ((ImageView) home.findViewById(R.id.ivTip)).getDrawable()).getBitmap());
		assertEquals(0, ((TextView) home.findViewById(R.id.tvTip)).getUrls().length);
		AdView ads = home.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals(1, ads.getChildCount());
		assertTrue(tapTo(home, R.id.relLater) instanceof EatByListActivity);
		assertTrue(tapTo(home, R.id.relShopping) instanceof ShopAssistActivity);
	}

	@Test
	public void tipOfTheDayFollowsThe95DayWindow() {
		assertTip(home("Anna"), 1);
		assertEquals(dates(0), storedDates());
		// A second opening on the same day keeps tip 1 and leaves the dates untouched.
		assertTip(home("Anna"), 1);
		assertEquals(dates(0), storedDates());

		// The dates start 37 days back, so today sits at index 37, which is tip id 38, and that
		// tip's text holds a link.
		setDates(-37);
		HomeActivity home = home("Anna");
		assertTip(home, 38);
		assertEquals("http://www.my.site.example/EatByApp.com", ((TextView) home.findViewById(R.id.tvTip)).getUrls()[0].getURL());

		// The dates end 6 days ago, so none is today; home falls back to tip 1 and rewrites all 95
		// dates from today.
		setDates(-100);
		assertTip(home("Anna"), 1);
		assertEquals(dates(0), storedDates());
	}

	private void assertTip(HomeActivity home, int id) {
		TipsDetails tip = AssetsDatabaseHelper.getInstance(app).getTips(id);
		assertEquals(tip.getTitle(), text(home, R.id.tvTitle));
		assertEquals(tip.getDesc(), text(home, R.id.tvTip));
	}

	/**
	 * Builds 95 consecutive dd-MM-yyyy dates starting from days after today; from -37, today lands
	 * at index 37.
	 */
	private static List<String> dates(int from) {
		List<String> dates = new ArrayList<>();
		for (int i = 0; i < 95; i++)
			dates.add(LocalDate.now().plusDays(from + i).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
		return dates;
	}

	private void setDates(int from) {
		List<String> dates = dates(from);
		// Index i is stored for tip id i + 1.
		for (int i = 0; i < 95; i++) db().updateDate(dates.get(i), i + 1);
	}

	private List<String> storedDates() {
		List<String> dates = new ArrayList<>();
		Cursor c = db().getReadableDatabase().rawQuery("SELECT date FROM tipdate ORDER BY id", null);
		while (c.moveToNext()) dates.add(c.getString(0));
		c.close();
		return dates;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
