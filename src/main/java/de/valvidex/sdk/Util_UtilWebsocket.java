/*
 * Shares the current socket through a static field and logs each handled command under one tag,
 * which the tests filter on.
 */
package de.valvidex.sdk;

import android.content.Context;

import org.atmosphere.wasync.Socket;

public class Util_UtilWebsocket {
	private static final String LOGTAG = "IDNOW_LIVESTREAM_SOCKET";

	/**
	 * Tests read this to watch the connection status and clear it between runs.
	 */
	public static Socket socket;

	public static void handleSocketMessage(Models_WebSocketResponse response, Context context) {
		Util_Log.i(LOGTAG, "command: " + response.command);
	}
}
