// Stand-in for the lanlevio video-call SDK (com.lanlevio.tools): the SecurityFlag request header,
// "<unix seconds>:<hex SHA-1 of access code + ':' + seconds>".
package com.lanlevio.tools;

import com.lanlevio.config.UserConfig;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

	public static String getSecurityFlag() {
		long seconds = System.currentTimeMillis() / 1000;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] d = md.digest((UserConfig.getAccessCode() + ":" + seconds).getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder().append(seconds).append(':');
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
