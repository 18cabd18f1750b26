/*
 * Tests the socket thread end to end against a local IdentificationServer. Each test starts the
 * screen with the server's port and the token tok1. It then checks the lines the server prints,
 * such as the opened path and received frames, and the app's logs under the socket tag. Server
 * lines are read from its printed queue with a 10 s timeout. App-side conditions are polled with
 * await, which also runs main-looper tasks. Tests share Util_UtilWebsocket.socket, which tearDown
 * closes and clears.
 */
package de.valvidex.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.core.JsonParseException;

import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.atmosphere.wasync.Socket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.IdentificationServer;

@RunWith(RobolectricTestRunner.class)
public class Network_WebSocketThreadTest {
	/**
	 * Stays null in logsConnectionError, which starts no server; tearDown checks for that.
	 */
	private IdentificationServer mServer;

	@After
	public void tearDown() throws Exception {
		Util_UtilWebsocket.socket.close();
		Util_UtilWebsocket.socket = null;
		if (mServer != null) {
			mServer.stop();
		}
	}

	private ActivityController<Activities_VideoLiveStreamActivity> startScreen(int port) {
		// Set before setup, because setup runs onCreate, which starts the connecting thread.
		Config.CURRENT_SERVER = new Config.Server("http://localhost:" + port);
		IDnowSDK.setTransactionToken(RuntimeEnvironment.getApplication(), "tok1");
		return Robolectric.buildActivity(Activities_VideoLiveStreamActivity.class).setup();
	}

	private ActivityController<Activities_VideoLiveStreamActivity> openScreen() throws Exception {
		// Port 0 lets the system pick a free port.
		mServer = new IdentificationServer(0);
		mServer.start();
		// Waits for onStart so that getPort returns the bound port before the app is pointed at
		// it.
		assertTrue(next().startsWith("listening"));
		ActivityController<Activities_VideoLiveStreamActivity> screen = startScreen(mServer.getPort());
		// The path carries the token set in startScreen; only the prefix is checked.
		assertTrue(next().startsWith("open /api/u1/identifications/tok1/websocket?"));
		// The app's first frame after connecting is expected to be "ping".
		assertEquals("got \"ping\"", next());
		return screen;
	}

	private String next() throws InterruptedException {
		// poll gives null after 10 s without a line, which fails the assert.
		String line = mServer.printed.poll(10, SECONDS);
		assertNotNull(line);
		return line;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 100 ms, about 10 s, running main-looper tasks between checks; the
		// final assert fails if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static List<ShadowLog.LogItem> logs() {
		return ShadowLog.getLogsForTag("IDNOW_LIVESTREAM_SOCKET");
	}

	private static boolean logged(String msg) {
		return logs().stream().anyMatch(item -> item.msg.equals(msg));
	}

	@Test
	public void opensSocketWithTokenAndPings() throws Exception {
		openScreen();
		await(() -> logged("handler run open") && Util_UtilWebsocket.socket != null);
	}

	@Test
	public void waitsWhilePausedAndConnectsOnResume() throws Exception {
		ActivityController<Activities_VideoLiveStreamActivity> screen = openScreen();
		await(() -> Util_UtilWebsocket.socket != null);
		Socket first = Util_UtilWebsocket.socket;
		screen.pause();
		// A second thread started while the screen is paused must not connect, so the server
		// prints nothing for one second.
		new Thread(new Network_WebSocketThread(screen.get())).start();
		assertNull(mServer.printed.poll(1, SECONDS));
		// Resuming wakes that thread, which opens a new connection and replaces the shared socket.
		screen.resume();
		assertTrue(next().startsWith("open "));
		await(() -> Util_UtilWebsocket.socket != first);
		// The replaced socket is closed here, since tearDown closes only the current one.
		first.close();
	}

	@Test
	public void handlesOnlyFramesWithACommand() throws Exception {
		openScreen();
		// Frames use the <length>|<body> form, e.g. {"command":} is 12 characters. The blank frame
		// and the one without a command are rejected, the third has malformed JSON, and only the
		// last carries a command.
		for (String frame : new String[] {" ", "{\"state\":1}", "12|{\"command\":}", "26|{\"command\":\"start_stream\"}"}) {
			mServer.broadcast(frame);
		}
		await(() -> logged("command: start_stream"));
		// Exactly one command is logged, so the other three frames were dropped.
		assertEquals(1, logs().stream().filter(item -> item.msg.startsWith("command: ")).count());
		// The only logged throwable is Jackson's parse error from the malformed frame; the blank
		// and command-less frames log none.
		assertEquals(List.of(JsonParseException.class), logs().stream().filter(item -> item.throwable != null).map(item -> item.throwable.getClass()).collect(Collectors.toList()));
	}

	@Test
	public void logsConnectionError() throws Exception {
		int port;
		// Binding and closing a socket yields a port that nothing listens on when the app
		// connects.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startScreen(port);
		await(() -> Util_UtilWebsocket.socket != null);
		// A failed connect still publishes the socket, in ERROR status, and the logged error names
		// the port.
		assertEquals(Socket.STATUS.ERROR, Util_UtilWebsocket.socket.status());
		assertTrue(logs().stream().anyMatch(item -> String.valueOf(item.throwable).contains(":" + port)));
	}
}
