/*
 * Fetches a URL's body as a UTF-8 string with a blocking HTTP GET, using a fresh client per call
 * that waits at most 30 s to connect and 60 s between reads.
 */
package com.evlevan.vts;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GetWebSource {

	/**
	 * HTTP GET of the url; returns the response body, or "" when the server
	 * cannot be reached.
	 */
	public static String getData(String url) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (IOException e) {
			// Any I/O failure, timeouts included, is logged and becomes an empty string, so
			// callers cannot tell an unreachable server from an empty body.
			Log.e("GetWebSource", "" + e.getMessage());
			return "";
		} finally {
			// Runs on every path, so each one-shot client's connections are released.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
