/*
 * Runs the splash screen, which waits for a GPS fix and a network, then opens MainActivity if a
 * Parse user is signed in or LoginActivity if not. It passes the coordinates as user_lat and
 * user_lng extras. onResume calls checkGPS, which asks GPSCoordinateReceiver for a location after
 * a fade-in. A fix with both coordinates non-zero plus a network leads to runAnimations, and its
 * end calls initPreparation, which starts the next activity after one second. No fix shows a
 * try-again dialog, a disabled GPS calls enableGPS, and no network shows a dialog whose button
 * reruns checkGPS.
 */
package com.melraren.swapshop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melraren.swapshop.utils.ConnectionDetector;
import com.melraren.swapshop.utils.GPSCoordinateReceiver;
import com.nineoldandroids.animation.Animator;
import com.parse.ParseUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SplashActivity extends Activity {

    private boolean isEmulator = false;
    /**
     * Shared by checkGPS, which takes the fix, initPreparation, which reads the coordinates, and
     * onDestroy, which stops its updates.
     */
    private GPSCoordinateReceiver GPS;
    private Handler runApp;
    private Runnable start;
    private SweetAlertDialog gpsDialog;
    private Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);


        // Created here so it exists before onResume first calls checkGPS.
        GPS = new GPSCoordinateReceiver(this);

        // Logs the signing key hashes once, on each create.
        printKeyHash();

    }

    /**
     * runAnimations
     */
    private void runAnimations(){
        // After a one-second delay the title hinges away; when that ends the icon flips out and
        // initPreparation schedules the next screen.
        YoYo.with(Techniques.Hinge).delay(1000).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(Techniques.FlipOutX).duration(700).playOn(findViewById(R.id.splash_icon));
                initPreparation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(700).playOn(findViewById(R.id.slash_text));
    }

    /**
     * checkGPS
     */
    private void checkGPS(){
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(findViewById(R.id.slash_text));

        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Asks the receiver for a location, then whether it is able to supply one.
                GPS.getLocation();
                if(GPS.canGetLocation()){
                    // A zero in either coordinate counts as no fix and shows the try-again dialog.
                    if(GPS.getLatitude() != 0.0D && GPS.getLongitude() != 0.0D){
                        // check network; with none, the error dialog's "try again" checks again
                        if(ConnectionDetector.isNetworkAvailable(SplashActivity.this, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                checkGPS();
                            }
                        })){
                            // Stops the receiver's updates once a fix is accepted; the coordinates
                            // read later in initPreparation come from this fix.
                            GPS.removeCallback();

                            runAnimations();
                        }
                    } else {
                        cantReceive();
                    }
                } else {
                    // With no location available the user is sent to enable GPS; checkGPS runs
                    // again the next time the activity resumes.
                    GPS.enableGPS();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(1000).playOn(findViewById(R.id.slash_text));
    }

    /**
     * printKeyHash
     */
    private void printKeyHash(){
        // Log the hash of each signing key
        try {
            // Each signing certificate is hashed with SHA-1 and logged base64-encoded under the
            // tag "KeyHash:".
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KEY", "Exception(NameNotFoundException) : " + e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("KEY", "Exception(NoSuchAlgorithmException) : " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(isEmulator){
            mLocation = new Location("EMULATOR");
            mLocation.setLatitude(0.0D);
            mLocation.setLongitude(0.0D);

            runAnimations();
        } else {
            checkGPS();
        }
    }

    /**
     * initPreparation
     */
    private void initPreparation(){
        // The null check lets the launch be scheduled only once, even if runAnimations finishes
        // again after a later checkGPS.
        if (runApp == null){
            start = new Runnable() {
                @Override
                public void run() {

                    try {
                        Intent myIntent;
                        // A signed-in Parse user skips the login screen.
                        if(ParseUser.getCurrentUser() != null){
                            myIntent = new Intent(SplashActivity.this, MainActivity.class);
                        } else {
                            myIntent = new Intent(SplashActivity.this, LoginActivity.class);
                        }
                        // LoginActivity reads these extras for the account location and
                        // MainActivity's start.
                        myIntent.putExtra("user_lat", GPS.getLatitude());
                        myIntent.putExtra("user_lng", GPS.getLongitude());
                        startActivity(myIntent);

                        // Finishing keeps the splash screen off the back stack.
                        finish();

                    } catch (Exception e){

                    }
                }
            };

            runApp = new Handler();
            // The next screen opens one second after the splash animations end.
            runApp.postDelayed(start, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates still requested, after a back press or a failed check, end here.
        GPS.removeCallback();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // start and runApp are set together in initPreparation, so a non-null start means the
        // pending launch can be cancelled before it opens the next screen.
        if(start  != null){
            runApp.removeCallbacks(start);
        }
        finish();
    }

    /**
     * cantReceive
     */
    public void cantReceive(){
        // Closes any earlier dialog before making a new one, so only one try-again dialog is
        // tracked; its button reruns checkGPS.
        if (gpsDialog != null && gpsDialog.isShowing()){
            gpsDialog.dismissWithAnimation();
        }
        gpsDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        gpsDialog.setTitleText(getString(R.string.sorry));
        gpsDialog.setContentText(getString(R.string.we_cant_receive));
        gpsDialog.setConfirmText(getString(R.string.try_again));
        gpsDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                checkGPS();
            }
        });
        gpsDialog.show();
    }
}
