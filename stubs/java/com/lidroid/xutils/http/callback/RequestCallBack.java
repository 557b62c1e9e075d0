// Stand-in for xUtils 2 (com.lidroid.xutils.http.callback.RequestCallBack): callbacks of an
// HttpUtils request, all called on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /** Called once before the transfer begins; override to react. */
    public void onStart() {
    }

    /** Called when the request ends because HttpHandler.cancel() was called; override to react. */
    public void onCancelled() {
    }

    /** Progress in bytes; total is -1 when the server sends no length. Override to react. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
