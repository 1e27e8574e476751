/*
 * Builds one guide page and shows the drawable whose resource id arrives in the "image" argument,
 * over a fixed blue background. An id of 0 leaves both the image and the background unset, which
 * gives the blank end page. The fragment must be created with arguments; getArguments() returning
 * null would throw here.
 */
package com.pelririo.main.baiduyundownload.splash;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelririo.main.baiduyundownload.R;

public class GuideItemFragment extends Fragment {
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_guide_item, null);
        imageView = view.findViewById(R.id.guide_item_image);
        int image = getArguments().getInt("image");
        if (image != 0) {
            imageView.setImageResource(image);
            imageView.setBackgroundColor(Color.parseColor("#386FDA"));
        }
        return view;
    }

}
