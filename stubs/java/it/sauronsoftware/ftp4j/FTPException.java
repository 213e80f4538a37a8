/*
 * Stand-in for ftp4j's FTPException (outside library that can't be had): the server answered a
 * command with a failure reply.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
