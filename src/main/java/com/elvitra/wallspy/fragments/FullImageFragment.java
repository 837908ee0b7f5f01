/*
 * A dialog that fills the screen with a black, title-less theme. Its only view is an ImageView
 * that Glide loads from the "url" string argument.
 */
package com.elvitra.wallspy.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvitra.wallspy.R;

/**
 * Full-screen dialog showing the image at the "url" argument.
 */
public class FullImageFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_image, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.fullImage);
        // Glide.with(this) ties the load to this fragment's lifecycle, so dismissing the dialog
        // stops the request.
        Glide.with(this).load(getArguments().getString("url")).into(imageView);
        return view;
    }
}
