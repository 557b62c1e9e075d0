// Stand-in for the lanlevio video-call SDK (com.lanlevio.http): downloads url over HTTP into
// savePath/fileName on its own thread and reports through the MessageListener.
package com.lanlevio.http;

import com.lanlevio.listenerInterface.MessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
	/** data = Integer percent done (-1 when the length is unknown). */
	public static final int MSG_PROGRESS = 1;
	/** data = the saved File. */
	public static final int MSG_DONE = 2;
	/** data = the Exception; a partial file is removed. */
	public static final int MSG_FAILED = 3;

	private final String url;
	private final File file;
	private final MessageListener listener;

	public DownloadThread(String url, String savePath, String fileName, MessageListener listener) {
		this.url = url;
		this.file = new File(savePath, fileName);
		this.listener = listener;
	}

	public void startDownload() {
		start();
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			long total = conn.getContentLength();
			File dir = file.getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int lastPercent = -2;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					int percent = total > 0 ? (int) (done * 100 / total) : -1;
					if (percent != lastPercent) {
						lastPercent = percent;
						send(MSG_PROGRESS, percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			send(MSG_DONE, file);
		} catch (IOException e) {
			file.delete();
			send(MSG_FAILED, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void send(int what, Object data) {
		if (listener != null) {
			listener.sendMessage(what, data);
		}
	}
}
