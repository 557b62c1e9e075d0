// Stand-in for the lanlevio video-call SDK (com.lanlevio.config): the logged-in user's settings.
package com.lanlevio.config;

public class UserConfig {
	private static String sAccessCode = "";

	/** Never null; empty until a login sets it. */
	public static String getAccessCode() {
		return sAccessCode;
	}

	public static void setAccessCode(String accessCode) {
		sAccessCode = accessCode == null ? "" : accessCode;
	}
}
