// Stand-in for the lanlevio video-call SDK (com.lanlevio.listenerInterface): upload progress.
package com.lanlevio.listenerInterface;

public interface UploadProgressListener {
	/** sent = body bytes written so far, total = whole body length. */
	void onProgress(long sent, long total);
}
