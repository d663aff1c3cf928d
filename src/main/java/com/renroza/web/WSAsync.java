package com.renroza.web;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import com.renroza.utils.WebUtils;

/**
 * Sends names[i]=values[i] as a UTF-8 form POST to the url and waits for the answer. It blocks,
 * so it runs only from a background thread (the WS* classes call it from doInBackground).
 */
public class WSAsync {
	String url;
	String[] names;
	String[] values;

	public WSAsync(String url, String[] names, String[] values) {
		this.url = url;
		this.names = names;
		this.values = values;
	}

	/**
	 * Returns the body of a 2xx answer, decoded as UTF-8 unless the server names another charset.
	 * Any failure (no server, a bad url, a timeout, another status) returns null.
	 */
	public String ejecutarWS() {
		String resp = null;
		HttpParams httpParameters = new BasicHttpParams();
		// 3 s to connect and 10 s of socket inactivity, as BeriaUtils.validateVersion.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(WebUtils.getParamsEntity(names, values));
			HttpResponse response = httpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
			if (status >= 200 && status < 300) {
				resp = body;
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return resp;
	}
}
