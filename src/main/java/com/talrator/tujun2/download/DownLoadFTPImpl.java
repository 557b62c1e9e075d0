/*
 * Downloads one remote file over FTP into a local path, resuming after the bytes already saved,
 * and reports start, progress, pause, completion and errors to a listener. download() records the
 * resume offset and starts DownloadThread. That thread takes a client from FTPManager2 and runs a
 * blocking transfer whose listener callbacks set mState and post listener calls through a handler.
 * setState(STATE_PAUSE) aborts the running transfer, which comes back through aborted() and is
 * reported as paused rather than as an error. client, mFile, progress and mState are shared
 * between the caller's thread, the download thread and the transfer callbacks.
 */
package com.talrator.tujun2.download;

import android.os.Handler;

import com.talrator.tujun2.ftp.FTPManager2;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.IOException;

/**
 * State codes: STATE_PLAY started, STATE_PAUSE paused, STATE_DONE finished, STATE_ERROR_IO error.
 */
public class DownLoadFTPImpl implements IDownload{

    /**
     * Null until the download thread gets it, so a pause() before that point cannot abort anything
     * and only records the pause.
     */
    FTPClient client;
    File mFile;
    @Override
    public void download(String pUrl, String pSavePath) {
        mFile = new File(pSavePath);
        if (mFile.exists()) {
            // The resume offset is the length of the partial file. A 4096-byte file on disk makes
            // the transfer restart at byte 4096, and a missing file starts at 0.
            progress = mFile.length();
        }
        else {
            progress = 0;
        }
        // A pause left over from the last transfer must not stop this one.
        mState = STATE_NORMAL;
        new DownloadThread(pUrl, pSavePath).start();
    }

    private int mState = STATE_NORMAL;
    public void setState(int pState) {
        // Only STATE_PAUSE has an effect. Other values are just stored.
        this.mState = pState;
        switch (mState) {
            case STATE_PAUSE:
                // 暂停
                pause();
                break;

            default:
                break;
        }
    }
    private void pause() {
        if (client != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sends the abort to the server on its own thread so the caller does not
                        // block on network I/O. The blocked download() then calls aborted() and
                        // throws FTPAbortedException, which the download thread handles without
                        // reporting an error.
                        client.abortCurrentDataTransfer(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (FTPIllegalReplyException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else {
            // With no client yet, pause is reported directly as STATE_PAUSE; the transfer then stops
            // as soon as it starts.
            mState = STATE_PAUSE;
            if (mCallBack != null) {
                mCallBack.onStateChange(STATE_PAUSE);
            }
        }
    }

    private long progress = 0;
    private class DownloadThread extends Thread {

        String mUrl;
        String mSavePath;
        public DownloadThread(String pUrl, String pSavePath) {
            this.mUrl = pUrl;
            this.mSavePath = pSavePath;
        }
        /**
         * Built in the constructor, which runs on the thread that called download(). Listener
         * calls are therefore posted to that thread's Looper, and that thread must have one.
         */
        Handler mHandler = new Handler();
        @Override
        public void run() {
            super.run();
            try {
                client = FTPManager2.getFTPClientInstance();
                // progress is passed as the restart offset, so only the part after the existing
                // bytes is fetched. The call blocks until the transfer ends.
                client.download(mUrl, new File(mSavePath),
                        progress, new FTPDataTransferListener() {

                            @Override
                            public void transferred(int pLength) {
                                // Progress is the file size on disk, not a sum of pLength, so it
                                // includes the resumed part: 4096 bytes present plus 1024
                                // transferred reports 5120.
                                progress = mFile.length();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        mCallBack.onProgress(progress);
                                    }
                                });
                            }

                            @Override
                            public void started() {
                                // A pause asked for before the transfer could be aborted.
                                if (mState == STATE_PAUSE) {
                                    // client is set by now, so this pause aborts the transfer.
                                    // Returning here skips the STATE_PLAY report.
                                    pause();
                                    return;
                                }
                                mState = STATE_PLAY;
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        mCallBack.onStateChange(STATE_PLAY);
                                    }
                                });
                            }

                            @Override
                            public void failed() {
                                error();
                            }

                            @Override
                            public void completed() {
                                mState = STATE_DONE;
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        mCallBack.onFinish();
                                    }
                                });
                                try {
                                    // The client is logged out once the download has finished.
                                    FTPManager2.getInstance().logout(client);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void aborted() {
                                mState = STATE_PAUSE;
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        mCallBack.onStateChange(STATE_PAUSE);
                                    }
                                });
                            }
                        });
            } catch (IllegalStateException e) {
                error();
                e.printStackTrace();
            } catch (IOException e) {
                error();
                e.printStackTrace();
            } catch (FTPIllegalReplyException e) {
                error();
                e.printStackTrace();
            } catch (FTPException e) {
                error();
                e.printStackTrace();
            } catch (FTPDataTransferException e) {
                error();
                e.printStackTrace();
            } catch (FTPAbortedException e) {

                // An abort from pause() ends here. It only logs out, so the pause stays reported
                // as STATE_PAUSE and error() is not called.
                try {
                    FTPManager2.getInstance().logout(client);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } catch (Exception e) {
                error();
                e.printStackTrace();
            }
        }

        private void error() {
            // Every failure maps to STATE_ERROR_IO, reported once: a failed transfer also throws.
            // mCallBack must be set before download(), because the posted runnables do not check it.
            if (mState == STATE_ERROR_IO) {
                return;
            }
            mState = STATE_ERROR_IO;
            mHandler.post(new Runnable() {
                public void run() {
                    mCallBack.onError(STATE_ERROR_IO);
                }
            });
            try {
                FTPManager2.getInstance().logout(client);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private IDownloadListener mCallBack;
    @Override
    public void setOnDownloadListener(IDownloadListener pListener) {
        this.mCallBack = pListener;
    }

}
