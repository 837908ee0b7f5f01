/*
 * Declares the backend's wallpaper endpoints as Retrofit GET calls: each method turns its
 * arguments into query parameters on a fixed path and returns a Call that the caller runs with
 * enqueue or execute, with list replies converted into Image or Category objects.
 */
package com.elvitra.wallspy.MyRetrofit;

import com.elvitra.wallspy.models.Category;
import com.elvitra.wallspy.models.Image;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/*
This interface will be implemented by Retrofit at runtime
 */
public interface APICalls {
    /**
     * Returns the unparsed ResponseBody, so the caller has to read and convert the reply itself.
     */
    @GET("/script/casual/2.0/totalwallpapers.php")
    Call<ResponseBody> getTotalNumberOfWallpapers(@Query("category") String category);

    @GET("/script/casual/2.0/fetchrecentwallpapers.php")
    Call<ArrayList<Image>> getRecentWallpapers(@Query("offset") int offset, @Query("type") String type);

    /**
     * Parameter order is type, filter, offset, unlike getRecentWallpapers where offset comes
     * first; callers must match it by position.
     */
    @GET("/script/casual/2.0/fetchpopularwallpapers.php")
    Call<ArrayList<Image>> getPopularWallpapers(@Query("type") String type, @Query("filter") String filter, @Query("offset") int offset);

    @GET("/script/casual/2.0/fetchcategories.php")
    Call<ArrayList<Category>> getCategories(@Query("type") String type);

    /**
     * The category travels under the query key "what".
     */
    @GET("/script/casual/2.0/fetchcategorieswallpapers.php")
    Call<ArrayList<Image>> getCategoriesWallpapers(@Query("type") String type, @Query("offset") int offset, @Query("what") String category);

    /**
     * Sends no offset, unlike the listing calls above.
     */
    @GET("/script/casual/2.0/fetchsearchedwallpapers.php")
    Call<ArrayList<Image>> getSearchedWallpapers(@Query("words") String words, @Query("type") String type);

    @GET("/script/casual/2.0/fetchrandomwallpapers.php")
    Call<ArrayList<Image>> getRandomWallpapers(@Query("type") String type);

    @GET("/script/casual/2.0/fetchfeaturedwallpapers.php")
    Call<ArrayList<Image>> getFeaturedWallpapers(@Query("offset") int offset, @Query("type") String type);
}
