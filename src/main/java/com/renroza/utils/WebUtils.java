/*
 * Builds HTTP request bodies in UTF-8 from parallel arrays of names and values, either as a
 * URL-encoded form entity or as a plain name=value text joined by ampersands. If either array is
 * null, the result is null.
 */
package com.renroza.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class WebUtils {

	public static UrlEncodedFormEntity getParamsEntity(String[] params, String[] vals){
		UrlEncodedFormEntity entity = null;
		if(params != null && vals != null){
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The loop runs over params, so vals must be at least as long; extra values are
			// ignored.
			for(int x = 0; x < params.length; x++){
				nameValuePairs.add(new BasicNameValuePair(params[x], vals[x]));
			}

			try {
				entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return entity;		
	}

	public static StringEntity getStringEntity(String[] params, String[] vals){
		if(params != null && vals != null){
			String entityStr = "";
			for(int x = 0; x < params.length; x++){
				System.out.println(params[x] + "=" + vals[x]);
				// Names and values are joined without URL encoding; for example {a,b} and {1,2}
				// give a=1&b=2.
				entityStr += params[x] + "=" + vals[x];
				if(x != params.length - 1){
					entityStr += "&";
				}
			}
			try {
				return new StringEntity(entityStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return null;		
	}
}
