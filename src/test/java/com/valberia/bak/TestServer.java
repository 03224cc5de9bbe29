/*
 * A JDK HttpServer on a free loopback port answers from a path-keyed map filled by serve. handle
 * logs the full request URI, waits on any latch that hold set for the path, records POST bodies,
 * then answers. Bodies are chosen by path alone, so the query never picks a body but stays in
 * requests for assertions. close also clears ShadowCryptoUtil's addresses, so one close per test
 * frees the port and forgets that test's mappings.
 */
package com.valberia.bak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP server on 127.0.0.1 for tests: it answers each path with the body the test gave it
 * (404 for any other path) and records every request line and posted body.
 */
public class TestServer implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, CountDownLatch> held = new ConcurrentHashMap<String, CountDownLatch>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public final List<String> posts = new CopyOnWriteArrayList<String>();

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port; url reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// Requests are answered on threads of their own, so a held one keeps no other waiting.
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	/** The address of a path on this server, e.g. url("/suggest?q=%s"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public TestServer serve(String path, String body) {
		return serve(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public TestServer serve(String path, byte[] body) {
		// Serving a path again replaces its earlier body.
		bodies.put(path, body);
		return this;
	}

	/** Holds back the answers to a path, as a slow network does, until the latch is counted down. */
	public CountDownLatch hold(String path) {
		CountDownLatch latch = new CountDownLatch(1);
		// A second hold on the same path replaces the latch; requests already waiting keep the old
		// one.
		held.put(path, latch);
		return latch;
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().toString());
		CountDownLatch latch = held.get(exchange.getRequestURI().getPath());
		try {
			if (latch != null) {
				// The wait is capped at 5 s, after which the answer goes out even if the latch was
				// never counted down.
				latch.await(5, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the request is still answered so the client is
			// not left waiting.
			Thread.currentThread().interrupt();
		}
		if ("POST".equals(exchange.getRequestMethod())) {
			posts.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		}
		byte[] body = bodies.get(exchange.getRequestURI().getPath());
		// A length of -1 tells HttpExchange there is no body, as for the 404; otherwise the exact
		// length is declared before the bytes are written.
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop; a read of 0 would end it
		// too.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Override
	public void close() {
		// Clearing the address map here means no test's mappings outlive it, even though
		// ShadowCryptoUtil keeps them in a static field.
		ShadowCryptoUtil.reset();
		server.stop(0);
	}
}
