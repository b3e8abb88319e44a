/*
 * Builds the about screen and replays its entrance each time it comes back. onCreateView inflates
 * the layout, gives the text the app's font and wires the donate button. onResume then fades the
 * text up and bounces the button in. The button's click casts the host to MainActivity, so the
 * fragment works only inside that activity.
 */
package com.melraren.swapshop.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.utils.FontManager;

/**
 * About screen, opened from the menu. Its donate button starts the donation purchase.
 */
public class AboutFragment extends Fragment {

    private TextView mText;
    private Button mDonate;

    /**
     * Kept empty and public so the system can recreate the fragment after a configuration change.
     */
    public AboutFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        mText = (TextView) view.findViewById(R.id.about_text);
        mText.setTypeface(FontManager.getFontType(getActivity().getAssets()));
        mDonate = (Button) view.findViewById(R.id.about_donate);
        mDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The landing animation runs on its own and does not hold back the donate call
                // that follows.
                YoYo.with(Techniques.Landing).playOn(v);
                ((MainActivity) getActivity()).donate();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both views are set in onCreateView, which runs before onResume, so they are not null
        // here.
        YoYo.with(Techniques.FadeInUp).duration(800).playOn(mText);
        YoYo.with(Techniques.BounceIn).duration(700).playOn(mDonate);
    }
}
