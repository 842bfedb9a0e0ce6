package com.EvleVex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local HTTP server that the tests serve remote tracks, live-stream status pages and
 * playlists from, at http://localhost:8089/ (the port the track data names). Unknown paths get 404.
 */
public class LocalServer implements AutoCloseable {

	public static final int PORT = 8089;
	public static final String BASE = "http://localhost:" + PORT;

	private final HttpServer server;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();

	public LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = bodies.get(path);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", types.get(path));
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** Serves body at path (e.g. "/stream/status.html") with the given content type. */
	public LocalServer serve(String path, String contentType, byte[] body) {
		bodies.put(path, body);
		types.put(path, contentType);
		return this;
	}

	/**
	 * A server at the same port that accepts one connection, then sends nothing (head null) or head
	 * and an endless body, until the client hangs up.
	 */
	public static ServerSocket stalling(final String head) throws IOException {
		final ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
		Thread answer = new Thread(() -> {
			try (Socket socket = server.accept()) {
				if (head == null) {
					InputStream in = socket.getInputStream();
					while (in.read() >= 0) {
					}
					return;
				}
				OutputStream out = socket.getOutputStream();
				out.write(head.getBytes(StandardCharsets.US_ASCII));
				while (true) {
					out.write(new byte[4096]);
				}
			} catch (IOException e) {
				// the client hung up
			}
		});
		answer.setDaemon(true);
		answer.start();
		return server;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
