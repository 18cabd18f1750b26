/*
 * Local WebSocket server that records each printed line in a queue for tests. It answers each
 * opened connection with one tracking-id frame and broadcasts standard-input lines with a length
 * prefix.
 */
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the identification server, on loopback: prints each app's path and frames, and
 * sends each line typed on standard input to every app as <length>|<line>.
 */
public class IdentificationServer extends WebSocketServer {
	public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

	public IdentificationServer(int port) {
		super(new InetSocketAddress("localhost", port));
		setReuseAddr(true);
	}

	private void print(String line) {
		System.out.println(line);
		printed.add(line);
	}

	@Override
	public void onStart() {
		print("listening on " + getPort());
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		print("open " + handshake.getResourceDescriptor());
		// The Atmosphere handshake that the client waits for: <tracking id>|<time>
		conn.send(UUID.randomUUID() + "|" + System.currentTimeMillis());
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		print("got " + message);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		print("error " + ex);
	}

	public static void main(String[] args) throws Exception {
		IdentificationServer server = new IdentificationServer(8080);
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			server.broadcast(line.length() + "|" + line);
		}
		server.stop();
	}
}
