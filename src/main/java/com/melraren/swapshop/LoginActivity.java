/*
 * Signs a user in through the Facebook login button and a Parse user while a captioned image
 * slideshow cycles on screen. A tap on the styled Facebook text view plays an animation and then
 * clicks the login button. The activity result is forwarded to both the Facebook callback manager
 * and Parse, and a successful result continues in loginWithFacebook. A returning Parse user is
 * linked to the current installation. A new one first gets its Graph API name, id and gender, a
 * downloaded profile picture and the user_lat/user_lng extras of the launching intent saved on it.
 * Each failure after the Parse login starts logs out of Facebook, removes or signs out the Parse
 * user, closes the progress dialog and shows an error. Success shows a dialog that opens
 * MainActivity.
 */
package com.melraren.swapshop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.melraren.swapshop.utils.BitmapUtils;
import com.melraren.swapshop.utils.ConnectionDetector;
import com.melraren.swapshop.utils.Constants;
import com.melraren.swapshop.utils.ImageLoaderUtil;
import com.melraren.swapshop.views.PacificTextView;
import com.nineoldandroids.animation.Animator;
import com.parse.DeleteCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    /**
     * Together these make getPosition cycle valuePos through 0, 1, 2, 3 and back to 0; MAX is the
     * highest slide index that showPerformance has a caption for.
     */
    private static final int START_VALUE = -1;
    private static final int COUNTER = 1;
    private static final int MAX = 3;

    // Activity widgets
    private PacificTextView pText;
    private ImageView pImage;

    /**
     * Receives the activity results forwarded from onActivityResult and passes them to the
     * callback registered on mLoginButton.
     */
    CallbackManager callbackManager;
    LoginButton mLoginButton;

    private PacificTextView mFacebook;

    /**
     * Index of the slide shown last; it starts at -1 so the first getPosition call returns 0.
     */
    private int valuePos = START_VALUE;

    /**
     * Filled by proceedLogin from the Graph response and read later by finishLogin; a field
     * missing from the response keeps its previous value, empty at first.
     */
    private String fbId = "";
    private String userName = "";
    private String userGender = "";
    /**
     * Profile picture set in onPostExecute; null when the download gave nothing, which finishLogin
     * handles as a failure.
     */
    private Bitmap bmp;

    private ImageLoaderUtil mLoader;

    /**
     * The runnable shows the next slide, and showPerformance posts it again every 4000 ms, so the
     * loop keeps itself going until onPause or onDestroy removes it.
     */
    private Handler mAnimHandler;
    private Runnable mAnimRunnable;

    /**
     * Holds only the most recently opened progress dialog, so stopProgressBar can close only that
     * one.
     */
    private SweetAlertDialog pDialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        mFacebook = (PacificTextView) findViewById(R.id.ic_facebook);
        callbackManager = CallbackManager.Factory.create();

        mLoginButton = (LoginButton) findViewById(R.id.ic_facebook_btn);
        mLoginButton.setSoundEffectsEnabled(false);

        pImage = (ImageView) findViewById(R.id.login_performance_icon);
        pText = (PacificTextView) findViewById(R.id.login_performance_text);

        mLoader = new ImageLoaderUtil(this);

        mAnimHandler = new Handler();
        mAnimRunnable = new Runnable() {
            @Override
            public void run() {
                showPerformance(getPosition());
            }
        };

        // Cancel and error close the progress dialog opened in onActivityResult and show a dialog;
        // unlike the later failures, these branches do no Facebook logout or Parse cleanup.
        mLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginWithFacebook(loginResult);
            }

            @Override
            public void onCancel() {
                stopProgressBar();
                showWarning(
                        getString(R.string.facebook_cancelled));
            }

            @Override
            public void onError(FacebookException e) {
                stopProgressBar();
                showError(
                        getString(R.string.error_occurred),
                        e.getMessage()
                );
            }
        });


        mFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the tap does nothing here.
                if (ConnectionDetector.isNetworkAvailable(LoginActivity.this)){
                    YoYo.with(Techniques.Landing).duration(500).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The real login starts only after the 500 ms landing animation ends.
                            mLoginButton.performClick();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(mFacebook);
                }
            }
        });

        findViewById(R.id.login_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PrivacyAndPolicyActivity.class));
            }
        });
 }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * showPerformance
     *
     * @param pos
     */
    private void showPerformance(int pos){
        // pos comes from getPosition, so it is 0 to 3; any other value would leave the caption
        // unchanged.
        switch (pos){
            case 0:
                pText.setText(getString(R.string.make_your_shopping_easier));
                break;
            case 1:
                pText.setText(getString(R.string.find_the_items_around_u));
                break;
            case 2:
                pText.setText(getString(R.string.contact_the_sellers_or_receive));
                break;
            case 3:
                pText.setText(getString(R.string.chat_and_make_a_deal));
                break;
        }

        // The same index picks the slide image, so captions and Constants.PERFORMANCE entries pair
        // up by position.
        mLoader.loadAssets(Constants.PERFORMANCE[pos], pImage);

        YoYo.with(Techniques.FadeInDown).playOn(pImage);
        YoYo.with(Techniques.FadeInUp).playOn(pText);

        // Each run schedules the next one: slide 0 at time t, slide 1 at t+4 s, and so on through
        // slide 3, then back to 0.
        mAnimHandler.postDelayed(mAnimRunnable, 4000);
    }

    /**
     * loginWithFacebook
     *
     * @param loginResult
     */
    private void loginWithFacebook(final LoginResult loginResult){
        // proceed with login
        ParseFacebookUtils.logInInBackground(loginResult.getAccessToken(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // A null user means the Parse login did not succeed; with an exception its message
                // is shown, without one it is reported like a cancel, and both paths undo the
                // Facebook and Parse sessions.
                if(user == null){
                    if(e != null){
                        stopProgressBar();
                        showError(
                                getString(R.string.error_occurred),
                                e.getMessage()
                        );

                        callFacebookLogout();
                        deleteUser();
                    } else {
                        stopProgressBar();
                        showWarning(
                                getString(R.string.facebook_cancelled)
                        );

                        callFacebookLogout();
                        deleteUser();
                    }
                } else {
                    // An account created by this login needs its profile data saved first, while a
                    // returning user goes straight to the installation step.
                    if(user.isNew()){
                        saveUserDataFacebook(loginResult);
                    } else {
                        saveUserToInstallation(user);
                    }
                }
            }
        });
    }

    /**
     * saveUserDataFacebook
     *
     * @param loginResult {@link com.facebook.login.LoginResult}
     */
    private void saveUserDataFacebook(final LoginResult loginResult){

        // The request uses the same access token, and the fields parameter below limits the answer
        // to the id, name and gender that proceedLogin reads.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A failed request answers no object; the login ends as on a failed save.
                        if(object == null){
                            showError(getString(R.string.error_occurred), null);

                            callFacebookLogout();
                            deleteUser();
                            stopProgressBar();
                            return;
                        }
                        //proceed login
                        proceedLogin(object);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * proceedLogin
     *
     * @param object {@link org.json.JSONObject}.
     */
    private void proceedLogin(JSONObject object){
        // Each field is copied only when its key is present.
        if(object.has("id")){
            fbId = object.optString("id");
        }
        if(object.has("gender")){
            userGender = object.optString("gender");
        }
        if(object.has("name")){
            userName = object.optString("name");
        }

        // The picture URL is built from fbId, so it depends on the id having been read just above.
        final String image = "http://graph.facebook.com/" + fbId + "/picture?type=large";
        // download the Facebook profile picture
        new AsyncTask<String, String, Bitmap>(){
            @Override
            protected Bitmap doInBackground(String... params) {
                return BitmapUtils.downloadBitmap(params[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                bmp = bitmap;
                finishLogin();
                super.onPostExecute(bitmap);
            }
        }.execute(image);
    }

    /**
     * finishLogin
     */
    private void finishLogin(){
        // Without a bitmap, the account save is skipped and the login is undone with a profile
        // image error.
        if(bmp != null){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The picture is stored as JPEG at quality 90 in a ParseFile named
            // "<fbId>-profile.jpg".
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] data = bos.toByteArray();
            final ParseFile profileFile = new ParseFile(fbId+"-profile.jpg", data);
            // The file upload is started without waiting, and the user save below follows right
            // away.
            profileFile.saveInBackground();

            // This is the user that ParseFacebookUtils just logged in, so the fields below go onto
            // the new account.
            final ParseUser parseuser = ParseUser.getCurrentUser();

            parseuser.setUsername(userName);
            parseuser.setPassword("");

            parseuser.put("user_name", userName);
            parseuser.put("user_fid", fbId);
            parseuser.put("user_gender", userGender);
            parseuser.put("user_pic", profileFile);

            // SplashActivity passes user_lat and user_lng when it starts this activity, and they
            // become the account's geo point.
            parseuser.put("user_location", new ParseGeoPoint(
                    getIntent().getExtras().getDouble("user_lat"),
                    getIntent().getExtras().getDouble("user_lng")
            ));

            // A new account starts with zero items and empty chat and income lists.
            parseuser.put("user_items", 0);
            parseuser.put("user_chats", new ArrayList<String>());
            parseuser.put("user_income", new ArrayList<String>());

            // Only a successful save moves on to the installation link; a failure undoes both
            // logins.
            parseuser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e != null){
                        showError(getString(R.string.error_occurred), e.getMessage());

                        callFacebookLogout();
                        deleteUser();
                        stopProgressBar();
                    } else {
                        saveUserToInstallation(parseuser);
                    }
                }
            });
        } else {
            showError(getString(R.string.profile_image_error), getString(R.string.profile_image_error_));

            callFacebookLogout();
            deleteUser();
            stopProgressBar();
        }
    }

    /**
     * Log Out
     */
    public void callFacebookLogout()
    {
        // Ends the Facebook SDK login, so the next tap starts a fresh Facebook login.
        LoginManager.getInstance().logOut();
    }

    /**
     * saveUserToInstallation
     *
     * @param user {@link com.parse.ParseUser} that was used to log in.
     */
    private void saveUserToInstallation(final ParseUser user){
        // Links this device's installation to the user both by object id and by pointer; the
        // progress dialog closes whether the save works or not, and success is the only way to
        // reach loadMainActivity.
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user_id", user.getObjectId());
        installation.put("User", user);
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                stopProgressBar();
                if(e != null){
                    callFacebookLogout();
                    deleteUser();
                    showError(getString(R.string.error_occurred), e.getMessage());
                } else {
                    loadMainActivity();
                }
            }
        });
    }


    /**
     * loadMainActivity
     */
    private void loadMainActivity(){
        // The dialog cannot be cancelled, so only its confirm button moves on; that button passes
        // the same coordinates to MainActivity and finishes this activity so back does not return
        // to login.
        SweetAlertDialog successDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        successDialog.setConfirmText(getString(R.string.lets_mov));
        successDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                Intent myIntent = new Intent(LoginActivity.this, MainActivity.class);
                myIntent.putExtra("user_lat", getIntent().getExtras().getDouble("user_lat"));
                myIntent.putExtra("user_lng", getIntent().getExtras().getDouble("user_lng"));
                startActivity(myIntent);

                finish();
            }
        });
        successDialog.setTitleText(getString(R.string.well_done));
        successDialog.setCancelable(false);
        successDialog.show();
    }

    /**
     * deleteUser failed login attempt
     */
    private void deleteUser(){
        // Runs only while a Parse user is signed in. A user that this attempt created is deleted
        // first, since the delete needs its session; a returning user's account stays.
        final ParseUser user = ParseUser.getCurrentUser();
        if(user != null){
            if(user.isNew()){
                user.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Logs out after the delete whether or not the delete reported an error.
                        ParseUser.logOut();
                    }
                });
            } else {
                ParseUser.logOut();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to both the Facebook callback manager and Parse's Facebook helper. The
        // progress dialog opens for every result before they call back; each branch of the login
        // chain, cancel and error included, closes it.
        showProgressBar();
        callbackManager.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call makes a new dialog and replaces pDialog; since it cannot be cancelled, only
     * stopProgressBar closes it.
     */
    public void showProgressBar(){
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.purple));
        pDialog.setTitleText(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void stopProgressBar(){
        // pDialog is null until the first activity result opens a dialog.
        if(pDialog != null){
            pDialog.dismiss();
        }
    }

    /**
     * showWarning
     *
     * @param message
     */
    private void showWarning(String message){
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.hey_)).setConfirmText(getString(R.string.sure))
                .setContentText(message).show();
    }

    /**
     * showError
     *
     * @param message
     * @param error
     */
    private void showError(String message, String error){
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText(message)
                .setContentText(error).setConfirmText(getString(R.string.i_ll_wait)).show();
    }

    /**
     * Trace: -1 becomes 0, then 1, 2, 3; at 3 it equals MAX, is reset to -1 and the call returns 0
     * again.
     */
    private int getPosition(){
        if(valuePos == MAX){
            valuePos = START_VALUE;
        }
        valuePos = valuePos + COUNTER;
        return valuePos;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending runnable stops the slideshow while the activity is paused; onResume
        // starts it again.
        if(mAnimHandler != null){
            mAnimHandler.removeCallbacks(mAnimRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mAnimHandler != null){
            mAnimHandler.removeCallbacks(mAnimRunnable);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(mFacebook != null){
            YoYo.with(Techniques.FadeIn).duration(1000).playOn(mFacebook);
        }

        if(mAnimHandler != null){
            // Posted without delay, so the next slide appears at once and showPerformance then
            // reschedules every 4 s.
            mAnimHandler.post(mAnimRunnable);
        }
    }
}
