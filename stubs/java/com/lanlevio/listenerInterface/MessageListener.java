// Stand-in for the lanlevio video-call SDK (com.lanlevio.listenerInterface): progress and result
// messages of a download (codes in com.lanlevio.http.DownloadThread), sent from its thread.
package com.lanlevio.listenerInterface;

public interface MessageListener {
	void sendMessage(int what, Object data);
}
