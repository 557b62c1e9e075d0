// Stand-in for xUtils 2 (com.lidroid.xutils.http.ResponseInfo): the result of a finished request
// (for a download, the saved file).
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
