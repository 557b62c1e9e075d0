// Stand-in for the TUTK P2P SDK (com.tutk.IOTC): there is no P2P network or device here. connect
// and start set the session/channel state and report it to the listeners on the main thread;
// show/listen/speak are per-channel flags. No frames arrive.
package com.tutk.IOTC;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
	public static final int CONNECTION_STATE_NONE = 0;
	public static final int CONNECTION_STATE_CONNECTED = 2;

	private static Handler sMainHandler;

	public boolean mEnableDither;

	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final Set<Integer> mChannels = new HashSet<Integer>();
	private final Set<Integer> mShowing = new HashSet<Integer>();
	private final Set<Integer> mListening = new HashSet<Integer>();
	private final Set<Integer> mSpeaking = new HashSet<Integer>();
	private String mUID;

	/** Must come before any Camera is created; maxSessions is not limited here. */
	public static synchronized void init(Context context, int maxSessions) {
		sMainHandler = new Handler(Looper.getMainLooper());
	}

	public static synchronized void uninit() {
		sMainHandler = null;
	}

	public Camera() {
		if (sMainHandler == null) {
			throw new IllegalStateException("Camera.init not called");
		}
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		mListeners.remove(listener);
	}

	public void connect(String uid) {
		mUID = uid;
		reportSession(CONNECTION_STATE_CONNECTED);
	}

	public void disconnect() {
		synchronized (this) {
			mChannels.clear();
			mShowing.clear();
			mListening.clear();
			mSpeaking.clear();
		}
		mUID = null;
		reportSession(CONNECTION_STATE_NONE);
	}

	/** Opens the channel on the connected device. */
	public void start(int channel, String account, String password) {
		// The account and password are ignored here: any channel opens once a uid is set, whereas
		// the TUTK SDK uses them to log in to the device's AV channel.
		if (mUID == null) {
			return;
		}
		synchronized (this) {
			mChannels.add(channel);
		}
		reportChannel(channel, CONNECTION_STATE_CONNECTED);
	}

	public void stop(int channel) {
		synchronized (this) {
			mChannels.remove(channel);
			mShowing.remove(channel);
			mListening.remove(channel);
			mSpeaking.remove(channel);
		}
		reportChannel(channel, CONNECTION_STATE_NONE);
	}

	public synchronized boolean isChannelConnected(int channel) {
		return mChannels.contains(channel);
	}

	/**
	 * Both flags are ignored; startShow only marks the channel as showing and decodes nothing.
	 */
	public synchronized void startShow(int channel, boolean avNoClearBuf, boolean runSoftwareDecode) {
		if (mChannels.contains(channel)) {
			mShowing.add(channel);
		}
	}

	public synchronized void stopShow(int channel) {
		mShowing.remove(channel);
	}

	public synchronized void startListening(int channel) {
		if (mChannels.contains(channel)) {
			mListening.add(channel);
		}
	}

	public synchronized void stopListening(int channel) {
		mListening.remove(channel);
	}

	public synchronized void stopSpeaking(int channel) {
		mSpeaking.remove(channel);
	}

	private void reportSession(final int state) {
		post(new Runnable() {
			@Override
			public void run() {
				for (IRegisterIOTCListener l : mListeners) {
					l.receiveSessionInfo(Camera.this, state);
				}
			}
		});
	}

	private void reportChannel(final int channel, final int state) {
		post(new Runnable() {
			@Override
			public void run() {
				for (IRegisterIOTCListener l : mListeners) {
					l.receiveChannelInfo(Camera.this, channel, state);
				}
			}
		});
	}

	private static synchronized void post(Runnable r) {
		if (sMainHandler != null) {
			sMainHandler.post(r);
		}
	}
}
