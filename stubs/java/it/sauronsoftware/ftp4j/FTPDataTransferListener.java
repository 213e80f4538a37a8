/*
 * Stand-in for ftp4j's FTPDataTransferListener (outside library that can't be had): told how a
 * transfer of FTPClient goes.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
