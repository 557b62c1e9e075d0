// Stand-in for ftp4j (it.sauronsoftware.ftp4j): thrown when the server sent a reply that is not FTP.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException(String message, Throwable cause) {
		super(message, cause);
	}
}
