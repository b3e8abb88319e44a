/*
 * Full-screen overlay that shows a single text passed in through instance() and closes itself
 * through MainActivity. While resumed it asks the activity to disallow swiping, and it allows
 * swiping again on pause.
 */
package com.melraren.swapshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.views.PacificTextView;

public class DetailsFragment extends Fragment {
    private static final String TEXT_KEY = "photo";

    /**
     * The text goes into the arguments bundle under TEXT_KEY, so it is restored with the fragment;
     * onCreateView reads it back.
     */
    public static DetailsFragment instance(String item) {
        DetailsFragment frag = new DetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TEXT_KEY, item);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).disallowSwipe();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).allowSwipe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_view, container, false);
        // Setting even a null listener makes the root clickable, so taps on the overlay are
        // consumed and do not reach the views beneath.
        view.findViewById(R.id.details_root).setOnClickListener(null);
        view.findViewById(R.id.details_view_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).closeFrag(DetailsFragment.this);
            }
        });
        PacificTextView text = (PacificTextView) view.findViewById(R.id.details_text);
        text.setText(getArguments().getString(TEXT_KEY));
        return view;
    }
}
