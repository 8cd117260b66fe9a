// Stand-in for the water heater (a device). It holds one in-memory table of ERD values and serves it
// (a) over HTTPS as the device does: its certificate's CN is sha256(SALT_VALUE + passphrase), made by
//     stubs/start; each answer is "HTTP/1.0 <code> ..." with Content-Length in one write, and the
//     connection stays open for the next request;
// (b) over XMPP as appliance@localhost: each <request> gets a <response>, and a changed value is sent
//     to the roster's contacts as a <publish>.
// Settings (system properties): appliance.port, appliance.keystore, appliance.password, xmpp.host, xmpp.port,
// xmpp.password.
package appliance;

import com.brataren.brillion.wifi.waterheater.plugins.XMLExtension;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class Appliance {
	private final Map<String, String> erds = new TreeMap<String, String>();
	/** The ids of the XMPP requests received, in order */
	public final List<String> requestIds = new CopyOnWriteArrayList<String>();
	private ServerSocket server;
	private XMPPConnection connection;

	public Appliance() throws Exception {
		erds.put("0x0007", "120");
		erds.put("0x0103", "1");
		erds.put("0x0104", "0");
		erds.put("0x0105", "50");

		String password = System.getProperty("appliance.password", "changeit");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(System.getProperty("appliance.keystore", "stubs/run/appliance.p12")), password.toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		server = context.getServerSocketFactory().createServerSocket(Integer.getInteger("appliance.port", 8443));
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serveHttps(socket);
							}
						}).start();
					}
				} catch (IOException e) {
				}
			}
		}, "appliance https").start();

		connection = new XMPPConnection(new ConnectionConfiguration(System.getProperty("xmpp.host", "localhost"), Integer.getInteger("xmpp.port", 5222)));
		connection.connect();
		connection.login("appliance", System.getProperty("xmpp.password", "secret"));
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				if (message.getBody() != null) {
					answerXmpp(message.getFrom(), message.getBody());
				}
			}
		}, new MessageTypeFilter(Message.Type.chat));
		connection.sendPacket(new Presence(Presence.Type.available));
	}

	public void stop() throws IOException {
		connection.disconnect();
		server.close();
	}

	/** Answers value (or the whole table for /UUID/cache); a PUT or POST stores it first. null: unknown ERD */
	private synchronized String handle(String method, String uri, String value) {
		String erd = uri.substring(uri.lastIndexOf('/') + 1);
		if (erd.equals("cache")) {
			StringBuilder json = new StringBuilder();
			for (Map.Entry<String, String> entry : erds.entrySet()) {
				json.append(json.length() == 0 ? "{" : ",").append(json(entry.getKey(), entry.getValue()));
			}
			return json.append("}").toString();
		}
		if (!erds.containsKey(erd)) {
			return null;
		}
		if (!method.equals("GET")) {
			erds.put(erd, value);
			publish("<publish><method>PUBLISH</method><uri>" + uri + "</uri><json>{" + json(erd, value) + "}</json></publish>");
		}
		return erds.get(erd);
	}

	private static String json(String erd, String value) {
		return "\"" + erd + "\":" + value;
	}

	/** Reads requests as HttpsAsyncSocket frames them (blank lines before a request line are skipped) */
	private void serveHttps(Socket socket) {
		try {
			BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = input.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				String[] request = line.split(" ");
				int contentLength = 0;
				while (!(line = input.readLine()).isEmpty()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
					}
				}
				char[] data = new char[contentLength];
				for (int i = 0; i < contentLength; i++) {
					data[i] = (char) input.read();
				}
				String value = handle(request[0], request[1], new String(data));
				byte[] body = (value == null ? "ERD not found" : value).getBytes(StandardCharsets.UTF_8);
				String header = "HTTP/1.0 " + (value == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: " + body.length + "\r\n\r\n";
				byte[] answer = new byte[header.length() + body.length];
				System.arraycopy(header.getBytes(StandardCharsets.UTF_8), 0, answer, 0, header.length());
				System.arraycopy(body, 0, answer, header.length(), body.length);
				socket.getOutputStream().write(answer);
			}
		} catch (Exception e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** The body reads as id, method, uri and json between the words null that stand for its tags */
	private void answerXmpp(String from, String body) {
		String[] field = body.replaceAll("(null)+", "\n").trim().split("\n");
		requestIds.add(field[0]);
		String value = field.length > 3 ? field[3].substring(field[3].indexOf(':') + 1, field[3].lastIndexOf('}')) : null;
		String answer = handle(field[1], field[2], value);
		if (answer == null) {
			return;
		}
		String json = field[2].endsWith("cache") ? answer : "{" + json(field[2].substring(field[2].lastIndexOf('/') + 1), answer) + "}";
		send(from, "<response><id>" + field[0] + "</id><method>" + field[1] + "</method><uri>" + field[2]
				+ "</uri><json>" + json + "</json></response>");
	}

	private void publish(String xml) {
		for (RosterEntry entry : connection.getRoster().getEntries()) {
			send(entry.getUser(), xml);
		}
	}

	private void send(String to, String xml) {
		XMLExtension extension = new XMLExtension();
		extension.addBody(xml);
		Message message = new Message(to, Message.Type.chat);
		message.addExtension(extension);
		connection.sendPacket(message);
	}
}
