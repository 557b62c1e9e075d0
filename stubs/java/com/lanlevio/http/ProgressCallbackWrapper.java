// Stand-in for the lanlevio video-call SDK (com.lanlevio.http): hands upload progress to an
// optional UploadProgressListener, against the body length in HttpUtil.totalBytes.
package com.lanlevio.http;

import com.lanlevio.listenerInterface.UploadProgressListener;

public class ProgressCallbackWrapper {
	private final UploadProgressListener listener;

	public ProgressCallbackWrapper(UploadProgressListener listener) {
		this.listener = listener;
	}

	void transferred(long sent) {
		if (listener != null) {
			listener.onProgress(sent, HttpUtil.totalBytes);
		}
	}
}
