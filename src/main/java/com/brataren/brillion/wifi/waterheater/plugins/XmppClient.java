/*
 * Bridges a Cordova web app to an XMPP server through Smack, so JavaScript can connect, read
 * roster presence and exchange request messages with an appliance account. JavaScript must call
 * init (host, port, service) before connect (jid, password); connect logs in and registers a
 * listener that queues every chat body. A MessageReceiver thread drains that queue, slices each
 * body into id, method, uri and data, and pushes the result to the subscribe or send-message
 * callback. Outgoing requests are wrapped as XML in chat messages, and timers debounce roster
 * reports and send a periodic keep-alive request to the appliance. TLS uses a trust manager that
 * adds chain and date checks to the platform's own.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XmppClient extends CordovaPlugin {
	private final String TAG = "[PGP] XMPPClient";

	/**
	 * Payload sent with most error results; certificate failures instead report "1000" through
	 * xmppCallbackContext.
	 */
	private final String ERROR_VALUE = "0";
	private final String SUCCESS_VALUE = "success";

	private final String INIT_CONNECTION = "init";
	private final String CONNECT = "connect";
	private final String DISCONNECT = "disconnect";
	private final String GET_ROSTER = "getRoster";
	private final String SET_PRESENCE = "setPresence";
	private final String SEND_MESSAGE = "sendMessage";
	private final String SUBSCRIBE_DATA = "subscribeData";
	private final String SET_APPLIANCE_JID = "setApplianceJid";

	private final String JID = "jid";
	private final String PASSWORD = "passwd";
	private final String HOST = "host";
	private final String PORT = "port";
	private final String SERVICE = "service";
	
	private final String PRESENCE = "presence";
	private final String PRESENCE_AVAILABLE = "available";
	private final String PRESENCE_UNAVAILABLE = "unavailable";
	private final String PRESENCE_ONLINE = "online";
	private final String PRESENCE_OFFLINE = "offline";

	/**
	 * Each action stores its CallbackContext in one of these fields. Later async results (roster,
	 * parsed messages, certificate errors) go through whichever context is stored at that moment,
	 * so a newer call of the same action redirects them.
	 */
	public CallbackContext xmppCallbackContext = null;
	public CallbackContext sendMessageCallbackContext = null;
	public CallbackContext presenceCallbackContext = null;
	public CallbackContext subscribeCallbackContext = null;

	/**
	 * Static, so these timers are shared by every instance of the plugin. Each is cancelled and
	 * replaced rather than reused, because a cancelled Timer cannot schedule again.
	 */
	private static Timer rosterWaitingTimer = null;
	private static Timer keepAliveTimer = null;

	private XMPPConnection connection = null;
	private ConnectionConfiguration connConfig = null;
	private String host = null;
	private String port = null;
	private String service = null;
	private String jid = null;
	private String password = null;
	private Roster roster;
	/**
	 * Set by CustomTrustManager after each server-certificate check.
	 */
	private Boolean isValidCertificate = false;
	
	/**
	 * Debounce delay in milliseconds before the roster is reported after the last presence change.
	 */
	private int ROSTER_WAITING_TIME = 1000;
	private rosterWaitingTimerTask rosterWaitingTask = null;
	/**
	 * Keep-alive period in milliseconds: 600000 ms is ten minutes.
	 */
	private int SEND_KEEP_ALIVE_INTERVAL = 600000;
	public String presence_test = null;
	private String applianceJid = null;
	
	/**
	 * Last roster reported to JavaScript; rosterWaitingTimerTask replaces it whole.
	 */
	JSONArray rosterList = new JSONArray();
	
	private MessageReceiver messageReceiver = null;
	/**
	 * Filled by the Smack packet listener and drained by MessageReceiver, with both sides
	 * synchronizing on this plugin instance. disconnect drops it, and connect, sendMessage or
	 * initialize recreate it.
	 */
	private Queue<String> receiveQueue = null;
	/**
	 * Loop flag of MessageReceiver; setting it false ends the loop after the current 500 ms sleep.
	 */
	private boolean isReceiveThreadRun = false;

	/**
	 * Built once, so the permissive policy is applied only on the first init.
	 */
	StrictMode.ThreadPolicy threadPolicy = null;

	/**
	 * Executes the request.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback context used when calling back into JavaScript.
	 * @return Always true.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Dispatches on the action name. Unknown actions do nothing, and true is returned in every
		// case, so JavaScript never gets Cordova's invalid-action error.
		if (action.equals(INIT_CONNECTION)) {
			// permitAll lets network calls such as connect and login run on the thread that calls
			// execute without StrictMode rejecting them; the ThreadPolicy API is used only above
			// API 9.
			if (Build.VERSION.SDK_INT > 9) {
				if (threadPolicy == null) {
					threadPolicy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(threadPolicy);
				}
			}
			xmppCallbackContext = callbackContext;
			// The first argument is a JSON string, not an object, so it is tokenized. getString
			// throws JSONException when host, port or service is missing.
			JSONObject jsonData = (JSONObject) new JSONTokener(
					args.getString(0)).nextValue();
			
			host = jsonData.getString(HOST);
			port = jsonData.getString(PORT);
			service = jsonData.getString(SERVICE);
			
			initConnection();
		} else if (action.equals(CONNECT)) {
			xmppCallbackContext = callbackContext;
			JSONObject jsonData = (JSONObject) new JSONTokener(
					args.getString(0)).nextValue();

			jid = jsonData.getString(JID);
			password = jsonData.getString(PASSWORD);
			
			// disconnect may have torn down the receiver thread, so it is recreated before
			// messages can arrive.
			if (receiveQueue == null) {
				receiveQueue = new LinkedList<String>();
			}
			if (messageReceiver == null) {
				messageReceiver = new MessageReceiver();
				messageReceiver.start();
			}
			
			connect();
		} else if (action.equals(DISCONNECT)) {
			xmppCallbackContext = callbackContext;

			disconnect();
		} else if (action.equals(GET_ROSTER)) {
			presenceCallbackContext = callbackContext;
			
			getRoster();
		} else if (action.equals(SET_PRESENCE)) {
			xmppCallbackContext = callbackContext;

			String presence = args.getString(0);
			presence_test = presence;

			setPresence(presence_test);
		} else if (action.equals(SEND_MESSAGE)) {
			sendMessageCallbackContext = callbackContext;

			sendMessage(args);
		} else if (action.equals(SUBSCRIBE_DATA)) {
			// Only stores the context. MessageReceiver sends parsed pushes to it with
			// keepCallback, so one subscribe call receives every later message.
			subscribeCallbackContext = callbackContext;
		} else if (action.equals(SET_APPLIANCE_JID)) {
			// The appliance account name is stored without a domain; KeepAliveTimerTask appends
			// "@" plus the host.
			applianceJid = args.getString(0);
			
			startKeepAliveTimer();
		}

		return true;
	}

	@Override
	public void onResume(boolean multitasking) {
		// Keep-alive runs only while the app is in the foreground: resume restarts it and pause
		// cancels it.
		startKeepAliveTimer();
	}

	@Override
	public void onPause(boolean multitasking) {
		stopKeepAliveTimer();
	}

	@Override
	public void initialize( CordovaInterface cordova, CordovaWebView webView ) {
		super.initialize(cordova, webView);
		
		// Starts the receiver as soon as the plugin is loaded, so the queue exists before the
		// first connect.
		if (receiveQueue == null) {
			receiveQueue = new LinkedList<String>();
		}
		if (messageReceiver == null) {
			messageReceiver = new MessageReceiver();
			messageReceiver.start();
		}
	}
	
	private void initConnection() {
		
		// Running init again closes any earlier connection first, so only one XMPPConnection is
		// held.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}		
		
		setConnectionConfiguration();

		if (connection == null) {
			connection = new XMPPConnection(connConfig);
		}
		
		if (connection != null) {
			xmppCallbackContext.success(SUCCESS_VALUE);
		} else {
			xmppCallbackContext.error(ERROR_VALUE);
		}
	}

	@SuppressWarnings("deprecation")
	private void setConnectionConfiguration() {
		if (connConfig != null) {
			connConfig = null;
		}

		// Sets Smack's global default ping interval (10000 ms), which affects every connection
		// created afterwards, not just connConfig.
		SmackConfiguration.setDefaultPingInterval(10000);
		connConfig = new ConnectionConfiguration(host, Integer.parseInt(port));
		connConfig.setDebuggerEnabled(false);
		connConfig.setSASLAuthenticationEnabled(true);
		// With the enabled mode, TLS is used when the server offers it.
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

		// API 14 and later expose the system CA store as the AndroidCAStore keystore type with no
		// path or password. Older versions fall back to a BKS file named by the trustStore
		// property, or else java.home/etc/security/cacerts.bks.
		if (Build.VERSION.SDK_INT >= 14) {
			connConfig.setTruststoreType("AndroidCAStore");
			connConfig.setTruststorePassword(null);
			connConfig.setTruststorePath(null);
		} else {
			connConfig.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null) {
				path = System.getProperty("java.home") + File.separator
						+ "etc" + File.separator + "security"
						+ File.separator + "cacerts.bks";
			}
			connConfig.setTruststorePath(path);
		}

		try {
			// If building the custom context throws, the exception is only printed and the
			// configuration goes on without a custom SSL context.
			connConfig.setCustomSSLContext(setSSLContext());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		// Requires init to have created connection first. Both connect and login failures report
		// ERROR_VALUE and then call disconnect, which clears all connection state.
		try {
			connection.connect();
		} catch (XMPPException e) {
			Log.e(TAG, "Failed to connect to " + connection.getHost());
			e.printStackTrace();
			xmppCallbackContext.error(ERROR_VALUE);
			disconnect();
			return;
		}

		try {
			connection.login(jid, password);
			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence);
			
			// accept_all makes the roster approve every incoming subscription request
			// automatically.
			roster = connection.getRoster();
			roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

		} catch (XMPPException e) {
			Log.e(TAG, "Failed to log in as " + jid);
			xmppCallbackContext.error(ERROR_VALUE);
			disconnect();
			return;
		}

		if (connection != null) {
			// Only chat-type messages reach the listener, and messages without a body are dropped.
			// The body text is queued unparsed for MessageReceiver.
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			connection.addPacketListener(new PacketListener() {

				public void processPacket(Packet packet) {
					Message mess = (Message) packet;

					if (mess.getBody() == null) {
						return;
					}
					String fromAddress = mess.getFrom();
					String fromBareAddress = StringUtils.parseBareAddress(fromAddress);

					// Locks the same monitor that MessageReceiver holds while polling and parsing,
					// so adding waits for any parse in progress.
					synchronized (XmppClient.this) {
						receiveQueue.add(mess.getBody());
					}
				}
			}, filter);
		}

		xmppCallbackContext.success(SUCCESS_VALUE);
	}

	private void disconnect() {
		if (connConfig != null) {
			connConfig = null;
		}

		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		
		// Cancelling both timers stops any pending roster report and keep-alive. They restart only
		// through getRoster, setApplianceJid or onResume.
		if (rosterWaitingTimer != null) {
			rosterWaitingTimer.cancel();
			rosterWaitingTimer = null;
		}
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
		if ((rosterList != null) && (rosterList.length() > 0)) {
			rosterList = new JSONArray();
		}
		
		// Stops the receiver loop and drops the thread object; the next connect, sendMessage or
		// initialize starts a fresh one.
		isReceiveThreadRun = false;
		messageReceiver = null;
		receiveQueue = null;

		xmppCallbackContext.success(SUCCESS_VALUE);
	}

	/**
	 * Reports nothing immediately. It schedules a roster snapshot 1000 ms later and registers a
	 * listener that reschedules it on every presence change, so the callback keeps receiving
	 * updated lists.
	 */
	private void getRoster() {
		if (connection != null) {
			roster = connection.getRoster();
			// Each call adds another listener to the roster, and all of them restart the same
			// static timer.
			roster.addRosterListener(new RosterListener() {

				public void entriesAdded(Collection<String> addresses) {
				}

				public void entriesDeleted(Collection<String> addresses) {
				}

				public void entriesUpdated(Collection<String> addresses) {
				}

				public void presenceChanged(Presence presence) {
					// Cancel-and-reschedule debounces the reports: five presence changes 200 ms
					// apart produce one roster report 1000 ms after the last, not five.
					if (rosterWaitingTimer != null) {
						rosterWaitingTimer.cancel();
						rosterWaitingTimer = null;
					}
					if(rosterWaitingTimer == null) {
						rosterWaitingTimer = new Timer();
						rosterWaitingTask = new rosterWaitingTimerTask();
						rosterWaitingTimer.schedule(rosterWaitingTask, ROSTER_WAITING_TIME);
					}
				}
			});

			if (rosterWaitingTimer != null) {
				rosterWaitingTimer.cancel();
				rosterWaitingTimer = null;
			}
			if(rosterWaitingTimer == null) {
				rosterWaitingTimer = new Timer();
				rosterWaitingTask = new rosterWaitingTimerTask();
				rosterWaitingTimer.schedule(rosterWaitingTask, ROSTER_WAITING_TIME);
			}
		}
	}

	private void setPresence(String presence) {
		if (connection == null) {
			xmppCallbackContext.error("connection is not established");
			return;
		}

		// Only "online" and "offline" are accepted; anything else returns ERROR_VALUE. Online
		// sends available with priority 1, and offline sends unavailable with mode dnd.
		if (presence.equals(PRESENCE_ONLINE)) {

			Presence p = new Presence(Presence.Type.available, null, 1, Presence.Mode.available);
			connection.sendPacket(p);
			xmppCallbackContext.success(PRESENCE_ONLINE);

		} else if (presence.equals(PRESENCE_OFFLINE)) {

			Presence p = new Presence(Presence.Type.unavailable, null, 1, Presence.Mode.dnd);
			connection.sendPacket(p);
			xmppCallbackContext.success(PRESENCE_OFFLINE);

		} else {
			xmppCallbackContext.error(ERROR_VALUE);
		}
		presence_test = null;

		try {
			// Blocks the calling thread for 150 ms after sending; an interrupt only shortens the
			// pause.
			Thread.sleep(150);
		} catch (InterruptedException e) {

		}
	}

	private void sendMessage(JSONArray args) {
		// With no connection, nothing is sent and no callback is invoked.
		if (connection == null)
			return;
		
		String strTo = null, method = null;
		try {
			JSONObject jsonData = (JSONObject) new JSONTokener(
					args.getString(0)).nextValue();
			
			// Every key is required. A missing one throws JSONException, which is answered with
			// ERROR_VALUE.
			String id = jsonData.getString("id");
			String uri = jsonData.getString("uri");
			method = jsonData.getString("method");
			String data = jsonData.getString("data");
			String jid = jsonData.getString("jid");
			
			// One exact full URI is rewritten to its path form; all other URIs are sent as given.
			if (uri.equals("xmpp://messaging.host.example:5225/00:00:00:00:00:00/UUID/cache")) {
				uri = "/UUID/cache";
			}

			// The recipient is jid plus "@" plus the host from init, e.g. jid "abc" and host
			// "server" give "abc@server".
			if (jid != null)
				strTo = jid + "@" + host;

			if (receiveQueue == null) {
				receiveQueue = new LinkedList<String>();
			}
			if (messageReceiver == null) {
				messageReceiver = new MessageReceiver();
				messageReceiver.start();
			}

			String request = null;
			// GET carries only id, method and uri; every other method also gets a json element.
			if (method.equals("GET")) {
				request = "<request><id>" + id + "</id>" + "<method>"
						+ method + "</method>" + "<uri>" + uri + "</uri>"
						+ "</request>";
			} else {// PUT/POST
				// The key is the text after "erd" plus one more character. For example, uri
				// "/x/erd/abc" gives startPoint 3, and the substring from 7 is "abc", so json is
				// "{abc:<data>}" with data inserted unquoted. If "erd" is absent, indexOf is -1
				// and the substring starts at 3.
				int startPoint = uri.indexOf("erd");
				String erd = uri.substring(startPoint + 4, uri.length());
				String json = "{" + erd + ":" + data + "}";
				request = "<request><id>" + id + "</id>" + "<method>"
						+ method + "</method>" + "<uri>" + uri + "</uri>"
						+ "<json>" + json + "</json>"
						+ "</request>";
			}
			if (strTo != null) {
				XMLExtension xml = new XMLExtension();
				xml.addBody(request);
				Message message = new Message(strTo, Message.Type.chat);
				message.addExtension(xml);				
				connection.sendPacket(message);

				// The callback is kept open so the later reply, parsed by MessageReceiver's last
				// branch, can be delivered through this same context.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, SUCCESS_VALUE);
                pluginResult.setKeepCallback(true);
                sendMessageCallbackContext.sendPluginResult(pluginResult);
			} else {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ERROR_VALUE);
				sendMessageCallbackContext.sendPluginResult(pluginResult);
			}
		} catch (JSONException e) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, ERROR_VALUE);
			sendMessageCallbackContext.sendPluginResult(pluginResult);
		}
	}

	private String getRosterPresence(Presence presence) {
		String presenceValue;

		// "unavailable" contains "available", so the inner check is needed. A toString holding
		// "unavailable" yields offline, one holding only "available" yields online, and anything
		// else yields offline.
		if (presence.toString().contains(PRESENCE_AVAILABLE)) {
			if (presence.toString().contains(PRESENCE_UNAVAILABLE))
			{
				presenceValue = PRESENCE_OFFLINE;
			}
			else
			{
			presenceValue = PRESENCE_ONLINE;
			}
		} else
		{
			presenceValue = PRESENCE_OFFLINE;
		}

		return presenceValue;
	}
	
	public class MessageReceiver extends Thread {
        public void run() {
        	// Polls the queue every 500 ms and handles at most one message per pass, so a burst of
        	// 10 messages takes about 5 s to drain. Parsing runs while holding the plugin monitor.
        	isReceiveThreadRun = true;
        	while(isReceiveThreadRun) {  
				synchronized (XmppClient.this) {   							
					if (receiveQueue != null && !receiveQueue.isEmpty()) {
						String message = receiveQueue.poll();
						try {
							// Any parse failure, such as substring on a marker that indexOf did
							// not find (-1), is swallowed and the message is lost.
							parseReceivedMessage(message);
						} catch (Exception e) {
						}
					}						
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
        
        // Fields are located by the "//" markers left after replacing "null" with "/".
        private void parseReceivedMessage(String receivedMessage) {
        	if (receivedMessage == null) {
        		return;
        	}
        	
        	receivedMessage = receivedMessage.replaceAll("null", "/");
        	
        	String id = null, method, uri, jsonData;
        	JSONObject receivedData = new JSONObject();
        	
        	int startIndex, endIndex;
        	
        	// The > 0 tests require each token to appear after position 0. A cache GET message
        	// containing "/dead/" is dropped without any callback; the keep-alive request uses the
        	// id dead.
        	if ((receivedMessage.indexOf("cache") > 0) && (receivedMessage.indexOf("GET") > 0)) {
        		if (receivedMessage.indexOf("/dead/") <= 0) {
	        		// Data starts two characters after "cache" and runs to the next "//", e.g.
	        		// "…cache//{v}//" gives "{v}".
	        		startIndex = receivedMessage.indexOf("cache") + "cache".length() + 2;
	        		endIndex = receivedMessage.indexOf("//", startIndex);
	        		jsonData = receivedMessage.substring(startIndex, endIndex);
	        			          	
	        		try {
		        		
		        		// A fixed id, uri and method are reported whatever the message's own
		        		// fields hold.
		        		receivedData.put("id", "1234");
						receivedData.put("uri", "/UUID/cache");
						receivedData.put("method", "GET");
						receivedData.put("data", jsonData);

						if (subscribeCallbackContext != null) {
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
			                pluginResult.setKeepCallback(true);
			                subscribeCallbackContext.sendPluginResult(pluginResult);
						}
					} catch (JSONException e) {			
					}
        		}
        	} else if (receivedMessage.indexOf("PUBLISH") > 0) {
        		// Skips the first two characters; the method is the text up to the next "//".
        		startIndex = 2;
	        	endIndex = receivedMessage.indexOf("//", startIndex);
	        	method = receivedMessage.substring(startIndex, endIndex);
	        	
	        	startIndex = receivedMessage.indexOf("/UUID");
				endIndex = receivedMessage.indexOf("//", startIndex);
				uri = receivedMessage.substring(startIndex, endIndex);
				
				startIndex = endIndex + 2;
				endIndex = receivedMessage.indexOf("//", startIndex);
				jsonData = receivedMessage.substring(startIndex, endIndex);
				
				try {
					// id is still null here, and org.json's put with a null value removes the key,
					// so the reported object has no id.
					receivedData.put("id", id);
					receivedData.put("uri", uri);
					receivedData.put("method", method);
					receivedData.put("data", jsonData);

					if (subscribeCallbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
                        pluginResult.setKeepCallback(true);
                        subscribeCallbackContext.sendPluginResult(pluginResult);
					}
					
				} catch (JSONException e) {			
				}
        	} else if ((receivedMessage.indexOf("0x0103") <= 0) && (receivedMessage.indexOf("0x0104") <= 0) && (receivedMessage.indexOf("0x0105") <= 0)) {
        		// Example: "ab12//PUT//x/UUID/y//v//" gives id "12" (indices 2 to 4) and method
        		// "PUT". uri is "/UUID/y", starting at the first "/UUID" and ending at index 19,
        		// and data is "v".
        		startIndex = 2;
	        	endIndex = receivedMessage.indexOf("//", startIndex);
	        	id = receivedMessage.substring(startIndex, endIndex);
	        	
	        	startIndex = endIndex + 2;
				endIndex = receivedMessage.indexOf("//", startIndex);
				method = receivedMessage.substring(startIndex, endIndex);
				
				startIndex = receivedMessage.indexOf("/UUID");
				endIndex = receivedMessage.indexOf("//", startIndex);
				uri = receivedMessage.substring(startIndex, endIndex);
				
				startIndex = endIndex + 2;
				endIndex = receivedMessage.indexOf("//", startIndex);
				jsonData = receivedMessage.substring(startIndex, endIndex);
				
				try {
					receivedData.put("id", id);
					receivedData.put("uri", uri);
					receivedData.put("method", method);
					receivedData.put("data", jsonData);
					
					if (subscribeCallbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
                        pluginResult.setKeepCallback(true);
                        subscribeCallbackContext.sendPluginResult(pluginResult);
					}
					
				} catch (JSONException e) {			
				}
        	} else {
        		// Messages with one of the three tokens are treated as replies. They have no id,
        		// and the result goes to sendMessageCallbackContext without keepCallback, which
        		// closes that context.
        		startIndex = 2;
	        	endIndex = receivedMessage.indexOf("//", startIndex);
	        	method = receivedMessage.substring(startIndex, endIndex);
	        	
	        	startIndex = receivedMessage.indexOf("/UUID");
				endIndex = receivedMessage.indexOf("//", startIndex);
				uri = receivedMessage.substring(startIndex, endIndex);
				
				startIndex = endIndex + 2;
				endIndex = receivedMessage.indexOf("//", startIndex);
				jsonData = receivedMessage.substring(startIndex, endIndex);
				
				
				try {
					receivedData.put("id", id);
					receivedData.put("uri", uri);
					receivedData.put("method", method);
					receivedData.put("data", jsonData);

					if (sendMessageCallbackContext != null) {
						PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, receivedData);
						sendMessageCallbackContext.sendPluginResult(pluginResult);
					}
				} catch (JSONException e) {			
				}
        	}
        }
	}

	class KeepAliveTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Sends the dead request only when the appliance's roster presence maps to online.
				// Any exception is swallowed so it cannot escape run and cancel the timer.
				if (connection != null)
				{
					// dead request
					String sendData = "<request><id>dead</id><method>GET</method><uri>/UUID/cache</uri></request>";
					String strTo = applianceJid + "@" + host;

					XMLExtension xmlExtension = new XMLExtension();
					xmlExtension.addBody(sendData);				
					Message message = new Message(strTo, Message.Type.chat);
					message.addExtension(xmlExtension);
					
					Roster roster = connection.getRoster();
					Presence presence = roster.getPresence(strTo);
					
					if (getRosterPresence(presence).equals(PRESENCE_ONLINE)) {
						connection.sendPacket(message);
					}
	
				}
			} catch (Exception ex) {		
			}
		}
	}
	
	void startKeepAliveTimer() {
		// Always cancels the previous timer first, so repeated calls leave exactly one. The first
		// run comes 10000 ms after start, then every SEND_KEEP_ALIVE_INTERVAL.
		stopKeepAliveTimer();
		
		try {
			keepAliveTimer = new Timer();
			keepAliveTimer.scheduleAtFixedRate(new KeepAliveTimerTask(), 10000, SEND_KEEP_ALIVE_INTERVAL);	
		} catch (Exception ex) {
			stopKeepAliveTimer();
		}
	}
	
	void stopKeepAliveTimer() {	
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}
	
	/**
	 * Builds a TLS context whose only trust manager is CustomTrustManager wrapping the platform
	 * default. init with a null KeyStore loads the system default trust anchors, and null key
	 * managers mean no client certificate is offered.
	 */
	public SSLContext setSSLContext() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException {
	    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance( tmfAlgorithm );

	    tmf.init((KeyStore) null);

	    X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
	    CustomTrustManager customTm = new CustomTrustManager(defaultTm);

	    SSLContext ctx = SSLContext.getInstance("TLS");

	    ctx.init(null ,new TrustManager[] { customTm },new SecureRandom() );
	    return ctx;
	   }
	
	 /**
	  * Delegates server validation to the default manager and then also requires the chain and
	  * date checks. Any failure reports "1000" to xmppCallbackContext before throwing, which
	  * aborts the handshake.
	  */
	 public class CustomTrustManager implements X509TrustManager {

	        private final X509TrustManager defaultTrustManager;

	        CustomTrustManager(X509TrustManager tm) {
	            defaultTrustManager = tm;
	        }

	        public X509Certificate[] getAcceptedIssuers() {
	            return new X509Certificate[0];
	        }

	        public void checkClientTrusted(X509Certificate[] chain,
	                                       String authType)
	                throws CertificateException
	        {
	        }
	   
	        public void checkServerTrusted(X509Certificate[] chain,
										   String authType)
					throws CertificateException
			{
			try {
				defaultTrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				isValidCertificate = false;
				xmppCallbackContext.error("1000");
				throw e;
			}

			boolean isServerCertValid 	= verifyServerCertificates (chain);
			boolean isExpirationValid 	= verifyExpiration (chain);
			
			if(isServerCertValid && isExpirationValid){
				isValidCertificate = true;
			}else{
				isValidCertificate = false;
				xmppCallbackContext.error("1000");
				throw new CertificateException("Server certificate chain is not valid");
			}
	           
		}
		
		/**
		 * Checks that consecutive certificates link. For [leaf, intermediate, root] it compares
		 * the leaf's issuer DN with the intermediate's subject DN, then the intermediate's issuer
		 * with the root's subject. A one-element chain never enters the loop and returns false.
		 */
		private boolean verifyServerCertificates(X509Certificate[] certificatelist)
		{
			boolean isValid = false;
			for (int i =0,j=1; certificatelist.length > j; i++,j++) {
				
				X509Certificate cToverify = certificatelist[i];
				X509Certificate cIssuer = certificatelist[j];
				
				String orgIssuer = cToverify.getIssuerX500Principal().toString();
				String curIssuer = cIssuer.getSubjectX500Principal().toString();
				if(orgIssuer.equals(curIssuer)){
					isValid = true;
				}else{
					isValid = false;
					break;
				}
			}
			return isValid;
		}
		
		/**
		 * Requires every certificate to be within its validity dates now. The first expired or
		 * not-yet-valid one returns false, and an empty chain also returns false.
		 */
		private boolean verifyExpiration(X509Certificate[] certificatelist){
			Boolean isValid = false;
	        for (X509Certificate cert : certificatelist) {
	            try {
	                cert.checkValidity();
	                isValid = true;
	            } catch (CertificateExpiredException e) {
	            	isValid = false;
	            	break;
	            } catch (CertificateNotYetValidException e) {
	            	isValid = false;
	            	break;
	            }
	        }  

	        return isValid;
		}
	 }
	/**
	 * Builds [{jid: entry name, presence: online or offline}] from the current roster and sends it
	 * with keepCallback to presenceCallbackContext. An empty roster sends nothing.
	 */
	class rosterWaitingTimerTask extends TimerTask {
		@Override
		public void run() {
			
			if ((rosterList != null) || (rosterList.length() > 0)) {
				rosterList = new JSONArray();
			}

			Roster roster = connection.getRoster();
			Collection<RosterEntry> entries = roster.getEntries();
			JSONArray tempRoster = new JSONArray();
			// An entry whose JSON put fails is skipped rather than aborting the whole list.
			for (RosterEntry entry : entries) {
				JSONObject rosterObject = new JSONObject();
				try {
					rosterObject.put(JID, entry.getName());
					
					String fullJid = entry.getUser();
					Presence presence = roster.getPresence(fullJid);
					String presenceValue = getRosterPresence(presence);
					rosterObject.put(PRESENCE, presenceValue);
					
					tempRoster.put(rosterObject);
				} catch (JSONException e) {
				}
			}
			
			rosterList = tempRoster;
			if(rosterList.length() > 0) {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, rosterList);
                pluginResult.setKeepCallback(true);
                presenceCallbackContext.sendPluginResult(pluginResult);
			}
		}
	}
}
