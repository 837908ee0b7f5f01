package com.elvitra.wallspy.utils.ServerWork;

import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Raises a wallpaper's counter on the server off the main thread: execute("views") or
 * execute("download"). A failure is ignored.
 */
public class IncrementData extends AsyncTask<String, Void, Void> {
    private static final OkHttpClient client = new OkHttpClient();
    private int id;

    public IncrementData(int id) {
        this.id = id;
    }

    @Override
    protected Void doInBackground(String... what) {
        Request request = new Request.Builder()
                .url("http://wallpapers.example/script/casual/2.0/incrementdata.php?id=" + id + "&what=" + what[0])
                .build();
        try {
            client.newCall(request).execute().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
