/*
 * Stand-in for the two outside web services that PretioAd calls, the offers service and the
 * public-IP service, which are not part of this project. One HTTP server on 127.0.0.1 serves
 * both, and an https handler installed once per JVM sends every https URL to it with the same
 * path and query, so PretioAd's URLs stay as written and no request leaves this machine.
 */
package com.sysafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServices {
	// system properties, shared by every Robolectric sandbox of the JVM
	private static final String PORT_PROPERTY = "sysafen.standin.port";
	private static final String INSTALLED_PROPERTY = "sysafen.standin.installed";

	private final Set<String> mApiKeys;
	private final Map<String, Map<String, String>> mLastRequests = new ConcurrentHashMap<String, Map<String, String>>();
	private final AtomicInteger mIpRequests = new AtomicInteger();
	private HttpServer mServer;

	/**
	 * Starts the server, accepting the given publisher API keys, and points https URLs at it.
	 */
	public static StandInServices start(String... apiKeys) throws IOException {
		StandInServices services = new StandInServices(apiKeys);
		services.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		services.mServer.createContext("/", services::handle);
		services.mServer.start();
		System.setProperty(PORT_PROPERTY, Integer.toString(services.getPort()));
		installHttpsHandler();
		return services;
	}

	private StandInServices(String[] apiKeys) {
		mApiKeys = new HashSet<String>(Arrays.asList(apiKeys));
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The form fields of the last offer request for the placement (sub_id2), or null. */
	public Map<String, String> getLastRequest(String placement) {
		return mLastRequests.get(placement);
	}

	public int getIpRequestCount() {
		return mIpRequests.get();
	}

	private static synchronized void installHttpsHandler() {
		if (System.getProperty(INSTALLED_PROPERTY) != null) {
			return;
		}
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
				return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
			}
		});
		System.setProperty(INSTALLED_PROPERTY, "true");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		if ("POST".equals(exchange.getRequestMethod()) && parts.length == 4
				&& "publishers".equals(parts[1]) && "api".equals(parts[3])) {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String placement = form.get("sub_id2");
			if (placement != null) {
				mLastRequests.put(placement, form);
			}
			if (!mApiKeys.contains(parts[2])) {
				reply(exchange, 403, "application/json", "{\"code\":403,\"error\":\"unknown publisher\"}");
				return;
			}
			String offerUrl = "http://127.0.0.1:" + getPort() + "/offer/" + placement;
			reply(exchange, 200, "application/json", "{\"code\":200,\"pretio_offer_id\":\"offer-" + placement + "-"
					+ System.nanoTime() + "\",\"url\":\"" + offerUrl + "\"}");
		} else if (path.startsWith("/offer/")) {
			reply(exchange, 200, "text/html", "<html><body><h1>Offer for " + path.substring(7) + "</h1></body></html>");
		} else if ("/".equals(path) && "format=json".equals(exchange.getRequestURI().getQuery())) {
			mIpRequests.incrementAndGet();
			// Reports the caller's address as this server sees it, the loopback address in these
			// tests, where a public-IP service reports the public one.
			reply(exchange, 200, "application/json", "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}");
		} else {
			reply(exchange, 404, "text/plain", "not found");
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
