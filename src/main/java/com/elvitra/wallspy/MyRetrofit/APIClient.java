/*
 * Lazily builds one shared Retrofit client with a Gson converter and returns that same instance on
 * every later call.
 */
package com.elvitra.wallspy.MyRetrofit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit instance that APICalls is created from.
 */
public class APIClient {
    private static final String BASE_URL = "http://wallpapers.example/";
    private static Retrofit retrofit;

    /**
     * Synchronized, so concurrent first calls cannot each build their own client.
     */
    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
