/*
 * Stand-in for the Google Reader service, which is gone: a small server on 127.0.0.1 answering
 * the calls the app makes (token, subscription and tag lists, quick-add, stream contents). It
 * builds every stream from the feeds themselves, fetched from their own addresses; the account
 * (its token, subscriptions with labels, starred items) is what the run that starts it sets.
 * It answers over TLS only, as the service did: useAsProxy() points the JVM's https proxy setting
 * at its tunnel and has the JVM trust its certificate (for www.google.com and 127.0.0.1, made once
 * with the JDK's keytool), so the app's https://www.google.com/reader/ requests land on it while
 * 127.0.0.1 addresses go direct.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReaderServer implements HttpHandler {
	private static final String API = "/reader/api/0/";
	private static final String STREAM = "stream/contents/";

	private static final String STORE_PASS = "standin";
	private static SSLContext tls;

	private final HttpsServer server;
	/** The https proxy's tunnel: every CONNECT reaches the server above. */
	private final ServerSocket tunnel;
	private final String authToken;
	private final String editToken;
	/** feed address -> its title, then its labels */
	private final Map<String, String[]> subscriptions = new LinkedHashMap<String, String[]>();
	private final Set<String> starred = new HashSet<String>();
	/** first time an item without a date was seen, so that it keeps one crawl time */
	private final Map<String, Long> firstSeen = new HashMap<String, Long>();

	public ReaderServer(String authToken) throws IOException {
		this.authToken = authToken;
		this.editToken = "edit" + Integer.toHexString(authToken.hashCode());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/reader/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("ReaderServer-tunnel") {
			public void run() {
				try {
					while (true) tunnel(tunnel.accept());
				} catch (IOException closed) {
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void useAsProxy() throws IOException {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
	}

	public void stop() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		server.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
		}
	}

	/** The certificate's key and trust, from a PKCS12 store in the temporary folder, made once. */
	public static synchronized SSLContext tls() throws IOException {
		if (tls != null) return tls;
		try {
			File store = new File(System.getProperty("java.io.tmpdir"), "standin-reader.p12");
			if (!store.isFile()) {
				File made = new File(store.getPath() + "." + System.nanoTime());
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "reader",
						"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.google.com",
						"-ext", "SAN=dns:www.google.com,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", made.getPath(),
						"-storepass", STORE_PASS, "-keypass", STORE_PASS).inheritIO().start();
				if (keytool.waitFor() != 0 || !made.renameTo(store)) throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(store);
			keys.load(in, STORE_PASS.toCharArray());
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, STORE_PASS.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return tls = context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Answers a CONNECT, whatever its host, and then carries the bytes both ways to the server. */
	private void tunnel(final Socket client) {
		Thread connection = new Thread("ReaderServer-connect") {
			public void run() {
				try {
					InputStream in = client.getInputStream();
					for (int last = 0, c; last != 0x0d0a0d0a; last = (last << 8) | c) {
						if ((c = in.read()) < 0) throw new IOException("closed");
					}
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
					final Socket upstream = new Socket("127.0.0.1", getPort());
					Thread back = new Thread() {
						public void run() {
							copy(upstream, client);
						}
					};
					back.setDaemon(true);
					back.start();
					copy(client, upstream);
				} catch (IOException e) {
					try {
						client.close();
					} catch (IOException ignored) {
					}
				}
			}
		};
		connection.setDaemon(true);
		connection.start();
	}

	private static void copy(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
		} finally {
			try {
				from.close();
				to.close();
			} catch (IOException e) {
			}
		}
	}

	public synchronized void subscribe(String feedUrl, String title, String... labels) {
		String[] entry = new String[labels.length + 1];
		entry[0] = title;
		System.arraycopy(labels, 0, entry, 1, labels.length);
		subscriptions.put(feedUrl, entry);
	}

	public synchronized boolean isSubscribed(String feedUrl) {
		return subscriptions.containsKey(feedUrl);
	}

	/** Stars the item with this link. */
	public synchronized void star(String itemLink) {
		starred.add(itemLink);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String call = ex.getRequestURI().getRawPath();
			call = call.startsWith(API) ? call.substring(API.length()) : "";
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			boolean signedIn = ("GoogleLogin auth=" + authToken).equals(ex.getRequestHeaders().getFirst("Authorization"));
			if (call.startsWith(STREAM + "feed/")) {
				String feed = URLDecoder.decode(call.substring((STREAM + "feed/").length()), "UTF-8");
				send(ex, 200, "text/plain", stream("feed/" + feed, items(Collections.singletonList(feed)), query));
			} else if (!signedIn) {
				send(ex, 401, "text/plain", "Unauthorized");
			} else if (call.equals("token")) {
				send(ex, 200, "text/plain", editToken);
			} else if (call.equals("subscription/list")) {
				send(ex, 200, "text/xml", subscriptionList());
			} else if (call.equals("tag/list")) {
				send(ex, 200, "text/xml", tagList());
			} else if (call.equals("subscription/quickadd") && ex.getRequestMethod().equals("POST")) {
				quickadd(ex);
			} else if (call.startsWith(STREAM + "user/-/label/")) {
				String label = URLDecoder.decode(call.substring((STREAM + "user/-/label/").length()), "UTF-8");
				send(ex, 200, "text/plain", stream("user/-/label/" + label, items(feedsWithLabel(label)), query));
			} else if (call.equals(STREAM + "user/-/state/com.google/reading-list")) {
				send(ex, 200, "text/plain", stream("user/-/state/com.google/reading-list", items(feeds()), query));
			} else if (call.equals(STREAM + "user/-/state/com.google/starred")) {
				List<Item> starredItems = new ArrayList<Item>();
				for (Item item : items(feeds())) {
					if (isStarred(item.link)) starredItems.add(item);
				}
				send(ex, 200, "text/plain", stream("user/-/state/com.google/starred", starredItems, query));
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void quickadd(HttpExchange ex) throws Exception {
		Map<String, String> body = form(new String(readAll(ex.getRequestBody()), "UTF-8"));
		String url = body.get("quickadd");
		if (!editToken.equals(body.get("T")) || url == null) {
			send(ex, 400, "text/plain", "Bad request");
			return;
		}
		List<Item> items = items(Collections.singletonList(url));
		String title = items.isEmpty() ? url : items.get(0).feedTitle;
		subscribe(url, title);
		send(ex, 200, "text/plain", "{\"query\":" + quote(url) + ",\"numResults\":1,\"streamId\":" + quote("feed/" + url) + "}");
	}

	private synchronized List<String> feeds() {
		return new ArrayList<String>(subscriptions.keySet());
	}

	private synchronized boolean isStarred(String link) {
		return starred.contains(link);
	}

	private synchronized List<String> feedsWithLabel(String label) {
		List<String> feeds = new ArrayList<String>();
		for (Map.Entry<String, String[]> s : subscriptions.entrySet()) {
			if (Arrays.asList(s.getValue()).subList(1, s.getValue().length).contains(label)) feeds.add(s.getKey());
		}
		return feeds;
	}

	private synchronized String subscriptionList() {
		StringBuilder xml = new StringBuilder("<object><list name=\"subscriptions\">");
		for (Map.Entry<String, String[]> s : subscriptions.entrySet()) {
			xml.append("<object><string name=\"id\">").append(xmlText("feed/" + s.getKey())).append("</string>")
					.append("<string name=\"title\">").append(xmlText(s.getValue()[0])).append("</string>")
					.append("<list name=\"categories\">");
			for (int i = 1; i < s.getValue().length; i++) {
				xml.append("<object><string name=\"id\">user/1/label/").append(xmlText(s.getValue()[i]))
						.append("</string><string name=\"label\">").append(xmlText(s.getValue()[i])).append("</string></object>");
			}
			xml.append("</list><string name=\"htmlUrl\">").append(xmlText(s.getKey())).append("</string></object>");
		}
		return xml.append("</list></object>").toString();
	}

	private synchronized String tagList() {
		Set<String> labels = new TreeSet<String>();
		for (String[] s : subscriptions.values()) {
			labels.addAll(Arrays.asList(s).subList(1, s.length));
		}
		StringBuilder xml = new StringBuilder("<object><list name=\"tags\"><object><string name=\"id\">user/1/state/com.google/starred</string></object>");
		for (String label : labels) {
			xml.append("<object><string name=\"id\">user/1/label/").append(xmlText(label)).append("</string></object>");
		}
		return xml.append("</list></object>").toString();
	}

	/** A stream as Reader wrote it: newest first (oldest first with r=o), from ot on, n at most. */
	private String stream(String id, List<Item> items, Map<String, String> query) {
		// Only ot, n and r are read here: Reader's continuation and xt exclusion parameters are
		// ignored, and no continuation field is written, so a client asking for the next page gets
		// the first page again.
		long ot = query.containsKey("ot") ? Long.parseLong(query.get("ot")) * 1000 : 0;
		int n = query.containsKey("n") ? Integer.parseInt(query.get("n")) : 20;
		Collections.sort(items, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return Long.compare(b.crawl, a.crawl);
			}
		});
		if ("o".equals(query.get("r"))) Collections.reverse(items);
		StringBuilder json = new StringBuilder("{\"id\":").append(quote(id)).append(",\"title\":")
				.append(quote(items.isEmpty() ? id : id.startsWith("feed/") ? items.get(0).feedTitle : id)).append(",\"items\":[");
		int count = 0;
		for (Item item : items) {
			if (item.crawl < ot || count == n) continue;
			if (count++ > 0) json.append(',');
			json.append("{\"id\":").append(quote(item.id)).append(",\"crawlTimeMsec\":").append(quote(String.valueOf(item.crawl)))
					.append(",\"title\":").append(quote(item.title))
					.append(",\"alternate\":[{\"href\":").append(quote(item.link)).append(",\"type\":\"text/html\"}]")
					.append(",\"content\":{\"direction\":\"ltr\",\"content\":").append(quote(item.html)).append('}')
					.append(",\"origin\":{\"streamId\":").append(quote("feed/" + item.feed)).append(",\"title\":").append(quote(item.feedTitle)).append('}');
			if (item.image != null) json.append(",\"enclosure\":[{\"href\":").append(quote(item.image)).append(",\"type\":\"image/jpeg\"}]");
			json.append('}');
		}
		return json.append("]}").toString();
	}

	private List<Item> items(List<String> feeds) throws Exception {
		// Each call fetches every feed again, so a stream holds only the entries the feed lists at
		// that moment, unlike Reader, which kept items it had crawled earlier.
		List<Item> items = new ArrayList<Item>();
		for (String feed : feeds) {
			HttpURLConnection c = (HttpURLConnection) new URL(feed).openConnection(Proxy.NO_PROXY);
			Document doc;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				doc = f.newDocumentBuilder().parse(c.getInputStream());
			} finally {
				c.disconnect();
			}
			Element root = doc.getDocumentElement();
			boolean atom = root.getLocalName().equals("feed");
			Element channel = atom ? root : child(root, "channel");
			String feedTitle = text(channel, "title");
			NodeList entries = root.getElementsByTagNameNS("*", atom ? "entry" : "item");
			for (int i = 0; i < entries.getLength(); i++) {
				items.add(item(feed, feedTitle, (Element) entries.item(i), atom));
			}
		}
		return items;
	}

	private Item item(String feed, String feedTitle, Element e, boolean atom) {
		Item item = new Item();
		item.feed = feed;
		item.feedTitle = feedTitle;
		item.title = text(e, "title");
		String html = atom ? text(e, "content") : text(e, "encoded");
		item.html = html.equals("") ? text(e, atom ? "summary" : "description") : html;
		String date = atom ? text(e, "updated") : text(e, "pubDate");
		if (date.equals("")) date = atom ? text(e, "published") : text(e, "date");
		for (Element l : children(e, atom ? "link" : "enclosure")) {
			String type = l.getAttribute("type");
			if (atom && (l.getAttribute("rel").equals("") || l.getAttribute("rel").equals("alternate"))) item.link = l.getAttribute("href");
			if ((atom ? l.getAttribute("rel").equals("enclosure") : true) && type.startsWith("image/")) {
				item.image = l.getAttribute(atom ? "href" : "url");
			}
		}
		if (!atom) item.link = text(e, "link");
		String key = feed + "\n" + (item.link == null ? item.title : item.link);
		item.id = String.format("tag:google.com,2005:reader/item/%016x", (key.hashCode() & 0xffffffffL) | ((long) feed.hashCode() << 32));
		item.crawl = date(date, key);
		return item;
	}

	private synchronized long date(String date, String key) {
		try {
			if (date.matches("\\d{4}-.*")) return OffsetDateTime.parse(date).toInstant().toEpochMilli();
			return ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (Exception e) {
			if (!firstSeen.containsKey(key)) firstSeen.put(key, Instant.now().toEpochMilli());
			return firstSeen.get(key);
		}
	}

	private static Element child(Element parent, String name) {
		List<Element> all = children(parent, name);
		return all.isEmpty() ? null : all.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) found.add((Element) n);
		}
		return found;
	}

	private static String text(Element parent, String name) {
		Element e = parent == null ? null : child(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	private static Map<String, String> form(String raw) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (raw == null) return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	/** A JSON string, with <, > and & written as \\u escapes as Reader wrote them. */
	private static String quote(String s) {
		StringBuilder q = new StringBuilder("\"");
		for (char ch : (s == null ? "" : s).toCharArray()) {
			if (ch == '"' || ch == '\\') {
				q.append('\\').append(ch);
			} else if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&') {
				q.append(String.format("\\u%04x", (int) ch));
			} else {
				q.append(ch);
			}
		}
		return q.append('"').toString();
	}

	private static String xmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static class Item {
		String id, feed, feedTitle, title, link, html, image;
		long crawl;
	}
}
