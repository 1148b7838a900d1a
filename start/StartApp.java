package com.dorvorio.eatbyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webapi.WebApiServer;

/**
 * Starts the app as a user does, under Robolectric: the web API stand-in up on port 80, then the
 * launcher, SelectLoginActivity. Each screen is printed (its texts and fields by id) and drawn to
 * target/screen.png. Commands on standard input drive it: tap ID, type ID TEXT, back, yes, no,
 * item N (of a dialog's list), wait (for background work), quit. start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private Activity screen;

	@Test
	public void run() throws Exception {
		WebApiServer server = WebApiServer.start(80);
		open(new Intent(Intent.ACTION_MAIN).setClassName("com.dorvorio.eatbyapp", SelectLoginActivity.class.getName()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			String[] words = line.trim().split(" ", 3);
			Dialog dialog = ShadowDialog.getLatestDialog();
			switch (words[0]) {
			case "tap":
				screen.findViewById(id(words[1])).performClick();
				break;
			case "type":
				((EditText) screen.findViewById(id(words[1]))).setText(words.length > 2 ? words[2] : "");
				break;
			case "back":
				screen.onBackPressed();
				break;
			case "yes":
			case "no":
				((AlertDialog) dialog).getButton(words[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				break;
			case "item":
				shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(words[1]));
				break;
			case "wait":
				for (int i = 0; i < 100; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				break;
			default:
				System.out.println("commands: tap ID, type ID TEXT, back, yes, no, item N, wait, quit");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) open(next);
			else if (!words[0].equals("type")) show();
		}
		server.stop();
	}

	private int id(String name) {
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screen = Robolectric.buildActivity(type, intent).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) open(next);
		else show();
	}

	private void show() throws Exception {
		System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		print(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		}
		else if (view.isClickable() && view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
			System.out.println("  [" + view.getResources().getResourceEntryName(view.getId()) + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
