// Stand-in for the lanlevio video-call SDK (com.lanlevio.http): a multipart/form-data body
// (httpmime) that reports the bytes written while it is sent.
package com.lanlevio.http;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public class MultipartBody extends MultipartEntity {
	private final ProgressCallbackWrapper callback;

	public MultipartBody(ProgressCallbackWrapper callback) {
		this.callback = callback;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			private long sent;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				sent += len;
				callback.transferred(sent);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				sent++;
				callback.transferred(sent);
			}
		});
	}
}
