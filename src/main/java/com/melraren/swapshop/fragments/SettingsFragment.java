/*
 * Runs the settings screen: a seek bar picks the search radius in km, and a purple WaveAnimator
 * circle shows it. A text counts the goods within that radius of the current user's stored
 * location. onCreateView reads the saved distance and sets up the bar, circle and label, then
 * starts a background count. Dragging updates the circle and label live; releasing saves the
 * distance and recounts. Logout asks for confirmation first. It then signs out of Facebook and
 * Parse, clears preferences and restarts at SplashActivity.
 */
package com.melraren.swapshop.fragments;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.login.LoginManager;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.SplashActivity;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.ConnectionDetector;
import com.melraren.swapshop.utils.Constants;
import com.melraren.swapshop.utils.FontManager;
import com.melraren.swapshop.utils.Preference;
import com.melraren.swapshop.views.PacificTextView;
import com.melraren.swapshop.views.WaveAnimator;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

    /**
     * These are the goods that get counted. The same list object is handed to the WaveAnimator in
     * onCreateView.
     */
    private List<Good> mDataList = new ArrayList<>();

    private SeekBar distanceBar;
    /**
     * This is the radius in km used by countItems: the stored value read at creation, or the last
     * bar value below MAX_DISTANCE released here.
     */
    private int userDistance;
    private WaveAnimator circle;
    private PacificTextView result, countText;
    private Button mLogout;
    /**
     * This is the current Parse user's "user_location"; every distance is measured from it.
     */
    private ParseGeoPoint userPoint;
    ImageView circleImage;
    private SweetAlertDialog logOutDialog;

    public SettingsFragment() {}

    /**
     * The list is cleared and refilled in place rather than swapped, and nothing is recounted
     * here; the counts change on the next onCreateView or release of the bar.
     */
    public void setListData(List<Good> goods) {
        mDataList.clear();
        mDataList.addAll(goods);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.settings_view, container, false);

        result = (PacificTextView) v.findViewById(R.id.result_text);
        countText = (PacificTextView) v.findViewById(R.id.count_text);
        distanceBar = (SeekBar) v.findViewById(R.id.seekBar);
        circleImage = (ImageView) v.findViewById(R.id.circle_image);
        mLogout = (Button) v.findViewById(R.id.ic_logout);
        mLogout.setTypeface(FontManager.getFontType(getActivity().getAssets()));

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The circle's size comes from the screen width. Example: 1080 px wide gives (int)(1080 /
        // 2.5f) = 432.
        int width = size.x;

        userDistance = Preference.getUserDistance();
        // This needs a logged-in Parse user; getCurrentUser() is null otherwise.
        userPoint = ParseUser.getCurrentUser().getParseGeoPoint("user_location");

        circle = new WaveAnimator(getResources().getColor(R.color.purple), (int)(width / 2.5f), mDataList);
        circleImage.setImageDrawable(circle);

        if(mDataList == null) {
            countText.setText(getString(R.string.no_items_around_u));
        } else {
            // The count runs off the main thread and fills countText later.
            fixCount();
        }

        // a stored distance of 10000 means "everywhere", shown as the bar's maximum of 500
        if(userDistance == Constants.EVERYWHERE) {
            result.setText(getString(R.string.everywhere));
            distanceBar.setProgress(Constants.MAX_DISTANCE);
            circle.setRadius(Constants.MAX_DISTANCE);
        } else {
            // Example: a stored 25 shows "25" plus the km string and puts the bar and circle
            // radius at 25.
            result.setText(userDistance + getString(R.string.km));
            distanceBar.setProgress(userDistance);
            circle.setRadius(userDistance);
        }

        distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and circle follow the drag, but nothing is saved until the touch ends.
                circle.setRadius(progress);
                if(progress == Constants.MAX_DISTANCE) {
                    result.setText(getString(R.string.everywhere));
                } else {
                    result.setText(progress + getString(R.string.km));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();

                // At the bar's maximum, EVERYWHERE is saved and no count runs; any other value is
                // saved and then counted.
                if(progress == Constants.MAX_DISTANCE) {
                    countText.setText(getString(R.string.all_over_the_world));
                    Preference.saveUserDistance(Constants.EVERYWHERE);
                } else {
                    userDistance = progress;
                    Preference.saveUserDistance(progress);
                    fixCount();
                }

                // Both animations play after every release, whatever the value.
                YoYo.with(Techniques.Pulse)
                        .duration(700)
                        .playOn(circleImage);

                YoYo.with(Techniques.Bounce)
                        .duration(800)
                        .playOn(countText);
            }
        });

        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                YoYo.with(Techniques.Wobble)
                        .duration(800)
                        .playOn(mLogout);

                showQuestionDialog();
            }
        });

        return v;
    }

    /**
     * Counts in an AsyncTask: countItems runs on a background thread, and the pre and post steps
     * run on the main thread. For lists above SETTINGS_MAX_DATA, the activity's progress bar shows
     * from before the count until the result arrives.
     */
    private void fixCount() {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected void onPostExecute(Integer length) {
                super.onPostExecute(length);
                // The screen may have been left while counting; nothing is shown then.
                if(!isAdded()) return;

                if(mDataList.size() > Constants.SETTINGS_MAX_DATA) {
                    ((MainActivity)getActivity()).stopProgressBar();
                }

                // Picks the wording: plural above 1, singular at 1, the no-items text at 0.
                if(length > 1) {
                    countText.setText(length + getString(R.string.items_with_distance));
                } else if(length == 1) {
                    countText.setText(length + getString(R.string.item_with_distance));
                } else if(length == 0) {
                    countText.setText(getString(R.string.no_items_with_distance));
                }

                // This replaces whichever count text was just set while the radius is EVERYWHERE.
                if(userDistance == Constants.EVERYWHERE) {
                    countText.setText(getString(R.string.all_over_the_world));
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if(mDataList.size() > Constants.SETTINGS_MAX_DATA) {
                    ((MainActivity)getActivity()).showProgressBar();
                }
            }

            @Override
            protected Integer doInBackground(Integer... voids) {
                return countItems();
            }
        }.execute();
    }

    /**
     * This reads mDataList, userPoint and userDistance from the background thread. It counts items
     * strictly closer than userDistance, so with a radius of 5, an item at 4.9 km counts and one
     * at 5.0 km does not.
     */
    private int countItems(){
        int count = 0;
        if(mDataList == null){
            return 0;
        }
        for (Good item : mDataList){
            if(item.getLocation().distanceInKilometersTo(userPoint) < userDistance){
                count++;
            }
        }
        return count;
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

    /**
     * The dialog appears only when a network is available; otherwise a tap just plays the wobble.
     */
    private void showQuestionDialog(){

        if(ConnectionDetector.isNetworkAvailable(getActivity())) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(getString(R.string.log_out))
                    .setContentText(getString(R.string.are_u_sure))
                    .setConfirmText(getString(R.string.yeah))
                    .setCancelText(getString(R.string.nope))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            logoutUser();
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }
    }

    /**
     * These steps run in order on the main thread. A blocking dialog shows first, then sign-out
     * clears Facebook, stored preferences and the Parse session. The splash screen starts before
     * finish(), while getActivity() is still valid, and the dialog is dismissed just before that.
     */
    private void logoutUser(){
        showProgressBar();

        callFacebookLogout();

        Preference.clearData();
        ParseUser.logOut();

        Intent main = new Intent(getActivity(), SplashActivity.class);
        startActivity(main);

        stopProgressBar();
        getActivity().finish();
    }

    public void callFacebookLogout() {
            LoginManager.getInstance().logOut();
    }

    /**
     * The dialog cannot be cancelled, so the user cannot dismiss it while logging out. It is kept
     * in logOutDialog for stopProgressBar.
     */
    private void showProgressBar(){
        logOutDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        logOutDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.purple));
        logOutDialog.setTitleText(getString(R.string.please_wait));
        logOutDialog.setCancelable(false);
        logOutDialog.show();
    }

    private void stopProgressBar() {
        // Nothing happens if the dialog was never created.
        if(logOutDialog != null) {
            logOutDialog.dismiss();
        }
    }
}
