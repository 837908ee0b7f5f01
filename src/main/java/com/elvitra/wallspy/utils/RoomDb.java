package com.elvitra.wallspy.utils;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.elvitra.wallspy.models.Image;

/**
 * The favourites database ("FavoriteWallpapers"): one table of Image rows.
 */
@Database(entities = {Image.class}, version = 1, exportSchema = false)
public abstract class RoomDb extends RoomDatabase {
    public abstract RoomDao roomDao();
}
