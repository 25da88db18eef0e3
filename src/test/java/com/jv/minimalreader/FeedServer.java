/*
 * Serves byte bodies from an in-memory path map over HTTP or HTTPS on a free loopback port. Tests
 * register bodies with put or putRss and build matching addresses with url. Each request first
 * waits delay milliseconds, then gets the stored body with its content type, or a bodiless 404 for
 * an unregistered path.
 */
package com.jv.minimalreader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import standin.ReaderServer;

/** Serves feeds and pictures on 127.0.0.1 for the tests and the start. */
public class FeedServer implements HttpHandler {
	/**
	 * Bound to port 0, so the system picks a free port, which url() reads back.
	 */
	private final HttpServer server;
	/**
	 * Both maps are keyed by request path and only touched under this object's lock, which put and
	 * handle share.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> types = new HashMap<String, String>();
	/** How long each answer waits, as a slow connection would. */
	public volatile long delay;

	public FeedServer() throws IOException {
		this(false);
	}

	/** Secure: over TLS, with the Reader stand-in's certificate, which its useAsProxy() trusts. */
	public FeedServer(boolean secure) throws IOException {
		// A backlog of 0 lets the system choose its default queue length.
		server = secure ? HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0) : HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// TLS uses the SSLContext from ReaderServer.tls(), whose certificate the reader's proxy
		// trusts.
		if (secure) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ReaderServer.tls()));
		// No executor is set, so requests run one at a time on the thread start() creates, and
		// each queued request waits its own delay.
		server.createContext("/", this);
		server.start();
	}

	public String url(String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public synchronized void put(String path, String type, byte[] body) {
		files.put(path, body);
		types.put(path, type);
	}

	/** An RSS 2.0 feed; each item is {title, link, html, pubDate, image or null}. */
	public void putRss(String path, String title, String[]... items) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>")
				.append(title).append("</title><link>").append(url("/")).append("</link>");
		for (String[] i : items) {
			// The html goes inside CDATA, so its tags reach the reader as text of the description.
			xml.append("<item><title>").append(i[0]).append("</title><link>").append(i[1]).append("</link><description><![CDATA[")
					.append(i[2]).append("]]></description><pubDate>").append(i[3]).append("</pubDate>");
			// The enclosure is only written when the fifth element is non-null, and its length
			// attribute is always 1.
			if (i[4] != null) xml.append("<enclosure url=\"").append(i[4]).append("\" type=\"image/png\" length=\"1\"/>");
			xml.append("</item>");
		}
		put(path, "application/rss+xml", xml.append("</channel></rss>").toString().getBytes("UTF-8"));
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			// delay is volatile, so a value a test sets applies to the next request without
			// locking. An interrupt is restored rather than lost.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		byte[] body;
		String type;
		synchronized (this) {
			body = files.get(ex.getRequestURI().getPath());
			type = types.get(ex.getRequestURI().getPath());
		}
		if (body == null) {
			// -1 sends the 404 with no body at all.
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// The exact length is sent, so the client reads the body without chunking.
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
