/*
 * Defines how the manager drives a transfer, along with the task state codes. STATE_ values 0x00
 * to 0x05 are lifecycle states kept in a task's mState, and error codes such as STATE_ERROR_IO are
 * passed to onError.
 */
package com.talrator.tujun2.download;

public interface IDownload {

	public static final int STATE_NORMAL           = 0x00;
	public static final int STATE_PLAY             = 0x01;
	public static final int STATE_WAIT             = 0x02;
	public static final int STATE_PAUSE            = 0x03;
	public static final int STATE_INTERRUPT        = 0x04;
	public static final int STATE_DONE             = 0x05;
	public static final int STATE_ERROR_IO         = 0x10;
	public static final int STATE_ERROR_SPACE_FULL = 0x20;
	public static final int STATE_ERROR_TIME_OUT   = 0x30;
	public static final int STATE_ERROR_NETWORKS   = 0x40;
	public static final int STATE_ERROR_SERVER     = 0x50;

	void setOnDownloadListener(IDownloadListener pListener);

	/**
	 * The manager passes the task's save path as the second argument.
	 */
	void download(final String pUrl, String pSuffixName);
	
	void setState(int pState);

}
