// Stand-in for Smack 3.x's XMPPConnection (the API of its Android port): a small working XMPP client over
// a socket. It opens the stream, takes STARTTLS with the configuration's SSLContext, logs in with SASL
// PLAIN, binds a resource, fetches the roster and then reads stanzas on its own thread: messages go to
// the packet listeners, presences and roster pushes to the roster.
package org.jivesoftware.smack;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class XMPPConnection {
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(['\"])(.*?)\\2");

	private final ConnectionConfiguration config;
	private final Map<PacketListener, PacketFilter> listeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
	private Socket socket = null;
	private Reader reader = null;
	private Writer writer = null;
	private Roster roster = null;

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
	}

	public String getHost() {
		return config.getHost();
	}

	public void connect() throws XMPPException {
		try {
			socket = new Socket(config.getHost(), config.getPort());
			// STARTTLS is taken whenever the server offers it and skipped otherwise; Smack 3
			// follows the configuration's security mode instead.
			if (openStream().child("starttls") != null) {
				write("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
				if (!readElement().name.equals("proceed")) {
					throw new XMPPException("STARTTLS failed");
				}
				SSLContext context = config.getCustomSSLContext() != null ? config.getCustomSSLContext() : SSLContext.getDefault();
				SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, config.getHost(), config.getPort(), true);
				sslSocket.startHandshake();
				socket = sslSocket;
				openStream();
			}
		} catch (IOException | NoSuchAlgorithmException e) {
			disconnect();
			throw new XMPPException(e);
		}
	}

	/**
	 * Uses SASL PLAIN only and checks neither the connection nor an earlier login; Smack 3 picks
	 * among the mechanisms the server offers and throws IllegalStateException when not connected
	 * or already logged in.
	 */
	public void login(String username, String password) throws XMPPException {
		try {
			String auth = "\0" + username + "\0" + password;
			write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
					+ Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)) + "</auth>");
			if (!readElement().name.equals("success")) {
				throw new XMPPException("SASL authentication failed for " + username);
			}
			openStream();
			write("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>Smack</resource></bind></iq>");
			awaitResult("bind");
			roster = new Roster();
			write("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
			setRosterItems(awaitResult("roster"));
		} catch (IOException e) {
			throw new XMPPException(e);
		}

		// On a closed or failed stream this thread just ends; Smack 3 reports the error to its
		// connection listeners.
		Thread packetReader = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						process(readElement());
					}
				} catch (IOException e) {
				}
			}
		}, "Smack Packet Reader");
		packetReader.setDaemon(true);
		packetReader.start();
	}

	public Roster getRoster() {
		return roster;
	}

	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		listeners.put(listener, filter);
	}

	/**
	 * Write errors are dropped and there is no connected check; Smack 3 throws
	 * IllegalStateException when not connected.
	 */
	public void sendPacket(Packet packet) {
		try {
			write(packet.toXML());
		} catch (IOException e) {
		}
	}

	public void disconnect() {
		try {
			if (writer != null) {
				write("<presence type='unavailable'/></stream:stream>");
			}
		} catch (IOException e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	private synchronized void write(String xml) throws IOException {
		writer.write(xml);
		writer.flush();
	}

	/** Opens a stream (again) on the current socket and answers the server's features */
	private Element openStream() throws IOException {
		reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		write("<?xml version='1.0'?><stream:stream to='" + config.getServiceName()
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		String tag;
		do {
			tag = readTag(null);
		} while (!tag.startsWith("stream:stream"));
		return readElement();
	}

	/** Reads stanzas until the result of the iq with this id, handing the others on */
	private Element awaitResult(String id) throws IOException, XMPPException {
		while (true) {
			Element element = readElement();
			if (element.name.equals("iq") && id.equals(element.attributes.get("id"))) {
				if (!"result".equals(element.attributes.get("type"))) {
					throw new XMPPException("iq " + id + " failed");
				}
				return element;
			}
			process(element);
		}
	}

	private void process(Element element) {
		String from = element.attributes.get("from");
		String type = element.attributes.get("type");
		if (element.name.equals("message")) {
			Message message = new Message(element.attributes.get("to"), type == null ? Message.Type.normal : Message.Type.valueOf(type));
			message.setFrom(from);
			Element body = element.child("body");
			if (body != null) {
				message.setBody(body.text.toString());
			}
			// Only messages reach the packet listeners here; Smack 3 offers every incoming packet,
			// presences and IQs included, to each listener whose filter accepts it.
			for (Map.Entry<PacketListener, PacketFilter> listener : listeners.entrySet()) {
				if (listener.getValue().accept(message)) {
					listener.getKey().processPacket(message);
				}
			}
		} else if (element.name.equals("presence")) {
			if ("subscribe".equals(type) && roster.getSubscriptionMode() == Roster.SubscriptionMode.accept_all) {
				sendPacket(new Packet() {
					public String toXML() {
						return "<presence to='" + StringUtils.escapeForXML(StringUtils.parseBareAddress(from)) + "' type='subscribed'/>";
					}
				});
			} else if (type == null || type.equals("unavailable")) {
				Presence presence = new Presence(type == null ? Presence.Type.available : Presence.Type.unavailable);
				presence.setFrom(from);
				roster.setPresence(presence);
			}
		} else if (element.name.equals("iq") && "set".equals(type) && element.child("query") != null) {
			setRosterItems(element);
			sendPacket(new Packet() {
				public String toXML() {
					return "<iq type='result' id='" + StringUtils.escapeForXML(element.attributes.get("id")) + "'/>";
				}
			});
		}
	}

	private void setRosterItems(Element iq) {
		Element query = iq.child("query");
		for (Element item : query == null ? new ArrayList<Element>() : query.children) {
			roster.setEntry(item.attributes.get("jid"), item.attributes.get("name"), item.attributes.get("subscription"));
		}
	}

	/** Reads the text up to the next tag into text (when given) and answers what stands between < and > */
	private String readTag(StringBuilder text) throws IOException {
		int c;
		while ((c = read()) != '<') {
			if (text != null) {
				text.append((char) c);
			}
		}
		StringBuilder tag = new StringBuilder();
		while ((c = read()) != '>') {
			tag.append((char) c);
		}
		return tag.toString();
	}

	private int read() throws IOException {
		int c = reader.read();
		if (c < 0) {
			throw new EOFException();
		}
		return c;
	}

	/** Reads the next whole element of the stream */
	private Element readElement() throws IOException {
		String tag;
		do {
			tag = readTag(null);
		} while (tag.startsWith("?") || tag.startsWith("!"));
		if (tag.startsWith("/")) {
			throw new EOFException("stream closed");
		}
		return readElement(tag);
	}

	private Element readElement(String tag) throws IOException {
		Element element = new Element(tag);
		if (tag.endsWith("/")) {
			return element;
		}
		while (true) {
			StringBuilder text = new StringBuilder();
			String next = readTag(text);
			element.text.append(StringUtils.unescapeFromXML(text.toString()));
			if (next.startsWith("/")) {
				return element;
			}
			Element child = readElement(next);
			element.children.add(child);
			// a child element reads as Smack 3 reads it: null at its start and end tags
			element.text.append("null").append(child.text).append("null");
		}
	}

	private static class Element {
		final String name;
		final Map<String, String> attributes = new HashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		final StringBuilder text = new StringBuilder();

		Element(String tag) {
			name = tag.split("[\\s/]", 2)[0];
			Matcher matcher = ATTRIBUTE.matcher(tag);
			while (matcher.find()) {
				attributes.put(matcher.group(1), StringUtils.unescapeFromXML(matcher.group(3)));
			}
		}

		Element child(String name) {
			for (Element child : children) {
				if (child.name.equals(name)) {
					return child;
				}
			}
			return null;
		}
	}
}
