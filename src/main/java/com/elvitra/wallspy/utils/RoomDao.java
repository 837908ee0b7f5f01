package com.elvitra.wallspy.utils;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import com.elvitra.wallspy.models.Image;

import java.util.List;

@Dao
public interface RoomDao {
    @Query("SELECT * FROM Image")
    List<Image> getAllFavoriteWallpapers();

    @Query("SELECT COUNT(*) FROM Image WHERE id = :id")
    boolean isWallpaperPresent(int id);

    @Insert
    void addFavoriteWallpaper(Image image);

    /**
     * Deletes by primary key, so an Image holding only the id is enough.
     */
    @Delete
    void removeFavoriteWallpaper(Image image);
}
