/*
 * Stand-in for the networking library's error type (a small working replacement written from the
 * app's call sites): the exception handed to DownloadListener.onError.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    private static final long serialVersionUID = 1L;

    public ANError(String message) {
        super(message);
    }

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
