/*
 * Stand-in for the networking library's download callback (a small working replacement written
 * from the app's call sites). Both methods are called on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {

    void onDownloadComplete();

    void onError(ANError error);
}
