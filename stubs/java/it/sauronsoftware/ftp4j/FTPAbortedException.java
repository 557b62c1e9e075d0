// Stand-in for ftp4j (it.sauronsoftware.ftp4j): thrown when the transfer was aborted by abortCurrentDataTransfer.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

	public FTPAbortedException(String message, Throwable cause) {
		super(message, cause);
	}
}
