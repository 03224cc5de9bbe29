/*
 * Runs GET requests and url-encoded POST requests through the Apache client and returns the bodies
 * as UTF-8 strings. Both public methods build a request and pass it to execute, which creates a
 * fresh client for each call and shuts it down afterwards. Every exception is caught, printed and
 * turned into null.
 */
package com.valberia.bak.util;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP calls for YoutubeApi; call them off the UI thread. Each returns the response body,
 * or null when the request fails or the server answers with anything but 200.
 */
public class HttpClient2 {

	public static String get(String url) {
		try {
			return execute(new HttpGet(url));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Posts the pairs as a UTF-8 url-encoded form. */
	public static String post(String url, List<NameValuePair> pairs) {
		try {
			HttpPost request = new HttpPost(url);
			// Encodes the pairs as UTF-8 so non-ASCII values survive. If the entity constructor
			// throws, the catch below turns that into null.
			request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			return execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String execute(HttpUriRequest request) throws Exception {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// A non-200 status and a reply without a body both return null, the same as a failure,
			// so a caller cannot tell these cases apart.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
				return null;
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// Runs even when execute or toString throws, so the client created for this call
			// always releases its connections.
			client.getConnectionManager().shutdown();
		}
	}
}
