/*
 * Stand-in for the networking library's progress callback (a small working replacement written
 * from the app's call sites). Called on the main thread while a download reads; totalBytes is -1
 * while the server has not said the length.
 */
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {

    void onProgress(long bytesDownloaded, long totalBytes);
}
