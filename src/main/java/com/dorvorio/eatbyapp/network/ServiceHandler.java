package com.dorvorio.eatbyapp.network;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Calls a web service with form parameters and returns the body of its answer, or null when the
 * call fails.
 */
public class ServiceHandler {

	public static final int GET = 1;
	public static final int POST = 2;

	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		String response = null;

		try {
			HttpUriRequest request;

			if (method == POST) {
				HttpPost httpPost = new HttpPost(url);
				if (params != null) httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = httpPost;
			}
			else {
				if (params != null) url += "?" + URLEncodedUtils.format(params, "UTF-8");
				request = new HttpGet(url);
			}

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			response = EntityUtils.toString(httpResponse.getEntity());
		}
		catch (IOException error) {
			error.printStackTrace();
		}

		return response;
	}

}
