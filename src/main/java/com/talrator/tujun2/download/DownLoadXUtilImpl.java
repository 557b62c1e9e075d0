/*
 * Downloads a file over HTTP with xUtils HttpUtils, continuing a partial file when the server
 * allows ranges. It forwards each xUtils callback to the listener as a state, progress, finish or
 * error call. setOnDownloadListener() must come first, because the callbacks use mCallBack without
 * a null check. setState(STATE_PAUSE) cancels the kept request, and the cancel arrives as
 * onCancelled().
 */
package com.talrator.tujun2.download;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class DownLoadXUtilImpl implements IDownload {

    @Override
    public void download(String pUrl, String pSavePath) {
        HttpUtils http = new HttpUtils();
        // Sets the request pool of this new HttpUtils to DownloadManager.MAX_TASKS_NUM threads.
        http.configRequestThreadPoolSize(DownloadManager.MAX_TASKS_NUM);
        // Kept so that setState(STATE_PAUSE) can cancel this transfer.
        handler = http.download(pUrl,
                pSavePath,
                true, //如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
                false, //如果从请求返回信息中获取到文件名，下载完成后自动重命名。
                new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                        mCallBack.onStateChange(STATE_PLAY);
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling through setState(STATE_PAUSE) ends here and is reported as
                        // paused.
                        mCallBack.onStateChange(STATE_PAUSE);
                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        // Only DownloadManager.DownloadListenerImpl receives the total size. It is
                        // written once, while fileLength is still 0, and later calls leave it
                        // unchanged.
                        if (mCallBack instanceof DownloadManager.DownloadListenerImpl) {
                            DownloadManager.DownloadListenerImpl vCallBack = (DownloadManager.DownloadListenerImpl) mCallBack;
                            // 仅在首次回调时记录文件总长度
                            if (vCallBack.fileLength == 0) {
                                vCallBack.fileLength = total;
                            }
                        }
                        mCallBack.onProgress(current);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        mCallBack.onFinish();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Every failure is reported as STATE_ERROR_IO, and the error and message are
                        // dropped.
                        mCallBack.onError(STATE_ERROR_IO);
                    }
                });
    }

    /**
     * Null before the first download() and replaced by each call, so a pause cancels only the
     * latest request.
     */
    HttpHandler<File> handler;
    private int mState = STATE_NORMAL;
    @Override
    public void setState(int pState) {
        this.mState = pState;
        switch (mState) {
            case STATE_PAUSE:
                // 暂停
                if (handler != null && !handler.isCancelled()) {
                    handler.cancel();
                }
                break;
            default:
                break;
        }
    }

    private IDownloadListener mCallBack;
    @Override
    public void setOnDownloadListener(IDownloadListener pListener) {
        this.mCallBack = pListener;
    }

}
