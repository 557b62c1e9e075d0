// Stand-in for xUtils 2 (com.lidroid.xutils.HttpUtils): file download over HttpURLConnection on a
// worker thread of this instance's pool, resuming with a Range header, with the callbacks posted to
// the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    private static final int DEFAULT_POOL_SIZE = 3;
    private static final int TIMEOUT_MS = 15000;
    /** Minimum gap between two onLoading calls, so the main thread is not flooded. */
    private static final long LOADING_INTERVAL_MS = 200;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;

    public HttpUtils() {
        executor = new ThreadPoolExecutor(DEFAULT_POOL_SIZE, DEFAULT_POOL_SIZE, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        if (size > 0) {
            if (size > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(size);
                executor.setCorePoolSize(size);
            } else {
                executor.setCorePoolSize(size);
                executor.setMaximumPoolSize(size);
            }
        }
        return this;
    }

    /**
     * Downloads url into target. With autoResume and an existing target, only the missing bytes are
     * asked for; a server that ignores the range sends the whole file, which replaces the target.
     * With autoRename, the file is renamed to the name in the reply's Content-Disposition, if any.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
                                      final boolean autoRename, final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runDownload(handler, url, new File(target), autoResume, autoRename, callBack);
            }
        });
        return handler;
    }

    private void runDownload(final HttpHandler<File> handler, String url, File target, boolean autoResume,
                             boolean autoRename, final RequestCallBack<File> callBack) {
        if (handler.isCancelled()) {
            postCancelled(callBack);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            long existing = autoResume && target.isFile() ? target.length() : 0;
            // The request goes out once through HttpURLConnection; xUtils 2 sends it with Apache
            // HttpClient and retries a failed request, three times by default.
            conn = (HttpURLConnection) new URL(url).openConnection();
            handler.setConnection(conn);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 300) {
                throw new HttpException("HTTP " + code + " " + conn.getResponseMessage());
            }
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long current = append ? existing : 0;
            long length = conn.getContentLength();
            final long total = length < 0 ? -1 : length + current;

            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target, append);
            try {
                byte[] buffer = new byte[8192];
                long lastPost = Long.MIN_VALUE / 2;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (handler.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.nanoTime() / 1000000L;
                    // Progress is posted at most every 200 ms whatever the callback asks; xUtils 2
                    // uses the rate set on the RequestCallBack, 1000 ms by default.
                    if (now - lastPost >= LOADING_INTERVAL_MS) {
                        lastPost = now;
                        postLoading(callBack, total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (handler.isCancelled()) {
                postCancelled(callBack);
                return;
            }
            postLoading(callBack, total, current);

            File result = target;
            if (autoRename) {
                String name = fileNameOf(conn.getHeaderField("Content-Disposition"));
                if (name != null) {
                    File renamed = new File(target.getAbsoluteFile().getParentFile(), name);
                    if (target.renameTo(renamed)) {
                        result = renamed;
                    }
                }
            }
            final ResponseInfo<File> info = new ResponseInfo<File>(result);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(info);
                }
            });
        } catch (final HttpException e) {
            postFailure(handler, callBack, e);
        } catch (final IOException e) {
            postFailure(handler, callBack, new HttpException(e));
        } finally {
            handler.setConnection(null);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The file name of a Content-Disposition value such as attachment; filename="a.bin", or null. */
    private static String fileNameOf(String disposition) {
        if (disposition == null) {
            return null;
        }
        int i = disposition.toLowerCase().indexOf("filename=");
        if (i < 0) {
            return null;
        }
        String name = disposition.substring(i + "filename=".length());
        int semi = name.indexOf(';');
        if (semi >= 0) {
            name = name.substring(0, semi);
        }
        name = name.trim().replace("\"", "");
        // Only a plain name is taken, never a path.
        name = new File(name).getName();
        return name.length() == 0 ? null : name;
    }

    private void postLoading(final RequestCallBack<File> callBack, final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }

    private void postCancelled(final RequestCallBack<File> callBack) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onCancelled();
            }
        });
    }

    private void postFailure(HttpHandler<File> handler, final RequestCallBack<File> callBack,
                             final HttpException error) {
        // A read broken by cancel() is a cancellation, not a failure.
        if (handler.isCancelled()) {
            postCancelled(callBack);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, error.getMessage());
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
