package com.dorvorio.eatbyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webapi.WebApiServer;

/**
 * Starts the app as a user does, under Robolectric: the web API stand-in up on port 80, then the
 * launcher, SelectLoginActivity. Each screen is printed (its texts, tappable views and pictures by
 * id, list rows numbered, the dialog showing) and drawn to target/screen.png. Commands on standard
 * input drive it (the README says what each does; an unknown one lists them). It does the host's
 * part as Android does: results go back to the screen that asked, the camera and gallery answer,
 * services are started, alarms fire on the alarm command, and an intent that nothing here handles
 * (share) is printed. date4j reads Robolectric's clock, set to the real time at the start.
 * start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "hirondelle.date4j")
public class StartApp {

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Map<Activity, Intent> requests = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private Application app;
	private Toast toast;
	private int startId;

	@Test
	public void run() throws Exception {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		app = RuntimeEnvironment.getApplication();
		WebApiServer server = WebApiServer.start(80);
		open(new Intent(Intent.ACTION_MAIN).setClassName(app, SelectLoginActivity.class.getName()), false);
		settle();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			String[] words = line.trim().split(" ", 3);
			Dialog dialog = dialog();
			try {
				switch (words[0]) {
				case "tap":
					view(words).performClick();
					break;
				case "hold":
					view(words).performLongClick();
					break;
				case "row":
				case "hold-row":
					row((ViewGroup) view(words[0], words[1]), Integer.parseInt(words[2]), words[0].equals("hold-row"));
					break;
				case "type":
					((EditText) view(words[0], words[1])).setText(words.length > 2 ? words[2] : "");
					break;
				case "back":
					screen().onBackPressed();
					break;
				case "yes":
				case "no":
					if (dialog == null) throw new IllegalArgumentException("no dialog is showing");
					((AlertDialog) dialog).getButton(words[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
					break;
				case "item":
					if (dialog == null) throw new IllegalArgumentException("no dialog is showing");
					shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(words[1]));
					break;
				case "date":
					if (!(dialog instanceof DatePickerDialog)) throw new IllegalArgumentException("no date picker is showing");
					String[] date = words[1].split("-");
					((DatePickerDialog) dialog).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
					((DatePickerDialog) dialog).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
					break;
				case "alarm":
					alarm();
					break;
				case "broadcast":
					app.sendBroadcast(new Intent().setClassName(app, words[1]));
					break;
				case "wait":
					// Time passes as the user waits, so delayed work on every looper (Picasso's) comes due.
					for (int i = 0; i < 100; i++) {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
						Thread.sleep(20);
					}
					break;
				default:
					System.out.println("commands: tap ID [N], hold ID [N], row ID N, hold-row ID N, type ID TEXT, back, yes, no, item N,"
							+ " date YYYY-MM-DD, alarm, broadcast CLASS, wait, quit");
				}
			}
			catch (IllegalArgumentException e) {
				// Only what the start could not find or read; the app's own failures still end the run.
				System.out.println("cannot " + line.trim() + ": " + e.getMessage()
						+ (dialog != null ? " (the dialog showing takes yes, no, item N and date)" : ""));
				continue;
			}
			settle();
			if (!words[0].equals("type")) show();
		}
		server.stop();
	}

	private Activity screen() {
		return screens.peek().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The N-th view (words[2], default 0) with the id words[1] that the screen shows, in the order printed. */
	private View view(String... words) {
		int id = words[1].startsWith("android:") ? app.getResources().getIdentifier(words[1].substring(8), "id", "android")
				: app.getResources().getIdentifier(words[1], "id", app.getPackageName());
		List<View> found = new ArrayList<>();
		find(screen().getWindow().getDecorView(), id, found);
		int n = words.length > 2 ? Integer.parseInt(words[2]) : 0;
		if (n >= found.size()) throw new IllegalArgumentException("the screen shows " + found.size() + " " + words[1]);
		return found.get(n);
	}

	private static void find(View view, int id, List<View> found) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view.getId() == id) found.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
		}
	}

	/** A list's item click or long click on position n, as a touch on its row gives; else a click or long click on child n. */
	private static void row(ViewGroup group, int n, boolean hold) {
		if (n >= (group instanceof AdapterView ? ((AdapterView<?>) group).getCount() : group.getChildCount())) throw new IllegalArgumentException("no row " + n);
		if (group instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) group;
			View row = list.getChildAt(n - list.getFirstVisiblePosition());
			if (hold) list.getOnItemLongClickListener().onItemLongClick(list, row, n, list.getItemIdAtPosition(n));
			else list.performItemClick(row, n, list.getItemIdAtPosition(n));
		}
		else if (hold) group.getChildAt(n).performLongClick();
		else group.getChildAt(n).performClick();
	}

	/**
	 * The host's part after each step: the services and screens that the app started are started,
	 * and a finished screen is closed, its result handed to the screen below, which comes back.
	 */
	private void settle() throws Exception {
		while (true) {
			idle();
			Intent service;
			// Robolectric lists bound services here too: the billing one, named by its action alone.
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				if (service.getComponent() != null) startService(service);
			}
			IntentForResult next = shadowOf(screen()).getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(screen()).getNextStartedActivity();
				start(next);
			}
			else if (screen().isFinishing() && screens.size() > 1) {
				ActivityController<? extends Activity> done = screens.pop();
				done.pause().stop().destroy();
				comeBack(requests.remove(done.get()), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			}
			else return;
		}
	}

	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
		services.get(name).startCommand(0, ++startId);
	}

	/** Opens the screen that the intent names; the phone's camera and gallery answer at once; any other intent is printed. */
	private void start(IntentForResult next) throws Exception {
		Intent intent = next.intent;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
			Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			picture(new File(output.getPath()));
			screens.peek().pause().stop();
			comeBack(intent, Activity.RESULT_OK, null);
		}
		else if (Intent.ACTION_PICK.equals(intent.getAction())) {
			screens.peek().pause().stop();
			comeBack(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(new File(app.getCacheDir(), "picture.jpg")))));
		}
		else if (intent.getComponent() == null) {
			System.out.println("intent: " + intent.getAction() + " " + intent.getExtras());
		}
		else {
			open(intent, next.requestCode >= 0);
		}
	}

	/** Opens a screen over the current one, which stops, and is closed if it finished. */
	private void open(Intent intent, boolean forResult) throws Exception {
		ActivityController<? extends Activity> below = screens.peek();
		if (below != null) {
			below.pause().stop();
			if (below.get().isFinishing()) screens.pop().destroy();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.push(Robolectric.buildActivity(type, intent).setup());
		if (forResult) requests.put(screen(), intent);
	}

	/** The stopped screen on top comes back, given the result of what it asked for. */
	private void comeBack(Intent request, int resultCode, Intent data) {
		ActivityController<? extends Activity> top = screens.peek();
		top.restart();
		if (request != null) shadowOf(top.get()).receiveResult(request, resultCode, data);
		top.resume();
	}

	/** Writes what the camera and gallery answer with: a plain picture drawn here. */
	private static File picture(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(230, 140, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Moves the clock to the next armed alarm, fires it, and prints the notifications that it posts. */
	private void alarm() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		if (next == null) {
			System.out.println("no alarm is armed");
			return;
		}
		List<Notification> before = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		SystemClock.setCurrentTimeMillis(next.getTriggerAtMs());
		System.out.println("clock: " + Instant.ofEpochMilli(next.getTriggerAtMs()));
		alarms.fireAlarm(next);
		idle();
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			if (!before.contains(n)) System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private void show() throws Exception {
		Activity screen = screen();
		System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		if (ShadowToast.getLatestToast() != toast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toast = ShadowToast.getLatestToast();
		View root = screen.getWindow().getDecorView();
		print(root);
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The dialog showing on the current screen, or null. */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && owner != screen()) owner = ((ContextWrapper) owner).getBaseContext();
		return owner == screen() && dialog.isShowing() ? dialog : null;
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		boolean named = view.getId() != View.NO_ID && view.getId() >>> 24 != 0;
		if (named && view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			System.out.println("  " + name(view) + ": " + text + style(text, UnderlineSpan.class, " (underlined)") + style(text, StrikethroughSpan.class, " (struck through)"));
		}
		else if (named && view instanceof WebView) {
			System.out.println("  " + name(view) + ": " + ((WebView) view).getUrl());
		}
		else if (named && (view.isClickable() || view instanceof ImageView && ((ImageView) view).getDrawable() != null)) {
			System.out.println("  " + (view.isClickable() ? "[" + name(view) + "]" : name(view)) + picture(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				if (view instanceof AdapterView || view.getId() >>> 24 == 0x7f && child instanceof ViewGroup && child.getId() == View.NO_ID) {
					System.out.println("  -- row " + (view instanceof AdapterView ? ((AdapterView<?>) view).getFirstVisiblePosition() + i : i) + " of " + name(view));
				}
				print(child);
			}
		}
	}

	private static String style(CharSequence text, Class<?> span, String word) {
		return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), span).length > 0 ? word : "";
	}

	/** An image view's picture: the drawable resource's name, or "picture" for one made otherwise. */
	private String picture(View view) {
		Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		if (drawable == null || drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == null) return "";
		// Only the framework's drawables have a shadow that knows their resource (Picasso's has none).
		int res = drawable.getClass().getName().startsWith("android.") ? shadowOf(drawable).getCreatedFromResId() : 0;
		return ": " + (res > 0 ? app.getResources().getResourceEntryName(res) : "picture");
	}

	private String name(View view) {
		return (view.getId() >>> 24 == 0x7f ? "" : "android:") + app.getResources().getResourceEntryName(view.getId());
	}
}
