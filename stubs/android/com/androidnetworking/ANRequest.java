/*
 * Stand-in for the networking library's request and download builder: a small working replacement
 * written from the app's call sites. startDownload() fetches the URL on a background thread,
 * writes a temporary file in dirPath (created if needed) and renames it to dirPath/fileName.
 * Progress, completion and errors are reported on the main thread. An HTTP error status or an
 * I/O failure calls onError and leaves no file behind.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    /** Progress is reported at most once per this many bytes (and always at the end). */
    private static final long PROGRESS_STEP = 16 * 1024;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "download-" + (++count));
            t.setDaemon(true);
            return t;
        }
    });

    private final String url;
    private final String dirPath;
    private final String fileName;
    private volatile DownloadProgressListener progressListener;

    ANRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch();
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadComplete();
                            }
                        }
                    });
                } catch (final ANError error) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Background thread: download into a temp file, then move it into place. */
    private void fetch() throws ANError {
        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        File temp = null;
        Response response = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new ANError("Cannot create directory " + dir);
            }
            Request request = new Request.Builder().url(url).get().build();
            // Every request in this stub goes through the one client from
            // AndroidNetworking.client(), whereas the library also lets initialize take an
            // OkHttpClient and lets a request set its own.
            response = AndroidNetworking.client().newCall(request).execute();
            if (!response.isSuccessful()) {
                // An HTTP error status reaches onError as an ANError that carries only this
                // message in this stub, whereas the library's ANError also gives the status code
                // and the response body through getErrorCode() and getErrorBody().
                throw new ANError("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new ANError("Empty response for " + url);
            }
            long total = body.contentLength();
            temp = File.createTempFile(fileName + ".tmp-", ".part", dir);
            long done = 0;
            long lastReported = 0;
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - lastReported >= PROGRESS_STEP || done == total) {
                        lastReported = done;
                        reportProgress(done, total);
                    }
                }
            } finally {
                out.close();
            }
            if (total >= 0 && done != total) {
                throw new ANError("Download of " + url + " ended early (" + done + " of " + total + " bytes)");
            }
            if (lastReported != done || total < 0) {
                reportProgress(done, done);
            }
            if (target.exists() && !target.delete()) {
                throw new ANError("Cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new ANError("Cannot move download to " + target);
            }
            temp = null;
        } catch (IOException e) {
            throw new ANError("Download of " + url + " failed: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new ANError("Download of " + url + " failed: " + e, e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }

    private void reportProgress(final long done, final long total) {
        final DownloadProgressListener listener = progressListener;
        if (listener == null) {
            return;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(done, total);
            }
        });
    }

    private static void onMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /** What AndroidNetworking.download(...) returns; build() gives the request. */
    public static class DownloadBuilder {
        private final ANRequest request;

        DownloadBuilder(ANRequest request) {
            this.request = request;
        }

        public ANRequest build() {
            return request;
        }
    }
}
