// Stand-in for the lanlevio video-call SDK (com.lanlevio.api): sign-in to the call cloud, which
// can't be had here. It accepts the app's login call as given (any account SID and token) for a
// client that has a number and password, and answers like the SDK on the
// "com.lanlevio.tcp_login_client_response" broadcast {result 0 = signed in, reason}.
package com.lanlevio.api;

import android.content.Context;
import android.content.Intent;

public class UCSService {
	/** Login reason: the client number or password is missing. */
	public static final int REASON_NO_CLIENT = 2;

	private static String sClient;

	public static void connect(Context context, String accountSid, String authToken, String clientNbr,
			String clientPwd) {
		boolean ok = clientNbr != null && clientNbr.length() > 0 && clientPwd != null && clientPwd.length() > 0;
		sClient = ok ? clientNbr : null;
		context.sendBroadcast(new Intent("com.lanlevio.tcp_login_client_response")
				.setPackage(context.getPackageName())
				.putExtra("result", ok ? 0 : 1)
				.putExtra("reason", ok ? 0 : REASON_NO_CLIENT));
	}

	/** The signed-in client number, or null. */
	static String client() {
		return sClient;
	}
}
