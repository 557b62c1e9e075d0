// Stand-in for the lanlevio video-call SDK (com.lanlevio.api): no call network here. A video dial
// by a signed-in client (UCSService) to a non-empty number is answered after a second of ringing
// ("com.lanlevio.answer"), then "com.lanlevio.call_time" ticks every second until hangUp, which
// sends the end state on "com.lanlevio.dial.state". The video views are only shown and hidden; no
// media flows.
package com.lanlevio.api;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class UCSCall {
	/** dial.state sent when a dial cannot be placed (not signed in, or no number). */
	public static final int STATE_DIAL_FAILED = 300213;
	/** dial.state sent when the call is hung up. */
	public static final int STATE_HANGUP = 300248;

	private static Handler sHandler;
	private static Context sContext;
	private static WeakReference<ViewGroup> sRemote = new WeakReference<ViewGroup>(null);
	private static WeakReference<ViewGroup> sLocal = new WeakReference<ViewGroup>(null);
	/** Ringback sounding (stand-in: a flag only). */
	private static boolean sRinging;
	/** A call is being placed or held. */
	private static boolean sInCall;
	private static long sCallStart;
	private static int sCameraIndex;
	private static RotateType sRotate = RotateType.DEFAULT;
	private static int sSendRotation;
	private static int sReceiveRotation;

	private static final Runnable sAnswer = new Runnable() {
		@Override
		public void run() {
			sRinging = false;
			sCallStart = SystemClock.elapsedRealtime();
			sContext.sendBroadcast(new Intent("com.lanlevio.answer"));
			sHandler.postDelayed(sTick, 1000);
		}
	};

	private static final Runnable sTick = new Runnable() {
		@Override
		public void run() {
			long s = (SystemClock.elapsedRealtime() - sCallStart) / 1000;
			sContext.sendBroadcast(new Intent("com.lanlevio.call_time")
					.putExtra("timer", String.format(Locale.US, "%02d:%02d", s / 60, s % 60)));
			sHandler.postDelayed(this, 1000);
		}
	};

	/** Remembers the views for the remote and the local picture. */
	public static void initCameraConfig(Context context, ViewGroup remote, ViewGroup local) {
		sContext = context.getApplicationContext();
		sRemote = new WeakReference<ViewGroup>(remote);
		sLocal = new WeakReference<ViewGroup>(local);
	}

	public static void dial(Context context, CallType type, String number) {
		sContext = context.getApplicationContext();
		if (UCSService.client() == null || number == null || number.length() == 0) {
			sContext.sendBroadcast(new Intent("com.lanlevio.dial.state").putExtra("state", STATE_DIAL_FAILED));
			return;
		}
		cancelTimers();
		sHandler = new Handler(Looper.getMainLooper());
		sInCall = true;
		sRinging = true;
		sHandler.postDelayed(sAnswer, 1000);
	}

	/** Ends a call being placed or held; the end state goes out only if there was one. */
	public static void hangUp(String callId) {
		boolean active = sInCall;
		cancelTimers();
		sRinging = false;
		sInCall = false;
		if (active && sContext != null) {
			sContext.sendBroadcast(new Intent("com.lanlevio.dial.state").putExtra("state", STATE_HANGUP));
		}
	}

	private static void cancelTimers() {
		if (sHandler != null) {
			sHandler.removeCallbacks(sAnswer);
			sHandler.removeCallbacks(sTick);
			sHandler = null;
		}
	}

	/** Stops the incoming ringtone (outgoing ringing is not sounded here). */
	public static void stopRinging() {
		sRinging = false;
	}

	/** Stops the ringback of a call being placed; the call itself goes on. */
	public static void stopCallRinging() {
		sRinging = false;
	}

	public static boolean isSpeakerphoneOn() {
		return sContext != null && audio().isSpeakerphoneOn();
	}

	public static void setSpeakerphone(boolean on) {
		if (sContext != null) {
			audio().setSpeakerphoneOn(on);
		}
	}

	public static void switchCameraDevice(int index, RotateType rotate) {
		sCameraIndex = index;
		sRotate = rotate;
	}

	public static void videoSetSendReciveRotation(int send, int receive) {
		sSendRotation = send;
		sReceiveRotation = receive;
	}

	/** Shows the view(s) of the given camera type. */
	public static void refreshCamera(UCSCameraType type) {
		setVisibility(type, View.VISIBLE);
	}

	/** Hides the view(s) of the given camera type. */
	public static void closeCamera(UCSCameraType type) {
		setVisibility(type, View.INVISIBLE);
	}

	private static void setVisibility(UCSCameraType type, int visibility) {
		ViewGroup local = sLocal.get();
		if (local != null) {
			local.setVisibility(visibility);
		}
		ViewGroup remote = sRemote.get();
		if (type == UCSCameraType.ALL && remote != null) {
			remote.setVisibility(visibility);
		}
	}

	private static AudioManager audio() {
		return (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
	}
}
