package com.talrator.tujun2.util;

import android.content.Context;

import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;

import java.util.List;

/**
 * Sends the server API requests built by action.Request. The url is Constant.API_HOST (read on
 * each call) followed by the path; the overloads without a path use API_HOST itself. A path that
 * is already a full http(s) url is used as it is. One client is shared by all calls, and its
 * cookies persist, so the session set up by login is sent with later requests. With no network
 * the handler's onFailure runs at once with status -1 and the no-network text, and nothing is
 * sent.
 */
public class HttpUtils {

    private static final String DEFAULT_PATH = "";
    private static final int TIMEOUT_MS = 20000;

    private static AsyncHttpClient client;
    private static Context clientApp;

    /**
     * The shared client, made anew when the application object changes (as it does between test
     * runs in one process).
     */
    private static synchronized AsyncHttpClient getClient(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (client == null || clientApp != app) {
            client = new AsyncHttpClient();
            client.setCookieStore(new PersistentCookieStore(app));
            client.setTimeout(TIMEOUT_MS);
            clientApp = app;
        }
        return client;
    }

    public static void httpPost(Context ctx, List<TwoValues<String, String>> params,
            ObjectHttpResponseHandler<?> handler) {
        httpPost(ctx, DEFAULT_PATH, params, handler);
    }

    public static void httpGet(Context ctx, List<TwoValues<String, String>> params,
            ObjectHttpResponseHandler<?> handler) {
        httpGet(ctx, DEFAULT_PATH, params, handler);
    }

    public static void httpPost(Context ctx, String path, List<TwoValues<String, String>> params,
            ObjectHttpResponseHandler<?> handler) {
        if (noNetwork(ctx, handler)) {
            return;
        }
        String url = toUrl(path);
        LogUtil.log("POST " + url + " " + toLog(params));
        getClient(ctx).post(ctx, url, toRequestParams(params), handler);
    }

    public static void httpGet(Context ctx, String path, List<TwoValues<String, String>> params,
            ObjectHttpResponseHandler<?> handler) {
        if (noNetwork(ctx, handler)) {
            return;
        }
        String url = toUrl(path);
        LogUtil.log("GET " + url + " " + toLog(params));
        getClient(ctx).get(ctx, url, toRequestParams(params), handler);
    }

    private static boolean noNetwork(Context ctx, ObjectHttpResponseHandler<?> handler) {
        if (NetUtil.getNetworkState(ctx) == NetUtil.NETWORK_NONE) {
            handler.onFailure(-1, null, ctx.getString(R.string.check_no_network),
                    new RuntimeException(""));
            return true;
        }
        return false;
    }

    private static String toUrl(String path) {
        if (path == null) {
            path = DEFAULT_PATH;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return Constant.API_HOST + path;
    }

    private static RequestParams toRequestParams(List<TwoValues<String, String>> params) {
        if (params == null) {
            return null;
        }
        RequestParams rp = new RequestParams();
        for (TwoValues<String, String> p : params) {
            if (p.first != null && p.second != null) {
                rp.put(p.first, p.second);
            }
        }
        return rp;
    }

    private static String toLog(List<TwoValues<String, String>> params) {
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (TwoValues<String, String> p : params) {
            if ("password".equals(p.first)) {
                continue;
            }
            sb.append(p.first).append('=').append(p.second).append(' ');
        }
        return sb.toString();
    }
}
