/*
 * Screen whose creation starts a Network_WebSocketThread. It exposes a pause flag guarded by
 * mPauseLock, which onPause sets and onResume clears, and onResume wakes every thread waiting on
 * the lock.
 */
package de.valvidex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Activities_VideoLiveStreamActivity extends Activity {
	public final Object mPauseLock = new Object();
	public boolean mPaused;
	public final Handler uiHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread(new Network_WebSocketThread(this)).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		synchronized (mPauseLock) {
			mPaused = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (mPauseLock) {
			mPaused = false;
			// notifyAll wakes all threads blocked in wait on this lock, not just one.
			mPauseLock.notifyAll();
		}
	}
}
