/*
 * Exercises the XmppClient plugin through Host against an XMPP server on localhost port 5222, with
 * one Appliance logged in for the whole class. Tests connect with init and then connect. The
 * @After disconnect runs after every test, even one that never connected. exec returns an action's
 * first result within 5 seconds. next parses a later OK result of a kept callback, such as
 * subscribeData, which carries answers and publishes.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appliance.Appliance;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XmppClient against prosody and the appliance stand-in (both from stubs/) */
@RunWith(RobolectricTestRunner.class)
public class XmppClientTest {
	private static Appliance appliance;
	private final Host host = new Host();

	@BeforeClass
	public static void startAppliance() throws Exception {
		appliance = new Appliance();
	}

	@AfterClass
	public static void stopAppliance() throws Exception {
		appliance.stop();
	}

	@After
	public void disconnect() throws Exception {
		// Its result is read and ignored, so a test that never connected is not failed here.
		exec("disconnect", null);
	}

	/** Calls the action with the JSON args, or none, and answers its first result */
	private String exec(String action, String json) throws Exception {
		host.exec("XmppClient", action, json == null ? "[]" : "[\"" + json + "\"]");
		return host.next("XmppClient " + action, 5);
	}

	private String connect(String port, String password) throws Exception {
		// init must answer success before connect is tried; the port goes as a string.
		assertEquals("OK success", exec("init", "{'host':'localhost','port':'" + port + "','service':'localhost'}"));
		return exec("connect", "{'jid':'phone','passwd':'" + password + "'}");
	}

	private void sendMessage(String json) throws Exception {
		// Registered before the message goes out so the answer has a callback to reach. If
		// subscribeData gives no immediate result, exec waits its full five seconds here.
		exec("subscribeData", null);
		assertEquals("OK success", exec("sendMessage", json));
	}

	/** The next result of this callback, which must be OK with a JSON object */
	private JSONObject next(String action) throws Exception {
		// Drops the leading "OK "; a null result or an ERROR result throws instead of parsing.
		return new JSONObject(host.next("XmppClient " + action, 5).substring("OK ".length()));
	}

	@Test
	public void initConnectsAndDisconnects() throws Exception {
		assertEquals("OK success", connect("5222", "secret"));
		assertEquals("OK success", exec("disconnect", null));
	}

	@Test
	public void connectAnswers0ForAWrongPasswordOrNoServer() throws Exception {
		assertEquals("ERROR 0", connect("5222", "wrong"));
		// A wrong password and a port with no server (5299 is assumed free) both answer 0.
		assertEquals("ERROR 0", connect("5299", "secret"));
	}

	@Test
	public void connectAnswers1000ForAnUntrustedServerChain() throws Exception {
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		// Points the trust store at the JDK's default cacerts, so the server's chain is not
		// trusted; the earlier value is put back in finally.
		System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
		try {
			assertEquals("ERROR 1000", connect("5222", "secret"));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
	}

	@Test
	public void getRosterShowsTheApplianceOnline() throws Exception {
		connect("5222", "secret");
		// The appliance shows as online because Appliance sends an available presence right after
		// login.
		assertEquals("OK [{\"jid\":\"WaterHeater\",\"presence\":\"online\"}]", exec("getRoster", null));
	}

	@Test
	public void setPresenceAnswersTheWord() throws Exception {
		assertEquals("ERROR connection is not established", exec("setPresence", "online"));
		connect("5222", "secret");
		assertEquals("OK online", exec("setPresence", "online"));
		assertEquals("OK offline", exec("setPresence", "offline"));
		// Before connect the plugin answers with a text error. Once connected, online and offline
		// are echoed back, and any other word gives error 0.
		assertEquals("ERROR 0", exec("setPresence", "away"));
	}

	@Test
	public void theAnswerToSendMessageArrivesOnSubscribeData() throws Exception {
		connect("5222", "secret");
		// Appliance answers 0x0007 with its starting value 120, and the response reaches
		// subscribeData as JSON with id, method, uri and data.
		sendMessage("{'id':'7','uri':'/UUID/erd/0x0007','method':'GET','data':'','jid':'appliance'}");
		JSONObject answer = next("subscribeData");
		assertEquals("7 GET /UUID/erd/0x0007 {\"0x0007\":120}",
				answer.getString("id") + " " + answer.getString("method") + " " + answer.getString("uri") + " " + answer.getString("data"));
	}

	@Test
	public void anAnswerWithoutTheUuidMarkerLeavesLaterAnswersComing() throws Exception {
		connect("5222", "secret");
		// The answer to request 6 has no /UUID in its uri; the first answer seen on subscribeData
		// must still be request 7's.
		sendMessage("{'id':'6','uri':'/erd/0x0007','method':'GET','data':'','jid':'appliance'}");
		sendMessage("{'id':'7','uri':'/UUID/erd/0x0007','method':'GET','data':'','jid':'appliance'}");
		assertEquals("7", next("subscribeData").getString("id"));
	}

	@Test
	public void aPutIsPublishedOnSubscribeData() throws Exception {
		connect("5222", "secret");
		// Storing 1 in 0x0104 makes Appliance publish the new value to its roster, and that
		// publish arrives on subscribeData with method PUBLISH.
		sendMessage("{'id':'8','uri':'/UUID/erd/0x0104','method':'PUT','data':'1','jid':'appliance'}");
		JSONObject publish = next("subscribeData");
		assertEquals("PUBLISH /UUID/erd/0x0104 {\"0x0104\":1}",
				publish.getString("method") + " " + publish.getString("uri") + " " + publish.getString("data"));
	}

	@Test
	public void anAnswerAbout0x0105ArrivesOnSendMessage() throws Exception {
		connect("5222", "secret");
		// An answer about 0x0105 arrives on the sendMessage callback, not on subscribeData; 50 is
		// Appliance's starting value.
		sendMessage("{'id':'9','uri':'/UUID/erd/0x0105','method':'GET','data':'','jid':'appliance'}");
		assertEquals("{\"0x0105\":50}", next("sendMessage").getString("data"));
	}

	@Test
	public void setApplianceJidSendsADeadRequestWhoseAnswerIsNotPassedOn() throws Exception {
		connect("5222", "secret");
		exec("subscribeData", null);
		// The argument is a bare string, not JSON. After 11 seconds Appliance has logged a request
		// with id "dead", and no answer to it reaches subscribeData within two more seconds.
		host.exec("XmppClient", "setApplianceJid", "[\"appliance\"]");
		host.pass(11000);
		assertTrue(appliance.requestIds.contains("dead"));
		assertNull(host.next("XmppClient subscribeData", 2));
	}
}
