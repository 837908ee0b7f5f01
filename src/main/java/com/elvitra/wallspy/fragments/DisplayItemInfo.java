/*
 * Dialog without a title bar that reads a serialized Image from its "wallpaper" argument and
 * prints its id, name, category, size and download count as labelled lines.
 */
package com.elvitra.wallspy.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvitra.wallspy.R;
import com.elvitra.wallspy.models.Image;

/**
 * Dialog listing the details of the wallpaper passed as the "wallpaper" argument.
 */
public class DisplayItemInfo extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; only the title bar is dropped.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_item_info, container, false);
        // The caller must put an Image under "wallpaper" in the arguments Bundle; with no
        // arguments set, getArguments returns null and this line throws.
        Image image = (Image) getArguments().getSerializable("wallpaper");

        ((TextView) view.findViewById(R.id.infoId)).setText("ID: " + image.getId());
        ((TextView) view.findViewById(R.id.infoName)).setText("Name: " + image.getName());
        ((TextView) view.findViewById(R.id.infoCategory)).setText("Category: " + image.getCategory());
        ((TextView) view.findViewById(R.id.infoSize)).setText("Size: " + image.getSize());
        ((TextView) view.findViewById(R.id.infoDownloads)).setText("Downloads: " + image.getDownloads());
        return view;
    }
}
