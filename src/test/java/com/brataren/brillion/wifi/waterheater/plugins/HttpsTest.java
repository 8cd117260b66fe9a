/*
 * Drives the HttpsAsyncSocket and HttpsConnections plugins through Host against one Appliance,
 * started for the whole class on appliance.port (8443 unless set). request can set a passphrase
 * first. It then sends a JSON request with type, url, data and a Basic Authorization header, and
 * waits up to 15 seconds for the send result as "<status> <message>". The appliance's table of
 * values is shared by every test in the class, so a PUT in one test stays visible to tests that
 * run after it.
 */
package com.brataren.brillion.wifi.waterheater.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import appliance.Appliance;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpsAsyncSocket and HttpsConnections against the appliance stand-in; its passphrase is stubs/start's */
@RunWith(RobolectricTestRunner.class)
public class HttpsTest {
	/**
	 * Every request URL is this prefix plus an ERD name, for example ".../UUID/erd/0x0104".
	 */
	private static final String DEVICE = "https://localhost:" + Integer.getInteger("appliance.port", 8443) + "/UUID/erd/";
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

	private String request(String plugin, String passPhrase, String type, String url, String data) throws Exception {
		if (passPhrase != null) {
			// The single-quoted JSON, which org.json accepts, can sit inside the double-quoted
			// string of the args array without escaping.
			host.exec(plugin, "setPassphrase", "[\"{'passPhrase':'" + passPhrase + "'}\"]");
			assertEquals("OK success", host.next(plugin + " setPassphrase", 1));
		}
		host.exec(plugin, "send", "[\"{'type':'" + type + "','url':'" + url + "','data':'" + data + "','header':{'Authorization':'Basic x'}}\"]");
		return host.next(plugin + " send", 15);
	}

	@Test
	public void asyncSocketGetsAndPutsAnErdOnOneConnection() throws Exception {
		// 0x0104 starts at 0. The PUT stores 1 and answers with it, and the next GET reads it
		// back. A PUT with empty data stores an empty value and answers OK with an empty message.
		assertEquals("OK 0", request("HttpsAsyncSocket", "heater", "GET", DEVICE + "0x0104", ""));
		assertEquals("OK 1", request("HttpsAsyncSocket", null, "PUT", DEVICE + "0x0104", "1"));
		assertEquals("OK 1", request("HttpsAsyncSocket", null, "GET", DEVICE + "0x0104", ""));
		assertEquals("OK ", request("HttpsAsyncSocket", null, "PUT", DEVICE + "0x0007", ""));
	}

	@Test
	public void asyncSocketSendsNothingForARequestWithoutHeader() throws Exception {
		// 60 is stored, then HttpsConnections overwrites it with 70. The send without a header
		// fails at once with 0, and a second later the GET still reads 70, so that request never
		// reached the appliance.
		assertEquals("OK 60", request("HttpsAsyncSocket", "heater", "PUT", DEVICE + "0x0105", "60"));
		assertEquals("OK 70", request("HttpsConnections", null, "PUT", DEVICE + "0x0105", "70"));
		host.exec("HttpsAsyncSocket", "send", "[\"{'type':'PUT','url':'" + DEVICE + "0x0105','data':'80'}\"]");
		assertEquals("ERROR 0", host.next("HttpsAsyncSocket send", 1));
		host.pass(1000);
		assertEquals("OK 70", request("HttpsConnections", null, "GET", DEVICE + "0x0105", ""));
	}

	@Test
	public void asyncSocketRefusesACertificateOfAnotherPassphrase() throws Exception {
		// With a passphrase that does not match the certificate, the plugin answers 900.
		assertEquals("ERROR 900", request("HttpsAsyncSocket", "other", "GET", DEVICE + "0x0104", ""));
	}

	@Test
	public void asyncSocketRefusesASelfSignedCertificateWithTheSubject() throws Exception {
		// A second appliance on the next port with another keystore. The properties are cleared
		// straight after it starts, so Appliances created later use the defaults again.
		String port = "" + (Integer.getInteger("appliance.port", 8443) + 1);
		System.setProperty("appliance.keystore", "stubs/run/self-signed.p12");
		System.setProperty("appliance.port", port);
		Appliance selfSigned = new Appliance();
		System.clearProperty("appliance.keystore");
		System.clearProperty("appliance.port");
		try {
			assertEquals("ERROR 0", request("HttpsAsyncSocket", "heater", "GET", "https://localhost:" + port + "/UUID/erd/0x0104", ""));
		} finally {
			selfSigned.stop();
		}
	}

	@Test
	public void connectionsSendGetsAnErd() throws Exception {
		assertEquals("OK 1", request("HttpsConnections", null, "GET", DEVICE + "0x0103", ""));
	}

	@Test
	public void anUnknownErdAnswers404() throws Exception {
		assertEquals("ERROR 404", request("HttpsAsyncSocket", "heater", "GET", DEVICE + "0x0999", ""));
		assertEquals("ERROR 404", request("HttpsConnections", null, "GET", DEVICE + "0x0999", ""));
	}

	@Test
	public void aPortWhereNothingListensAnswers0() throws Exception {
		// Expects nothing to listen on port 1; both plugins report the failed connection as 0.
		assertEquals("ERROR 0", request("HttpsAsyncSocket", "heater", "GET", "https://localhost:1/UUID/erd/0x0104", ""));
		assertEquals("ERROR 0", request("HttpsConnections", null, "GET", "https://localhost:1/UUID/erd/0x0104", ""));
	}

	@Test
	public void connectionsAnswersFalseForAnotherAction() throws Exception {
		assertFalse(host.exec("HttpsConnections", "get", "[]"));
	}
}
