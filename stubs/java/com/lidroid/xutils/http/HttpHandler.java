// Stand-in for xUtils 2 (com.lidroid.xutils.http.HttpHandler): handle of a running HttpUtils
// request, used to cancel it.
package com.lidroid.xutils.http;

import java.net.HttpURLConnection;

public class HttpHandler<T> {

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public HttpHandler() {
    }

    /** Stops the transfer; the request's callback then gets onCancelled instead of a result. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            // Unblocks a read in progress on the worker thread.
            c.disconnect();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Set by HttpUtils' worker so that cancel() can break the open connection. */
    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }
}
