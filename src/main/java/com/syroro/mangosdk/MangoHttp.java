/*
 * Sends HTTP GET and POST requests, each on a newly started thread, and hands the response body to
 * an HttpCallback together with the caller's customData. The public methods only start the thread.
 * The do* methods build a connection with createConnection, write any body with writeContent and
 * read the reply with getResponseContent, which also disconnects. Any failure is printed and turns
 * into an empty response string rather than an exception.
 */
package com.syroro.mangosdk;

import com.syroro.mangosdk.callback.HttpCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class MangoHttp {

	private static final String TAG = "MangoHttp";

	private static final String POST_METHOD = "POST";
	private static final String GET_METHOD = "GET";
	private static final String PUT_METHOD = "PUT";
	private static final int TIME_OUT = 3000;
	
	public static void sendGetRequest(final String url, final String data, final HttpCallback callback, final Object customData){
		try {
			new Thread(new Runnable() {
				public void run() {
					String responseContent = doGet(url, data);
					// onResponse runs on this background thread, not on the caller's thread, and
					// receives "" when the request failed.
					callback.onResponse(responseContent, customData);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sendGetRequest(final String url,Map<String,String> map, final HttpCallback callback, final Object customData){
		final String data = mapToString(map);
		sendGetRequest(url, data, callback, customData);
	}
	
	public static void postPlainText(final String url,final String data, final HttpCallback callback, final Object customData){
		try {
			new Thread(new Runnable() {
				public void run() {
					String responseContent = doPostPlainText(url, data);
					callback.onResponse(responseContent, customData);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void postPlainText(final String url,Map<String,String> map, final HttpCallback callback, final Object customData){
		final String data = mapToString(map);
		postPlainText(url, data, callback, customData);
	}
	
	public static void postJson(final String url,final String json, final HttpCallback callback, final Object customData){
		try {
			new Thread(new Runnable() {
				public void run() {
					String responseContent = doPostJson(url, json);
					callback.onResponse(responseContent, customData);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String doGet(String url, String data) {
		HttpURLConnection conn = null;
		String responseContent = "";
		try {
			// data is appended after "?" as is, so it must already be encoded; an empty data still
			// gives a URL ending in "?".
			String newUrl = url + "?" + data;
			MangoSdk.getInstance().debugLog(TAG, String.format("http get:%s",newUrl));
			conn = createConnection(newUrl, GET_METHOD);
			responseContent = getResponseContent(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseContent;
	}

	private static String doPostPlainText(String url, String data) {
		HttpURLConnection conn = null;
		String responseContent = "";
		try {
			MangoSdk.getInstance().debugLog(TAG, String.format("http post:%s,%s",url,data));
			conn = createConnection(url, POST_METHOD);
			writeContent(conn, data);
			responseContent = getResponseContent(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseContent;
	}

	private static String doPostJson(String url, String json) {
		HttpURLConnection conn = null;
		String responseContent = "";
		try {
			MangoSdk.getInstance().debugLog(TAG, String.format("http post:%s,%s",url,json));
			conn = createConnection(url, POST_METHOD);
			// Only JSON posts set a Content-Type; doPostPlainText sends none.
			conn.setRequestProperty("Content-Type", "application/json");
			writeContent(conn, json);
			responseContent = getResponseContent(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseContent;
	}


	/**
	 * Builds "k1=v1&k2=v2" with each value URL-encoded as UTF-8, so {"a":"x y"} gives "a=x+y".
	 * Each pair is prefixed with "&" and the first one is cut off afterwards. Pair order follows
	 * the map's own iteration order, and a null map ends in the catch and yields "".
	 */
	public static String mapToString(Map<String,String> map){
		String result ="";
		try {
			for (String key : map.keySet()){
				result+=String.format("&%s=%s", key,URLEncoder.encode(map.get(key),"utf-8"));
			}
			if (result.length()>0)
			  result = result.substring(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	private static HttpURLConnection createConnection(String url, String method) throws Exception{
		URL reqUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) reqUrl.openConnection();
		// identity asks the server for an uncompressed body, which getResponseContent reads as
		// plain UTF-8 text.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setDoInput(true);
		conn.setRequestMethod(method);
		// Output is enabled only for POST and PUT, since writeContent needs getOutputStream.
		if(method.equalsIgnoreCase(POST_METHOD) || method.equalsIgnoreCase(PUT_METHOD)){
			conn.setDoOutput(true);
		}
		conn.setReadTimeout(TIME_OUT);
		conn.setConnectTimeout(TIME_OUT);
		return conn;
	}

	private static void writeContent(HttpURLConnection conn, String data) throws Exception{
		OutputStream os = conn.getOutputStream();
		// getBytes uses the platform default charset, while the response is decoded as UTF-8.
		os.write(data.getBytes());
		os.flush();
		os.close();
	}

	private static String getResponseContent(HttpURLConnection conn){
		String result = "";
		// getInputStream throws for an HTTP error status, so such replies give "" here. readLine
		// drops line breaks, so a multi-line body comes back joined into one line.
		try (BufferedReader is = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
			String line;
			while((line = is.readLine()) != null){
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		MangoSdk.getInstance().debugLog(TAG, String.format("http response:%s", result));
		return result;

	}

}
