/*
 * Stand-in for the AndroidNetworking library: a small working replacement written from the app's
 * call sites. initialize() and download(url, dirPath, fileName) -> builder -> request that really
 * downloads with one shared OkHttp client (which follows the JVM proxy settings,
 * http.proxyHost/http.proxyPort, through the default ProxySelector).
 */
package com.androidnetworking;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {

    private static OkHttpClient client;

    private AndroidNetworking() {
    }

    /** Prepares the shared client; calling it again is harmless. */
    public static void initialize(Context context) {
        client();
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(new ANRequest(url, dirPath, fileName));
    }

    /** The one client all requests share (made on first use if initialize was not called). */
    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
