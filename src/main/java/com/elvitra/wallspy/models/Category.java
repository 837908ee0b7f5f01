package com.elvitra.wallspy.models;

/**
 * A wallpaper category: its name and the file name of its cover image under category_img/.
 */
public class Category {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
