/*
 * Shows one page of the tutorial. instance() stores an int in the fragment's arguments under the
 * key "image", so it survives re-creation. onCreateView inflates the page layout and keeps
 * references to its icon and text views.
 */
package com.melraren.swapshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraren.swapshop.R;

public class TutorialFragment extends Fragment {

    private TextView text;
    private ImageView image;

    private static final String POS = "image";

    /**
     * Use this instead of the constructor so the int is kept in the arguments Bundle.
     */
    public static TutorialFragment instance(int data){
        TutorialFragment frag = new TutorialFragment();

        Bundle args = new Bundle();
        args.putInt(POS, data);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_view, container, false);

        image = (ImageView) view.findViewById(R.id.tutorial_icon);
        text = (TextView) view.findViewById(R.id.tutorial_text);

        return view;
    }

    @Override
    public void onResume() {
        // This only calls through to the superclass.
        super.onResume();
    }
}
