/*
 * Posts to a page of the food service API and returns the response body as a string, or null when
 * the request throws. The first constructor sends an optional list of name-value pairs as a
 * URL-encoded form. The second builds a browser-compatible multipart body from a string map plus
 * an optional file. Each instance targets one page, and the async tasks run connect on a
 * background thread.
 */
package com.dorvorio.eatbyapp.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServerConnectUtil {

	private HttpClient httpClient;
	private HttpPost httpPost;
	private HttpResponse httpResponse;
	private ArrayList<NameValuePair> params;
	private HashMap<String, String> paramsMap;
	private String url;
	private File upload_file;
	private MultipartEntityBuilder builder;

	public ServerConnectUtil(String url, ArrayList<NameValuePair> params) {
		this.url = url;
		this.params = params;
		initialize();
	}

	public ServerConnectUtil(String url, HashMap<String, String> paramsMap, File upload_file) {
		this.url = url;
		this.paramsMap = paramsMap;
		this.upload_file = upload_file;
		initialize();
	}

	private void initialize() {
		httpClient = new DefaultHttpClient();
		// The page name is appended to a fixed API base, e.g. "GetUserInfo.php".
		httpPost = new HttpPost("http://www.food-service.example/API/" + url);
	}

	public String connect() {
		String response = null;

		try {
			if(paramsMap != null) {
				builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

				// Each map entry becomes a plain-text part named by its key.
				for (String key : paramsMap.keySet()) {
					builder.addPart(key, new StringBody(paramsMap.get(key), ContentType.TEXT_PLAIN));
				}
			}

			if (upload_file != null) {
				// Creates the builder here when a file is sent without a map.
				if (builder == null) {
					builder = MultipartEntityBuilder.create();
					builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				}

				// The file goes as a part named "file" alongside any string parts.
				builder.addPart("file", new FileBody(upload_file));
			}

			// With neither a map nor a file, the pair list becomes a UTF-8 form body. If that list
			// is null too, the POST is sent with no body.
			if (paramsMap == null && upload_file == null) {
				if (params != null) httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			else httpPost.setEntity(builder.build());

			httpResponse = httpClient.execute(httpPost);
			// The body is read fully into a string. Any failure up to this point falls into the
			// catches below, and null is returned.
			response = EntityUtils.toString(httpResponse.getEntity());
		}
		catch (UnsupportedEncodingException error) {
			error.printStackTrace();
		}
		catch (ClientProtocolException error) {
			error.printStackTrace();
		}
		catch (IOException error) {
			error.printStackTrace();
		}

		return response;
	}

}
