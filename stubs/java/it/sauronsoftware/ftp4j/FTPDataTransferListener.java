// Stand-in for ftp4j (it.sauronsoftware.ftp4j): progress callbacks of a transfer, called on the
// transferring thread.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
	void started();

	/** length = bytes moved since the previous call. */
	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
