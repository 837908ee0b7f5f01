package com.elvitra.wallspy.utils;

import android.content.Context;

import com.elvitra.wallspy.R;

/**
 * Where downloads go: callers append the folder name to the storage root and a file name to it.
 */
public class WallsPyConstants {
    private Context context;

    public WallsPyConstants(Context context) {
        this.context = context;
    }

    public String getFolderName() {
        return "/" + context.getString(R.string.app_name) + "/";
    }
}
