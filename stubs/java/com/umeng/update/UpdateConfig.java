// Stand-in for the Umeng update SDK (com.umeng.update): update settings.
package com.umeng.update;

public class UpdateConfig {
	static boolean sDebug;

	/** In debug mode UmengUpdateAgent logs each check. */
	public static void setDebug(boolean debug) {
		sDebug = debug;
	}
}
