// Stand-in for the Vitamio player SDK (io.vov.vitamio): there are no native libraries to unpack,
// so initialising only marks the player ready.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	private static volatile boolean sInitialized;

	public static boolean isInitialized(Context context) {
		return sInitialized;
	}

	public static boolean initialize(Context context) {
		sInitialized = true;
		return true;
	}
}
