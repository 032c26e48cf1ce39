/*
 * Shows a single drawable: newInstance stores the resource id in the arguments under
 * "drawable_id", and onCreateView reads it back and sets it on the layout's image view.
 */
package com.galvetro.moko;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class TutorialImageFragment extends Fragment {

    /**
     * The Integer is unboxed by putInt, so a null id throws NullPointerException.
     */
    public static TutorialImageFragment newInstance(Integer resId) {
        Bundle args = new Bundle();
        args.putInt("drawable_id", resId);
        TutorialImageFragment fragment = new TutorialImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_image, container, false);
        ImageView imageView = view.findViewById(R.id.tutorial_fragment_image_view);
        // If the arguments lack the key, getInt returns 0, and setImageResource(0) leaves the view
        // with no image.
        int resId = getArguments().getInt("drawable_id");
        imageView.setImageResource(resId);
        return view;
    }
}
