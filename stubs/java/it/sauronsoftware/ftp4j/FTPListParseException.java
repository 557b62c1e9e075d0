// Stand-in for ftp4j (it.sauronsoftware.ftp4j): thrown when no entry of a LIST reply could be parsed.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

	public FTPListParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
