/*
 * Runs the live stream screen under Robolectric as a manual harness. It stores the token from the
 * token system property (demo-token if unset) and builds the activity. It then polls every 100 ms,
 * running pending main-looper tasks, until the shared socket reports CLOSE or ERROR or the rounds
 * run out.
 */
package de.valvidex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.atmosphere.wasync.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app's part: hands in -Dtoken and runs the screen until its socket ends, or for three minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamStart {
	@Test
	public void start() throws Exception {
		// Sends Android log output to the console so the session can be followed.
		ShadowLog.stream = System.out;
		IDnowSDK.setTransactionToken(RuntimeEnvironment.getApplication(), System.getProperty("token", "demo-token"));
		Robolectric.buildActivity(Activities_VideoLiveStreamActivity.class).setup();
		// 1800 rounds of 100 ms come to about three minutes.
		for (int i = 0; i < 1800; i++) {
			Thread.sleep(100);
			// Runs the tasks posted to the main looper since the last round.
			shadowOf(Looper.getMainLooper()).idle();
			Socket socket = Util_UtilWebsocket.socket;
			if (socket != null && (socket.status() == Socket.STATUS.CLOSE || socket.status() == Socket.STATUS.ERROR)) {
				return;
			}
		}
	}
}
