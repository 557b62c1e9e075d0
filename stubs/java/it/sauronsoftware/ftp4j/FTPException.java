// Stand-in for ftp4j (it.sauronsoftware.ftp4j): the server answered a command with an error reply.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	public FTPException(int code, String message) {
		super(code + " " + message);
	}
}
