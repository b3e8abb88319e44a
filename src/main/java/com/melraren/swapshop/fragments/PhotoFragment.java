/*
 * Shows one bitmap full screen with pinch zoom, in a panel that MainActivity closes. The bitmap
 * travels in the fragment's arguments, set by instance() and read back in onCreateView. While the
 * panel is resumed, the activity's swipe is off, so zoom and pan gestures stay in the image.
 */
package com.melraren.swapshop.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class PhotoFragment extends Fragment {

    private static final String PHOTO_BITMAP = "photo_bitmap";

    /**
     * Use this instead of the constructor. The bitmap is stored as a Parcelable argument, so it is
     * still there when the system recreates the fragment.
     */
    public static PhotoFragment instance(Bitmap item){
        PhotoFragment frag = new PhotoFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(PHOTO_BITMAP, item);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).disallowSwipe();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity)getActivity()).allowSwipe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_view, container, false);

        ImageViewTouch image = (ImageViewTouch) v.findViewById(R.id.photo_image);
        // FIT_TO_SCREEN scales the image to fit the view before any zoom.
        image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // getArguments() is null unless the fragment was made through instance().
        image.setImageBitmap((Bitmap) getArguments().getParcelable(PHOTO_BITMAP));

        v.findViewById(R.id.photo_view_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).closeFrag(PhotoFragment.this);
            }
        });

        return v;
    }
}
