/*
 * Runs one HTTPS request described by a JSON string in args[0], which gives the method, URL, body
 * data and an Authorization header. The body is written for every method but GET. A 200 answer
 * sends the whole response body to success, and any other status code goes to error as its number.
 * Any exception, from parsing the JSON through reading the answer, goes to error as 0, and an
 * opened connection is disconnected in finally either way.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends one HTTPS request on its own thread and passes the answer to the callback
 */
public class httpsThread implements Runnable {
	private final int RECEIVE_BUFF_SIZE = 8192;
	/**
	 * Twelve seconds, used for both the connect timeout and the read timeout.
	 */
	private final int TIME_OUT_VALUE = 1000 * 12;

	private final String METHOD_KEY = "type";
	private final String SEND_DATA_KEY = "data";
	private final String URL_KEY = "url";
	private final String HTTPS_HEADER_KEY = "header";
	private final String AUTHORIZATION_KEY = "Authorization";

	private JSONArray args = null;
	private CallbackContext callbackContext = null;

	/**
	 * action is not kept; everything about the request comes from args.
	 */
	public httpsThread(String action, JSONArray args, CallbackContext callbackContext) {
		this.args = args;
		this.callbackContext = callbackContext;
	}

	public void run() {
		HttpsURLConnection connection = null;
		try {
			JSONObject receiveData = (JSONObject) new JSONTokener(args.getString(0)).nextValue();
			// The header is itself parsed as a JSON value; a missing header, type, data or url key
			// throws JSONException, which the catch below turns into error 0.
			JSONObject httpsHeader = (JSONObject) new JSONTokener(receiveData.getString(HTTPS_HEADER_KEY)).nextValue();
			String method = receiveData.getString(METHOD_KEY);
			String data = receiveData.getString(SEND_DATA_KEY);

			connection = (HttpsURLConnection) new URL(receiveData.getString(URL_KEY)).openConnection();
			connection.setConnectTimeout(TIME_OUT_VALUE);
			connection.setReadTimeout(TIME_OUT_VALUE);
			connection.setRequestMethod(method);
			// optString gives an empty value when the header has no Authorization key, so the
			// property is set either way.
			connection.setRequestProperty(AUTHORIZATION_KEY, httpsHeader.optString(AUTHORIZATION_KEY));

			// Any method other than exactly "GET" enables output and writes data, encoded in the
			// platform's default charset.
			if (method.equals("GET") == false) {
				connection.setDoOutput(true);
				OutputStream output = connection.getOutputStream();
				output.write(data.getBytes());
				output.close();
			}

			int connectionCode = connection.getResponseCode();
			if (connectionCode == 200) {
				InputStream input = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] readBuf = new byte[RECEIVE_BUFF_SIZE];
				int readByteSize;
				// Reads in 8192-byte chunks until read returns -1, so the whole body is gathered
				// before success is called.
				while ((readByteSize = input.read(readBuf)) != -1) {
					body.write(readBuf, 0, readByteSize);
				}
				input.close();
				callbackContext.success(body.toString());
			} else {
				callbackContext.error(connectionCode);
			}
		} catch (Exception e) {
			callbackContext.error(0);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
