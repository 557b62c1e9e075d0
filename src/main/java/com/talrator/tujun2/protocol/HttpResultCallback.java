/*
 * Callback that reports a request's success flag, HTTP status, headers and message.
 */
package com.talrator.tujun2.protocol;

import org.apache.http.Header;

public interface HttpResultCallback {
    public void getResult(boolean isOk, int statusCode, Header[] headers, String msg);

}
