/*
 * Loads the signed-in user's profile from the server and passes it to the listener as a
 * UserDetails object. The user id is read from preferences at construction, added as the "id" form
 * parameter in onPreExecute, and posted in doInBackground. onPostExecute cancels the progress
 * dialog and reads the first element of the returned JSON array.
 */
package com.dorvorio.eatbyapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvorio.eatbyapp.listener.OnGetUserListener;
import com.dorvorio.eatbyapp.model.UserDetails;
import com.dorvorio.eatbyapp.prefs.EatByAppPreferences;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetUserUtil extends AsyncTask<Void, Void, Void> {

	private ProgressDialog progressDialog;
	private String response;
	private Activity context;
	private OnGetUserListener  listener;
	private int user_id;
	private ArrayList<NameValuePair> parameters;

	public AsyncGetUserUtil(Activity context, OnGetUserListener listener) {
		this.context = context;
		this.listener = listener;
		// The user id is read once here, so a later change in preferences does not affect this
		// task.
		initialize();
	}

	private void initialize() {
		user_id = EatByAppPreferences.getInstance(context).getUserID();
		parameters = new ArrayList<NameValuePair>();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, "", "Loading...");
		// Filled on the UI thread before doInBackground reads it. ServerConnectUtil sends this
		// list URL-encoded because this constructor gives it no map or file.
		parameters.add(new BasicNameValuePair("id", String.valueOf(user_id)));
	}

	@Override
	protected Void doInBackground(Void... params) {
		response = new ServerConnectUtil("GetUserInfo.php", parameters).connect();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.cancel();

		try {
			if(response != null) {
				JSONArray jsonArray = new JSONArray(response);
				// Only the first array element is used. An empty array throws JSONException and
				// ends in the same toast as a missing response.
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				UserDetails userDetails = new UserDetails();

				userDetails.setId(jsonObject.getInt("id"));
				userDetails.setUsername(jsonObject.getString("userName"));
				userDetails.setPassword(jsonObject.getString("userPassword"));
				userDetails.setFname(jsonObject.getString("userFname"));
				userDetails.setLname(jsonObject.getString("userLname"));
				userDetails.setEmail(jsonObject.getString("userEmail"));
				userDetails.setImgUrl(jsonObject.getString("userImage"));

				// Reached only when every key is present, because any missing key throws before
				// this line.
				listener.onUserGot(userDetails);
			}
			else Toast.makeText(context, "Could not get data from the server.", Toast.LENGTH_LONG).show();
		}
		catch (JSONException error) {
			Toast.makeText(context, "Could not get data from the server.", Toast.LENGTH_LONG).show();
		}
	}

}
