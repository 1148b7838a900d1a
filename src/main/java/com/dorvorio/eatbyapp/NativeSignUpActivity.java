/*
 * Collects a new user's name, username, email, password and optional profile picture, or edits an
 * existing user when the incoming UserDetails has a positive id, then validates the form and sends
 * it to the server in a background task. Form state travels as a UserDetails plus password strings
 * through three routes: the launching intent, a "myBundle" bundle passed to PrivacyPolicyActivity
 * and back, and the saved instance state after recreation. A picture goes from camera or gallery
 * into temp_file, through the crop screen, and is renamed to a timestamped outFile that is
 * uploaded after a successful registration. On success the user id and name go into preferences,
 * and onBackPressed opens the screen named by caller.
 */
package com.dorvorio.eatbyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvorio.eatbyapp.model.UserDetails;
import com.dorvorio.eatbyapp.network.ServiceHandler;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;
import com.dorvorio.eatbyapp.util.InternetConnectionUtil;
import com.squareup.picasso.Picasso;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks on the header, picture frame, submit image and privacy link, with onClick
 * choosing by view id.
 */
public class NativeSignUpActivity extends Activity implements View.OnClickListener {

	private EditText etFirstName, etLastName, etUsername, etEmail, etPassword,
			etOldPassword, etConfirmPassword;
	private ImageView ivProfilePic, ivEatBy;
	private TextView tvProfilePic, tvPrivacy;
	private FrameLayout flProfilePic;
	private LinearLayout linHeader;

	private UserDetails details;
	/**
	 * old_pass holds an existing user's stored password, which the old-password field must match
	 * before an update; confirm_pass and temp_old_pass carry the confirm and old-password text
	 * across recreation or the privacy-policy round trip.
	 */
	private String old_pass, confirm_pass = "", temp_old_pass;
	private File outFile = null, temp_file = null;
	/**
	 * flag is set only when the form returns through myBundle, and setExistingData clears it after
	 * using it once.
	 */
	private boolean storeImage = false, flag;
	/**
	 * Names the screen onBackPressed opens next: "login", "eatby_list" or "home".
	 */
	private String caller;

	private Bundle myBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// State written by onSaveInstanceState is read back before initialize, so initialize sees
		// a non-null details and skips the intent and bundle.
		if (savedInstanceState != null) {
			this.details = (UserDetails) savedInstanceState
					.getSerializable("user");
			confirm_pass = savedInstanceState.getString("confirm_pass");
			temp_old_pass = savedInstanceState.getString("temp_old_pass");
			old_pass = savedInstanceState.getString("old_pass");
			caller = savedInstanceState.getString("caller");
			outFile = (File) savedInstanceState.getSerializable("outFile");
		}

		setContentView(R.layout.activity_native_sign_up);
		initialize();
	}

	private void initialize() {
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etLastName = (EditText) findViewById(R.id.etLastName);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		tvProfilePic = (TextView) findViewById(R.id.tvProfilePic);
		tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);
		ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
		ivEatBy = (ImageView) findViewById(R.id.ivEatBy);
		linHeader = (LinearLayout) findViewById(R.id.linHeader);
		flProfilePic = (FrameLayout) findViewById(R.id.flProfilePic);

		// A screen restored after rotation keeps its saved details instead of the intent's.
		boolean restored = details != null;
		if (!restored) {
			this.details = (UserDetails) getIntent().getSerializableExtra("user");
			caller = getIntent().getStringExtra("caller");
		}
		// One fixed scratch file in app-specific external storage is shared by camera output,
		// gallery copies and the cropper.
		temp_file = new File(getExternalFilesDir(null), "temp.jpg");
		// Shows again a picture that was already cropped before the activity was recreated.
		if (outFile != null)
			ivProfilePic.setImageBitmap(BitmapFactory.decodeFile(outFile.getAbsolutePath()));

		tvPrivacy.setText(Html.fromHtml(getString(R.string.privacy_policy)));

		flProfilePic.setOnClickListener(this);
		tvPrivacy.setOnClickListener(this);
		ivEatBy.setOnClickListener(this);
		linHeader.setOnClickListener(this);

		// Only a fresh start reads "myBundle", the route back from PrivacyPolicyActivity; when
		// present it overrides the intent's "user".
		if (!restored)
			getBundle();

		// With no details from any source the screen is a blank sign-up, and an empty UserDetails
		// gives setData an object to fill.
		if (details != null) {
			setExistingData();
		} else {
			details = new UserDetails();
		}
	}

	private void getBundle() {
		myBundle = getIntent().getBundleExtra("myBundle");
		if (myBundle != null) {
			details = (UserDetails) myBundle.getSerializable("user");
			confirm_pass = myBundle.getString("confirm_pass");
			temp_old_pass = myBundle.getString("temp_old_pass");
			old_pass = myBundle.getString("old_pass");
			caller = myBundle.getString("caller");
			flag = true;
		}
	}

	/**
	 * Snapshot for the privacy-policy round trip under the same keys getBundle reads; setData runs
	 * first so details holds the current text.
	 */
	private void setBundle() {
		setData();
		myBundle = new Bundle();
		myBundle.putSerializable("user", details);
		myBundle.putString("confirm_pass", etConfirmPassword.getText()
				.toString());
		myBundle.putString("old_pass", old_pass);
		myBundle.putString("temp_old_pass", etOldPassword.getText().toString());
		myBundle.putString("caller", caller);
	}

	private void setData() {
		details.setFname(etFirstName.getText().toString());
		details.setLname(etLastName.getText().toString());
		details.setUsername(etUsername.getText().toString());
		details.setPassword(etPassword.getText().toString());
		details.setEmail(etEmail.getText().toString());
		// Every submission from this screen is typed "SignUp", sent to the server as "type".
		details.setSocialType("SignUp");
	}

	private void setExistingData() {
		etFirstName.setText(details.getFname());
		etLastName.setText(details.getLname());
		etUsername.setText(details.getUsername());
		etEmail.setText(details.getEmail());

		// A positive id marks edit mode: username and email are locked, the server image and
		// old-password field are shown, and the submit image changes.
		if (details.getId() > 0) {

			// Taken from details only the first time; after recreation or the bundle round trip
			// the saved value stays, since details' password then holds the new-password field
			// text.
			if (old_pass == null)
				old_pass = details.getPassword();

			etUsername.setEnabled(false);
			etEmail.setEnabled(false);

			Log.i("Image", String.valueOf(details.getImgUrl()));
			// The image name counts only when non-empty and not the literal text "null"; otherwise
			// the placeholder label stays visible.
			if (details.getImgUrl() != null && details.getImgUrl().length() > 0
					&& !details.getImgUrl().equals("null")) {
				Picasso.with(getApplicationContext())
						.load("http://www.app-server.example/API/Images/"
								+ details.getImgUrl())
						.into(ivProfilePic);
				tvProfilePic.setVisibility(View.GONE);
			}

			etOldPassword.setVisibility(View.VISIBLE);
			etPassword.setHint("New Password");

			// temp_old_pass is non-null only after saved state or myBundle, so the in-progress old
			// and confirm text is put back; after the bundle route flag is true and the
			// new-password field is not refilled.
			if (temp_old_pass != null) {
				etOldPassword.setText(temp_old_pass);
				etConfirmPassword.setText(confirm_pass);
				if (!flag) {
					etPassword.setText(details.getPassword());
				}
				flag = false;
			}

			ivEatBy.setImageResource(R.drawable.update_btn);
		} else {
			etPassword.setText(details.getPassword());
			etConfirmPassword.setText(confirm_pass);
		}
	}

	/**
	 * Request codes form a chain: 1 is the camera, 2 the gallery, both lead to crop request 3,
	 * whose result becomes outFile.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The camera already wrote to temp_file through EXTRA_OUTPUT, so only the crop remains.
		case 1:
			if (resultCode == RESULT_OK) {
				executeCropImageIntent();
			}
			break;
		// The gallery returns a content URI, which is copied into temp_file in 1024-byte chunks so
		// the cropper can open it by path.
		case 2:
			if (resultCode == RESULT_OK) {
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				try {
					inputStream = getContentResolver()
							.openInputStream(data.getData());
					fileOutputStream = new FileOutputStream(
							temp_file);
					byte[] buf = new byte[1024];
					int len;
					while ((len = inputStream.read(buf)) != -1) {
						fileOutputStream.write(buf, 0, len);
					}
					inputStream.close();
					fileOutputStream.close();
					executeCropImageIntent();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "The picture could not be read.",
							Toast.LENGTH_LONG).show();
					try {
						if (inputStream != null)
							inputStream.close();
						if (fileOutputStream != null)
							fileOutputStream.close();
					} catch (IOException closing) {
					}
				}
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				// The crop result is read back from temp_file, the same path handed to the
				// cropper.
				Bitmap image = BitmapFactory.decodeFile(temp_file
						.getAbsolutePath());
				ivProfilePic.setImageBitmap(image);
				// The pattern yields a 14-digit name, day first, down to the second, so each crop
				// gets its own file beside temp_file; that name is what the server receives as
				// "image".
				String date = new SimpleDateFormat("ddMMyyyyHHmmss",
						Locale.getDefault()).format(new Date());
				outFile = new File(temp_file.getParent(), date + ".jpg");
				// Moving the crop away leaves temp_file free for the next pick.
				temp_file.renameTo(outFile);
				details.setImgUrl(outFile.getName());
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void executeCameraIntent() {
		Intent iCamera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		iCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(temp_file));
		iCamera.putExtra("return-data", true);
		startActivityForResult(iCamera, 1);
	}

	private void executeGalleryIntent() {
		Intent iGallery = new Intent();
		iGallery.setType("image/*");
		iGallery.setAction(Intent.ACTION_PICK);
		startActivityForResult(iGallery, 2);
	}

	/**
	 * Requests a square crop scaled to 200 by 200 pixels from the image at temp_file.
	 */
	private void executeCropImageIntent() {
		Intent intent = new Intent(NativeSignUpActivity.this, CropImage.class);
		intent.putExtra("image-path", temp_file.getAbsolutePath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		startActivityForResult(intent, 3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linHeader:
			onBackPressed();
			break;
		case R.id.flProfilePic:
			// Positions 0 and 1 map to camera and gallery in the listener below.
			String[] items = { "Camera", "Gallery" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						executeCameraIntent();
						break;
					case 1:
						executeGalleryIntent();
						break;
					default:
						break;
					}
				}
			});
			builder.setTitle("Select Image");
			builder.create();

			builder.show();
			break;
		case R.id.ivEatBy:
			// The form is copied into details before validation, since the later mandatory-field
			// checks read details.
			setData();

			// A visible old-password field is what marks edit mode here; the checks below run in
			// order and only the first failure is shown.
			boolean old_pass_visible = etOldPassword.getVisibility() == View.VISIBLE;
			String pass = etOldPassword.getText().toString();
			String email = etEmail.getText().toString();

			if (etFirstName.length() < 3 || etLastName.length() < 3) {
				Toast.makeText(
						NativeSignUpActivity.this,
						"First name and last name must be of at least 3 characters.",
						Toast.LENGTH_LONG).show();
			} else if (etPassword.length() > 0 && old_pass_visible
					&& pass.length() == 0) {
				// In edit mode a new password is accepted only together with the old one.
				Toast.makeText(this,
						"Please enter your old password to continue.",
						Toast.LENGTH_LONG).show();
			} else if ((etPassword.length() > 0 || pass.length() > 0)
					&& old_pass_visible && !old_pass.equals(pass)) {
				// Typing either a new or an old password in edit mode requires the old one to
				// equal old_pass; leaving both empty skips this and keeps the password unchanged
				// on the form side.
				Toast.makeText(
						this,
						"Old password doesn't match with the existing password.",
						Toast.LENGTH_LONG).show();
			} else if (!old_pass_visible && etPassword.length() < 6) {
				// Only a new sign-up must have six characters; an update with an empty new
				// password passes this and the match check.
				Toast.makeText(NativeSignUpActivity.this,
						"Password must be of at least 6 characters.",
						Toast.LENGTH_LONG).show();
			} else if (!(etPassword.getText().toString()).equals(etConfirmPassword
					.getText().toString())) {
				Toast.makeText(NativeSignUpActivity.this,
						"Passwords do not match.", Toast.LENGTH_LONG).show();
			} else if (!email
					.matches("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$")) {
				Toast.makeText(NativeSignUpActivity.this,
						"Please enter a valid email ID.", Toast.LENGTH_LONG)
						.show();
			} else if (old_pass_visible && etPassword.length() > 0
					&& (details.getFname().isEmpty() || details.getLname()
							.isEmpty())) {
				// First and last name are already at least 3 characters by the first check, so
				// these mandatory checks matter mostly for sign-up fields below.
				Toast.makeText(NativeSignUpActivity.this,
						"All the fields are mandatory.", Toast.LENGTH_LONG)
						.show();
			} else if (!old_pass_visible
					&& (details.getFname().isEmpty()
							|| details.getLname().isEmpty()
							|| details.getUsername().isEmpty()
							|| details.getEmail().isEmpty() || details
								.getPassword().isEmpty())) {
				// A new sign-up also needs username, email and password in details.
				Toast.makeText(NativeSignUpActivity.this,
						"All the fields are mandatory.", Toast.LENGTH_LONG)
						.show();
			} else {
				// The task starts only after every check passes and a connection is reported.
				if (new InternetConnectionUtil(this).isConnected()) {
					UserRegistration signUp = new UserRegistration();
					signUp.execute();
				} else {
					Toast.makeText(NativeSignUpActivity.this,
							"Please check you are connected to the internet.",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.tvPrivacy:
			// The form goes to PrivacyPolicyActivity and this activity finishes; that screen's
			// back press recreates it with the bundle, which getBundle reads.
			setBundle();
			startActivity(new Intent(this, PrivacyPolicyActivity.class)
					.putExtra("myBundle", myBundle));
			finish();
			break;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setData();
		outState.putSerializable("user", details);
		outState.putString("confirm_pass", etConfirmPassword.getText()
				.toString());
		outState.putString("old_pass", old_pass);
		outState.putString("temp_old_pass", etOldPassword.getText().toString());
		outState.putString("caller", caller);
		outState.putSerializable("outFile", outFile);
	}

	/**
	 * doInBackground only stores the raw response and uploads the picture; onPostExecute parses
	 * the same response again on the UI thread to show errors or save the login.
	 */
	public class UserRegistration extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		String response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(NativeSignUpActivity.this, "",
					"Loading...");
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			ServiceHandler sh = new ServiceHandler();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("firstname", details
					.getFname()));
			nameValuePairs.add(new BasicNameValuePair("lastname", details
					.getLname()));
			nameValuePairs.add(new BasicNameValuePair("username", details
					.getUsername()));
			nameValuePairs.add(new BasicNameValuePair("email", details
					.getEmail()));
			nameValuePairs.add(new BasicNameValuePair("userpass", details
					.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("image", details
					.getImgUrl()));
			nameValuePairs.add(new BasicNameValuePair("socialid", details
					.getSocialId()));
			nameValuePairs.add(new BasicNameValuePair("type", details
					.getSocialType()));
			// Sending "id" makes the request an update of that user rather than a new
			// registration.
			if (details.getId() > 0)
				nameValuePairs.add(new BasicNameValuePair("id", String
						.valueOf(details.getId())));

			response = sh.makeServiceCall(
					"http://www.app-server.example/API/Registration_st.php",
					2, nameValuePairs);
			System.out.println(response);

			try {
				JSONObject object = new JSONObject(response);
				// The picture is uploaded only after status 1, and only if one was picked on this
				// screen.
				if (object.getInt("status") == 1) {
					if (outFile != null) {

						if (old_pass != null) {
							outFile.renameTo(new File(
									getExternalFilesDir(null), details
											.getImgUrl()));
						}

						// Sends the file as a browser-compatible multipart part named "file"; the
						// upload response is not read.
						HttpClient httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(
								"http://www.app-server.example/API/imageStore.php");

						MultipartEntityBuilder entity = MultipartEntityBuilder
								.create();
						entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
						entity.addPart("file", new FileBody(outFile));
						httpPost.setEntity(entity.build());
						httpClient.execute(httpPost);
					}
				}
			} catch (JSONException e) {
				// A response that is not JSON or lacks a status is only logged, with no picture
				// upload.
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// The picture did not reach the server, so it is not kept as the user's.
				outFile = null;
			} catch (IOException e) {
				e.printStackTrace();
				// Clearing outFile keeps the failed picture path out of preferences in
				// onPostExecute.
				outFile = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog closes before parsing, so it also closes when parsing fails.
			dialog.cancel();
			try {
				JSONObject object = new JSONObject(response);
				// For status 0, two duplicate messages get their own wording and any other message
				// is shown as the server sent it.
				if (object.getInt("status") == 0
						&& object.getString("message").equals(
								"Username already exists.")) {
					Toast.makeText(NativeSignUpActivity.this,
							"Username is already registered.",
							Toast.LENGTH_LONG).show();
				} else if (object.getInt("status") == 0
						&& object.getString("message").equals(
								"Email already exists.")) {
					Toast.makeText(NativeSignUpActivity.this,
							"Email is already registered.", Toast.LENGTH_LONG)
							.show();
				} else if (object.getInt("status") == 0) {
					Toast.makeText(NativeSignUpActivity.this,
							object.getString("message"), Toast.LENGTH_LONG)
							.show();
				} else {
					// Status other than 0 is treated as success: the server's id and the login
					// flag are stored, and the picture path only when outFile is still set.
					EatByAppPreferences prefs = EatByAppPreferences
							.getInstance(getApplicationContext());
					prefs.setUserID(object.getInt("id"));
					prefs.setLogin(true);
					prefs.setName(details.getFname());
					if(outFile != null)
						prefs.setUserImage(outFile.getAbsolutePath());

					// Leaving through onBackPressed lets caller decide the next screen.
					NativeSignUpActivity.this.onBackPressed();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An unmatched caller opens nothing new and the activity only finishes.
		if (caller.equals("login"))
			startActivity(new Intent(this, SelectLoginActivity.class));
		else if(caller.equals("eatby_list"))
			startActivity(new Intent(this,EatByListActivity.class));
		else if(caller.equals("home"))
			startActivity(new Intent(this,HomeActivity.class));
		finish();
	}
}
