/*
 * Sends a request built from name-value pairs and turns the reply body into a JSONObject.
 * getJSONFromUrl only hands its arguments to makeHttpRequest with "POST". makeHttpRequest builds
 * either a form body or a query string, runs it on a new DefaultHttpClient, reads the entity as
 * UTF-8 and parses it. IOException and JSONException therefore never reach the caller.
 */
package library;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	/**
	 * Posts the form to the url
	 * */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		return makeHttpRequest(url, "POST", params);
	}
	
	/**
	 * Sends the params as a "GET" query or a "POST" form and parses the reply. A failed request
	 * or a reply that isn't JSON gives an empty object, so the callers' getters throw
	 * JSONException.
	 * */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		String json = "";
		try {
			HttpUriRequest request;
			// Only the exact string "POST" sends a form; "GET", "post" or any other value takes
			// the query-string branch.
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = httpPost;
			} else {
				// An empty params list still leaves a trailing "?" on the URL.
				request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
			}
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (IOException e) {
		}
		
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
