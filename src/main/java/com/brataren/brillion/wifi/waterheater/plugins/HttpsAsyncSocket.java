/*
 * Cordova plugin that sends one HTTP request over a TLS socket it builds by hand and passes the
 * response status and body back to JavaScript. For a request action, execute parses the request
 * JSON into fields, starts a 12 second timer and starts a SendMessage thread. That thread opens
 * the plain socket, wraps it in TLS, checks the server certificate's hash against a salted hash of
 * the stored passphrase, and writes the request. A MessageReceiver thread reads the reply,
 * assembles it using Content-Length and fires the stored callback. Sockets, streams, threads and
 * request fields are shared instance state that closeCommunication resets, and setPassphrase must
 * run before a request so the hash check uses the caller's value.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class HttpsAsyncSocket extends CordovaPlugin {
	private final String TAG = "[PGP] HttpsSSL";

	/**
	 * At most this many bytes come back from one read, so a longer response arrives over several
	 * reads that parseHttpData joins together.
	 */
	private final int RECEIVE_BUFF_SIZE = 8192;
	/**
	 * Milliseconds (12 s) the countdown waits for the first response bytes before it closes the
	 * streams and sockets and reports error code 0.
	 */
	private final int TIME_OUT_VALUE = 1000 * 12;

	/**
	 * Keys read from the request JSON. The header value is itself a JSON string, and its
	 * Authorization entry is copied into the outgoing request.
	 */
	private final String METHOD_KEY = "type";
	private final String SEND_DATA_KEY = "data";
	private final String URL_KEY = "url";
	private final String HTTPS_HEADER_KEY = "header";
	private final String AUTHORIZATION_KEY = "Authorization";

	/**
	 * Connection objects are reused while they are non-null. initCommunication creates only the
	 * missing ones, and closeCommunication nulls them all.
	 */
	private SSLSocketFactory sslSocketFactory = null;
	private SSLSocket sslSocket = null;
	private Socket plainSocket = null;

	private DataInputStream input = null;
	private DataOutputStream output = null;

	/**
	 * Request parts that setHttpsRequest fills and getStoredHttpRequest reads on the sender
	 * thread.
	 */
	private String data = null;
	private String authInfo = null;
	private String ipAddress = null;
	private String method = null;
	private String url = null;
	/**
	 * Starts at 0 and becomes 443 for an https scheme, or the explicit port from the URL. It is
	 * never reset, so it keeps its last value across requests.
	 */
	private int portNumber = 0;

	private SendMessage sendMessage = null;
	private MessageReceiver messageReceiver = null;
	/**
	 * Callback of the most recent request. Every success and error path reports through it,
	 * including those on the timer and receiver threads.
	 */
	public CallbackContext httpSslCallbackcontext = null;
	/**
	 * Response assembly state kept between reads: the buffered message, the declared body length
	 * and the body characters counted so far.
	 */
	public StringBuilder fullMessage = null;
	private int contentLength = 0;
	private int totalReceivedLength = 0;

	/**
	 * closeCommunication clears this so the receiver loop returns after its current chunk.
	 */
	private boolean receiveThreadRunning = false;
	/**
	 * SendMessage sets this after a successful connect. While it is true, later requests skip
	 * connecting and write to the open streams.
	 */
	private boolean isSocketConnected = false;
	private CountDownTimer timeOutTimer = null;

	/**
	 * Put in front of the passphrase before SHA-256 hashing in compareSecurityValue.
	 */
	private final String SALT_VALUE = "9kbwaG0yhZSLANDz6KXpGoOMzAjgYSLrCkVnU656TBqHptMHBycwIew5RRvXXLx";
	private String passPhrase = null;
	/**
	 * 64-character CN value taken from the accepted server certificate during the handshake.
	 */
	private String hashValue = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		// While another package's activity is on top, requests are dropped with no callback, but
		// true is still returned.
		if(!isAppInBackground()){
			if (action.equals("setPassphrase") == true) {
				// args[0] is JSON text rather than an object, so it is tokenized first. A missing
				// passPhrase key stores an empty string.
				JSONTokener tokener = new JSONTokener(args.getString(0));
				JSONObject receiveData = (JSONObject) tokener.nextValue();
				String optionValue = receiveData.optString("passPhrase", "");

				setPassPhrase(optionValue);
				callbackContext.success("success");

			} else {
				// Check constraints
				String type = args.optString(0);
				if (type != null) {
					// Success, store callback and send request
					httpSslCallbackcontext = callbackContext;
					// Store the request and start the sending thread
					// If there is no response from the attemping HTTPS
					// connection, pass the time out message
					if (timeOutTimer != null) {
						// Cancelling the previous request's timer keeps only one countdown live.
						timeOutTimer.cancel();
						timeOutTimer = null;
					}
					// The timer ticks every second but only onFinish acts. If no response bytes
					// arrived in time, it closes the streams and sockets and reports error 0.
					timeOutTimer = new CountDownTimer(TIME_OUT_VALUE, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							// Callback the contents with error and connection
							// code
							try {

								if (sendMessage != null) {
									sendMessage = null;
								}
								if (output != null) {
									output.close();
									output = null;
								}
								if (input != null) {
									input.close();
									input = null;
								}
								if (plainSocket != null) {
									plainSocket.close();
									plainSocket = null;
								}
								if (sslSocketFactory != null) {
									sslSocketFactory = null;
								}
								if (sslSocket != null) {
									sslSocket.close();
									sslSocket = null;
								}

								httpSslCallbackcontext.error(0);

							} catch (Exception e) {
							}
						}
					};
					timeOutTimer.start();
					// The sender thread starts only if the request parsed. On failure,
					// setHttpsRequest has already closed everything, which also cancels the timer
					// just started, and has reported error 0.
					if (setHttpsRequest(args) == true) {
						sendMessage = new SendMessage();
						sendMessage.start();
					}
				}

			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Closes the sockets and cancels any pending timer when the plugin is torn down.
		closeCommunication();
	}

	@Override
	public void onPause(boolean multitasking) {
	}

	/**
	 * Compares the package of the top task's top activity with this app's package. An empty task
	 * list counts as foreground.
	 */
	private boolean isAppInBackground() {
		ActivityManager am = (ActivityManager) cordova.getActivity()
				.getSystemService(cordova.getActivity().ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (!topActivity.getPackageName().equals(
					cordova.getActivity().getPackageName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fills method, data, authInfo, ipAddress, portNumber and url from args[0]. Any missing key or
	 * malformed URL ends in the catch, which closes the connection and reports 0.
	 */
	private boolean setHttpsRequest(JSONArray args) {

		try {
			JSONTokener tokener = new JSONTokener(args.getString(0));

			JSONObject receiveData = (JSONObject) tokener.nextValue();

			// getString throws if header, type, data or url is absent. optString returns an empty
			// string when there is no Authorization entry.
			String headers = receiveData.getString(HTTPS_HEADER_KEY);

			JSONTokener headerTokener = new JSONTokener(headers);
			JSONObject httpsHeader = (JSONObject) headerTokener.nextValue();
			authInfo = httpsHeader.optString(AUTHORIZATION_KEY);
			method = receiveData.getString(METHOD_KEY);
			data = receiveData.getString(SEND_DATA_KEY);

			String strURL = receiveData.getString(URL_KEY);
			String[] urlArray = strURL.split("//");
			if (urlArray[0].startsWith("https") == true) {
				// Only the https scheme sets a default port. Any other scheme keeps the previous
				// portNumber.
				portNumber = 443;
			}

			// A URL with no slash after the host gives -1 here, so the substring throws and the
			// request fails with error 0.
			int ipLastPosition = urlArray[1].indexOf("/");

			ipAddress = urlArray[1].substring(0, ipLastPosition);
			if (ipAddress.contains(":") == true) {
				int portPosition = urlArray[1].indexOf(":");

				portNumber = Integer.parseInt(urlArray[1].substring(
						portPosition + 1, ipLastPosition));
				ipAddress = urlArray[1].substring(0, portPosition);
			}

			url = urlArray[1].substring(ipLastPosition, urlArray[1].length());
			return true;
		} catch (Exception e) {
			// Callback the contents with error and connection code
			closeCommunication();
			httpSslCallbackcontext.error(0);
			return false;
		}
	}

	/**
	 * Initialize the communication with server
	 */
	private synchronized boolean initCommunication() {
		// If the parameters for socket are not correct, stop it
		boolean returnValue = false;
		// Returns without a callback. The request then ends only when the pending timer fires and
		// reports error 0.
		if (ipAddress == null || portNumber <= 0) {
			Log.e(TAG, "Error - Wrong server IP: " + ipAddress
					+ ", or worng port: " + portNumber);
			return false;
		}

		// If the conditions are well satisfied, initialize the
		// connection
		try {
			// Each layer is built only if it is missing, so a repeated call on a live connection
			// reuses it.
			if(plainSocket == null)
			{
				plainSocket = new Socket(ipAddress, portNumber);
			}
			if (sslSocketFactory == null) {
				sslSocketFactory = getCustomizedSocketFactory();
			}

			if(sslSocket == null)
			{
				// Wraps the already connected plain socket in TLS toward the same address and
				// port. The true flag makes closing the TLS socket close the plain socket as well.
				sslSocket = (SSLSocket) sslSocketFactory
					.createSocket(plainSocket, plainSocket.getInetAddress()
							.getHostAddress(), plainSocket.getPort(), true);
				// The handshake runs checkServerTrusted, which stores the certificate's CN hash
				// that compareSecurityValue reads next.
				sslSocket.startHandshake();

				boolean isMatched = compareSecurityValue();
				// A mismatch closes the connection and reports code 900 to the caller.
				if (isMatched == false) {
					// Certificate hash does not match the passphrase
					closeCommunication();
					httpSslCallbackcontext.error(900);
				}
			}

			if (output == null) {
				output = new DataOutputStream(sslSocket.getOutputStream());
			}
			if (input == null) {
				input = new DataInputStream(sslSocket.getInputStream());
			}

			// Only one receiver runs per connection. closeCommunication nulls this reference so
			// the next connection starts a fresh thread.
			if(messageReceiver == null)
			{
				messageReceiver = new MessageReceiver();
				messageReceiver.start(); // Open Receive socket for response
											// message
			}
			returnValue = true;
		} catch (Exception e) {
			// Any failure here, such as an unreachable host or a rejected certificate chain,
			// closes everything and reports code 0.
			closeCommunication();

			httpSslCallbackcontext.error(0);
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Reinitialize the communication Close the open socket and attempt to create
	 * connection again with the same IPaddress and Port number
	 */
	private void reInitCommunication() {
		closeCommunication();
		initCommunication();
	}

	/**
	 * Send the stored HTTP request to server through socket connection
	 * 
	 * @param data
	 *            <String> Data.
	 */
	private void sendData(String data) {
		try {
			// Rebuilds the connection from scratch when the flag says it is down.
			if (isSocketConnected == false) {
				reInitCommunication();
				isSocketConnected = true;
			}

			String httpRequestMessage = getStoredHttpRequest().toString();

			if (output != null) {
				// Nothing is written if the streams were already closed.
				output.write(httpRequestMessage.getBytes());
				output.flush();
			}
		} catch (IOException e) {
			closeCommunication();

			// return error
			httpSslCallbackcontext.error(0);
		}
	}

	/**
	 * Close the communication between server and its socket
	 */
	private synchronized void closeCommunication() {
		// Synchronized with initCommunication so a close cannot interleave with a connect. It
		// resets every connection field so the next request rebuilds from nothing.
		try {
			// Clearing these flags makes the receiver loop stop and forces the next SendMessage to
			// reconnect.
			receiveThreadRunning = false;
			isSocketConnected = false;

			// Threads are only dropped, not interrupted. The receiver stops through the flag or
			// when its read fails on the closed stream.
			if (messageReceiver != null) {
				messageReceiver = null;
			}

			if (sendMessage != null) {
				sendMessage = null;
			}

			if (output != null) {
				output.close();
				output = null;
			}

			if (input != null) {
				input.close();
				input = null;
			}

			if(plainSocket != null)
			{
				plainSocket.close();
				plainSocket = null;
			}

			if (sslSocketFactory != null) {
				sslSocketFactory = null;
			}

			if(sslSocket != null)
			{
				sslSocket.close();
				sslSocket = null;
			}

			if(timeOutTimer != null) {
				timeOutTimer.cancel();
				timeOutTimer = null;
			}

			// Waits 300 ms after closing, so a reconnect from reInitCommunication begins only
			// after the old sockets are shut.
			Thread.sleep(300);
		} catch (Exception e) {
		}
	}

	/**
	 * Generate specific certification for opening socket
	 */
	private SSLSocketFactory getCustomizedSocketFactory() {
		// Trust manager that first defers to the platform's default trust store. It then requires
		// some certificate in the chain to have a subject that validateCertificate accepts, and
		// either failure aborts the handshake.
		TrustManager[] trustKey = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs,
					String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs,
					String authType) throws CertificateException {
				// The chain, its signatures and dates must hold up to a trusted root
				try {
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore) null);
					((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
				} catch (GeneralSecurityException e) {
					throw new CertificateException("Untrusted server certificate chain", e);
				}

				boolean isValid = false;
				// Stops at the first certificate whose subject passes, which leaves that
				// certificate's CN hash in hashValue.
				for (int i = 0; i < certs.length; i++) {
					X509Certificate cert = certs[i];
					String serverCertificate = cert.getSubjectDN().toString();
					isValid = validateCertificate(serverCertificate);
					if(isValid == true)
					{
						break;
					}
				}
				if (isValid == false) {
					throw new CertificateException("Untrusted server certificate");
				}
			}
		} };

		SSLContext sslContext = null;
		try {
			// TLS context with no client keys, using only the trust manager above.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustKey, new SecureRandom());
		} catch (Exception e) {
		}

		return sslContext.getSocketFactory();
	}

	/**
	 * Class which it checks server response from socket connection
	 */
	public class MessageReceiver extends Thread {

		/**
		 * Loops on blocking reads until the server closes the stream, a read or parse fails, or
		 * closeCommunication clears the running flag.
		 */
		public void run() {
			receiveThreadRunning = true;
			byte[] readBuf;

			try {
				readBuf = new byte[RECEIVE_BUFF_SIZE];
				while (true) {
					try {
						int readByteSize = input.read(readBuf, 0,
								RECEIVE_BUFF_SIZE);

						// -1 marks end of stream. An error is reported only if the connection was
						// still marked up, so a close started on this side stays silent.
						if (readByteSize == -1) { // Socket is disconnected by
													// server
							if (isSocketConnected == true) {
								Log.e(TAG, "Socket Disconnected: "
										+ readByteSize);
								// return error
								closeCommunication();

								httpSslCallbackcontext.error(0);
							}

							return;
						}

						// The first response bytes stop the timeout for the rest of this request.
						if (timeOutTimer != null) {
							timeOutTimer.cancel();
							timeOutTimer = null;
						}

						// Only the bytes actually read are decoded into text.
						byte[] tempBuf = Arrays.copyOf(readBuf, readByteSize);
						String message = new String(tempBuf);

						try {
							parseHttpData(message);
						} catch (Exception e) {
							// The answer cannot be read: return error
							closeCommunication();
							httpSslCallbackcontext.error(0);
						}

						if (receiveThreadRunning == false) {
							return;
						}

					} catch (final Exception e) {
						closeCommunication();

						// return error
						httpSslCallbackcontext.error(0);
						return;
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Joins chunks into one response. A chunk containing Content-Length starts a new message
		 * and counts its body characters plus one, and each later chunk adds its length plus one.
		 * Example: Content-Length 10 with a 4-character body gives 5, then a 6-character chunk
		 * gives 12, which is at least 10, so the message is delivered and the counters reset.
		 */
		private void parseHttpData(String receivedMessage) {
			if (receivedMessage == null) {
				return;
			}
			
			int contentLengthStartPosition = receivedMessage
					.indexOf("Content-Length:");
			if (contentLengthStartPosition != -1) { // ContentLength is found
				int contentLengthEndPosition = receivedMessage.indexOf("\r\n",
						contentLengthStartPosition);
				// Skips the colon and one space, so "Content-Length: 120" yields 120. The header's
				// CRLF must be in the same chunk.
				String contentLengthStr = receivedMessage.substring(
						contentLengthStartPosition
								+ "Content-Length:".length() + 1,
						contentLengthEndPosition);

				contentLength = Integer.parseInt(contentLengthStr);
				// An empty body is delivered at once.
				if (contentLength == 0) {
					updateReceivedDataResult(receivedMessage);
					
					return;
				}

				// Only the text after the first blank line counts toward the body length.
				String[] strArray = receivedMessage.split("\r\n\r\n");
				String tempMessage = strArray[1];

				fullMessage = new StringBuilder(receivedMessage);
				totalReceivedLength = tempMessage.length() + 1;
			} else {
				// A chunk without Content-Length continues the current message, so fullMessage
				// must already exist from an earlier header chunk.
				fullMessage.append(receivedMessage);
				totalReceivedLength += receivedMessage.length() + 1;
			}

			if (totalReceivedLength >= contentLength) {
				// Don't parse the received data anymore
				updateReceivedDataResult(fullMessage.toString());

				contentLength = 0;
				totalReceivedLength = 0;
			}
		}

		/**
		 * The -1 limit keeps an empty body as an element. The status comes from columns 9 to 11 of
		 * the status line: "HTTP/1.1 404 Not Found" gives error(404), while 200 passes the body to
		 * success.
		 */
		private void updateReceivedDataResult(String receivedMsg) {
			String[] receivedMessage = receivedMsg.split("\r\n\r\n", -1);

			String httpHeader = receivedMessage[0];
			String httpBody = receivedMessage[1];

			String connectionCode = httpHeader.substring("HTTP/1.0".length() + 1,
					12);
			int connectionCodeValue = Integer.parseInt(connectionCode);
			// Return the received packet through callback

			if (connectionCodeValue == 200) {
				httpSslCallbackcontext.success(httpBody);
			} else {
				httpSslCallbackcontext.error(connectionCodeValue);
			}
		}
	}

	/**
	 * Sending the requested HTTP data through socket connection
	 */
	public class SendMessage extends Thread {

		/**
		 * Marks the connection up only when initCommunication succeeds, then writes the request.
		 * If connecting failed, nothing is sent and the failure path or the timer reports the
		 * error.
		 */
		public void run() {
			boolean returnValue = false;

			if (isSocketConnected == false) {
				returnValue = initCommunication();
				if (returnValue == true) {
					isSocketConnected = true;
				}
			}
			if (isSocketConnected == true) {
				sendData(data);
			}
		}
	}

	/**
	 * Compose the HTTP message by compining tokens
	 */
	private StringBuffer getStoredHttpRequest() {
		// Builds an HTTP/1.1 request with method, path, Authorization, keep-alive and a
		// Content-Length equal to data's character count, so data "{}" gives Content-Length: 2.
		// Two CRLFs follow the body.
		StringBuffer httpsRequest = new StringBuffer();

		httpsRequest.append(method + " " + url + " " + "HTTP/1.1\r\n");
		httpsRequest.append("Authorization: " + authInfo + "\r\n");
		httpsRequest.append("Connection: Keep-Alive\r\n");
		httpsRequest.append("Content-Length: " + data.length() + "\r\n");
		httpsRequest.append("\r\n");
		httpsRequest.append(data); // Set Data
		httpsRequest.append("\r\n\r\n");

		return httpsRequest;
	}

	/**
	 * Only stores the value, which the next handshake's hash check reads. It always returns true.
	 */
	private boolean setPassPhrase(String strPassPhrase) {
		passPhrase = strPassPhrase;

		return true;
	}

	/**
	 * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters. Adding 0x100 and
	 * dropping the first digit keeps leading zeros: byte 0x0a gives "10a", then "0a".
	 */
	public String getSHA256(String strInput)  throws NoSuchAlgorithmException, UnsupportedEncodingException 
    { 
        MessageDigest mDigest = MessageDigest.getInstance("SHA-256"); 
        mDigest.reset();
        byte[] byteData = mDigest.digest(strInput.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer(); 
        for (int i = 0; i < byteData.length; ++i) { 
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        } 
        return sb.toString(); 
    }
	
	/**
	 * Accepts a subject DN only if it has CN, OU and O fields, the 64 characters after CN= form
	 * the hash, and OU and O begin with fixed expected values. A field too short for its substring
	 * throws, and the catch counts that as a rejection.
	 */
	private boolean validateCertificate(String certificateData)
	{
		int cnStartPosition = certificateData.indexOf("CN=");
		int ouStartPosition = certificateData.indexOf("OU=");
		int oStartPosition = certificateData.indexOf("O=");
		boolean result = false;
		
		if(cnStartPosition >= 0 && ouStartPosition >= 0 && oStartPosition >= 0)
		{
			try
			{
				String hashValue = certificateData.substring(cnStartPosition+"CN=".length(), cnStartPosition+"CN=".length()+64);
				String ouValue = certificateData.substring(ouStartPosition+"OU=".length(), ouStartPosition+"OU=".length()+"Brillion".length());
				String oValue = certificateData.substring(oStartPosition+"O=".length(), oStartPosition+"O=".length()+"GE".length());
				
				if(ouValue.equals("Brillion") == true && oValue.equals("GE") == true && hashValue != null && hashValue.length() == 64)
				{
					// Set only on acceptance, so this holds the CN of the last certificate that
					// passed.
					this.hashValue = hashValue;
					result = true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
			
		return result;
	}

	
	/**
	 * Requires the SHA-256 of salt plus passphrase to equal the CN hash from the handshake. The
	 * comparison is case-sensitive against lowercase hex, so a CN written in uppercase hex does
	 * not match.
	 */
	private boolean compareSecurityValue() throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		boolean result = false;

		String strValue = SALT_VALUE + passPhrase;
		String hashedValue = getSHA256(strValue);
		
		if(this.hashValue.equals(hashedValue) == true)
		{
			result = true;
		}

		return result;
	}
}
