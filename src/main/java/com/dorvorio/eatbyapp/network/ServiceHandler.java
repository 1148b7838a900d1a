package com.dorvorio.eatbyapp.network;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts form parameters to a web service and returns the body of its answer, or null when the
 * call fails. The app passes 2 (POST) as the method, the only one it uses.
 */
public class ServiceHandler {

	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		String response = null;

		try {
			HttpPost request = new HttpPost(url);
			if (params != null) request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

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
