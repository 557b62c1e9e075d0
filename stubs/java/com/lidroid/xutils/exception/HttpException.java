// Stand-in for xUtils 2 (com.lidroid.xutils.exception.HttpException): the error HttpUtils hands to
// RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
