package com.dorvorio.eatbyapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dorvorio.eatbyapp.constants.Tag;
import com.dorvorio.eatbyapp.database.AssetsDatabaseHelper;
import com.dorvorio.eatbyapp.database.DatabaseHelper;
import com.dorvorio.eatbyapp.model.PersonalStuff;
import com.dorvorio.eatbyapp.network.ServiceHandler;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.ServerConnectUtil;

import com.google.zxing.client.android.ScanBarcodeActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webapi.WebApiServer;

/**
 * Base of the app's tests: a fresh app with empty singletons, the web API stand-in up and empty on
 * port 80 (stubs/hosts points the app's hosts there), and helpers to drive screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static WebApiServer server;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		// The app keeps these singletons in statics that outlive each test's application.
		for (Class<?> c : new Class<?>[] { DatabaseHelper.class, EatByAppPreferences.class, AssetsDatabaseHelper.class }) {
			java.lang.reflect.Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		if (server == null) server = WebApiServer.start(80);
		server.reset();
	}

	protected EatByAppPreferences prefs() {
		return EatByAppPreferences.getInstance(app);
	}

	protected DatabaseHelper db() {
		return DatabaseHelper.getInstance(app);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the launcher as the user does. */
	protected Activity launch() {
		return start(SelectLoginActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Logs a user in (as sign up does) and starts the launcher, which forwards to Home; waits for Home's tip task, which shares the database. */
	protected HomeActivity home(String name) {
		prefs().setLogin(true);
		prefs().setName(name);
		prefs().setUserID(1);
		HomeActivity home = (HomeActivity) follow(launch());
		waitForDialog();
		return home;
	}

	/** Opens the screen that the given one started last. */
	protected static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started by " + from.getClass().getSimpleName(), next);
		try {
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps a view and opens the screen that the tap started. */
	protected static Activity tapTo(Activity from, int id) {
		tap(from, id);
		return follow(from);
	}

	protected static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (AsyncTasks, the server) run until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}

	/** Waits until no progress dialog is the latest one showing: the screen's background work is done. */
	protected static void waitForDialog() {
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	/** Taps the view that offers Camera/Gallery, picks one (0 camera, 1 gallery), gives it a 300x200 JPEG and runs the crop screen on it. */
	protected static void takePhoto(Activity activity, int id, int source) throws IOException {
		tap(activity, id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (source == 0) jpeg(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		Intent picked = source == 0 ? null : new Intent().setData(Uri.fromFile(jpeg(new File(activity.getCacheDir(), "picked.jpg"))));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		answer(activity, start(CropImage.class, shadowOf(activity).getNextStartedActivityForResult().intent));
	}

	/** Taps the view that opens the barcode screen, types the code there and hands its answer back. */
	protected static void scan(Activity activity, int id, String code) {
		tap(activity, id);
		Activity scanner = start(ScanBarcodeActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent);
		((EditText) scanner.findViewById(android.R.id.edit)).setText(code);
		scanner.findViewById(android.R.id.button1).performClick();
		answer(activity, scanner);
	}

	private static void answer(Activity to, Activity from) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	protected static File jpeg(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	protected static byte[] download(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Registers a user on the server as sign up posts one; returns the answer. */
	protected static JSONObject register(String username, String email, String password) throws JSONException {
		ArrayList<NameValuePair> form = new ArrayList<>();
		for (String[] p : new String[][] { { "firstname", "Annie" }, { "lastname", "Smith" }, { "username", username }, { "email", email }, { "userpass", password }, { "type", "SignUp" } })
			form.add(new BasicNameValuePair(p[0], p[1]));
		return new JSONObject(new ServiceHandler().makeServiceCall("http://www.app-server.example/API/Registration_st.php", 2, form));
	}

	/** The user the server holds under this id, asked for as the app asks (GetUserInfo.php). */
	protected static JSONObject serverUser(int id) throws JSONException {
		ArrayList<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("id", String.valueOf(id)));
		return new JSONArray(new ServerConnectUtil("GetUserInfo.php", form).connect()).getJSONObject(0);
	}

	/** The server's catalogue (GetAllProducts.php) by product name. */
	protected static Map<String, JSONObject> serverProducts() throws JSONException {
		JSONArray list = new JSONObject(new ServerConnectUtil("GetAllProducts.php", null).connect()).optJSONArray("products");
		Map<String, JSONObject> byName = new HashMap<>();
		for (int i = 0; list != null && i < list.length(); i++) byName.put(list.getJSONObject(i).getString("ProductName"), list.getJSONObject(i));
		return byName;
	}

	/** Stores a PersonalStuff row as an earlier save leaves it, linked to the server's product. */
	protected void knownStuff(String name, String imageLink, int serverId) {
		db().createTables();
		PersonalStuff stuff = new PersonalStuff();
		stuff.setName(name);
		stuff.setImage_link(imageLink);
		stuff.setServer_id(serverId);
		db().insert(stuff);
	}

	/** Puts a product on the server as the app uploads one (multipart InsertWebService.php), with a picture if asked; returns its EatID. */
	protected int seed(String name, Tag tag, String barcode, boolean picture) throws Exception {
		HashMap<String, String> form = new HashMap<>();
		form.put("ProductName", name);
		form.put("QuickTag", tag.getValue());
		form.put("Barcode", barcode);
		form.put("AddByUser", "1");
		File image = picture ? jpeg(new File(app.getCacheDir(), name + ".jpg")) : null;
		return new JSONObject(new ServerConnectUtil("InsertWebService.php", form, image).connect()).getInt("eatID");
	}
}
