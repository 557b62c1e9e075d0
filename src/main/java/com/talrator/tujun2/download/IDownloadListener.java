/*
 * Callbacks a downloader sends to a task, and a task sends to its observers. getNotifyFlags
 * returns FLAG_ bits that choose which callbacks a listener receives.
 */
package com.talrator.tujun2.download;

public interface IDownloadListener {
    static final int FLAG_NOT            = 0x00;
    static final int FLAG_FINISH         = 0x01;
    static final int FLAG_PROGRESS       = 0x02;
    static final int FLAG_STATE_CHANGE   = 0x04;
    static final int FLAG_ERROR          = 0x08;
    static final int FLAG_ALL            = 0x10;
    
    void onFinish();
    void onProgress(long pValue);
    void onStateChange(int pState);
    void onError(int pErrorMsg);
	int getNotifyFlags();
}
