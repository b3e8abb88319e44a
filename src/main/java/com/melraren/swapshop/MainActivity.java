/*
 * Hosts the app's main screen: a left sliding menu decides which fragment fills the content frame,
 * and a second overlay container shows the tutorial, details, photo and map screens. Startup shows
 * the tutorial when Preference.getUserTutorial() returns false; otherwise it sets up billing,
 * registers a local broadcast receiver for chat messages, saves any launch-time coordinates to the
 * current Parse user and then loads nearby goods into the shop. Menu taps wait until the menu has
 * finished closing, then an asynchronous loader fetches a list, hands it to a reused fragment and
 * swaps that fragment in. Fields of the current Parse user drive the profile header, the
 * unread-message icons and the limit on creating goods, while static flags track window focus and
 * background state.
 */
package com.melraren.swapshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.melraren.swapshop.billing.IabHelper;
import com.melraren.swapshop.billing.IabResult;
import com.melraren.swapshop.billing.Purchase;
import com.melraren.swapshop.callbacks.InboxResponseCallback;
import com.melraren.swapshop.callbacks.ItemsResponseCallback;
import com.melraren.swapshop.callbacks.OnChatResponseCallback;
import com.melraren.swapshop.callbacks.OnInboxCallback;
import com.melraren.swapshop.callbacks.OnMessageCallback;
import com.melraren.swapshop.callbacks.OnNewMessageCallback;
import com.melraren.swapshop.fragments.AboutFragment;
import com.melraren.swapshop.fragments.ChatFragment;
import com.melraren.swapshop.fragments.CreateGoodFragment;
import com.melraren.swapshop.fragments.DetailsFragment;
import com.melraren.swapshop.fragments.InboxFragment;
import com.melraren.swapshop.fragments.MainMenuTutorial;
import com.melraren.swapshop.fragments.MapsFragment;
import com.melraren.swapshop.fragments.MyGoodsFragment;
import com.melraren.swapshop.fragments.PhotoFragment;
import com.melraren.swapshop.fragments.SettingsFragment;
import com.melraren.swapshop.fragments.ShopFragment;
import com.melraren.swapshop.item.AroundGoodsCharge;
import com.melraren.swapshop.item.ClearNewMessage;
import com.melraren.swapshop.item.CurrentChatLoader;
import com.melraren.swapshop.item.InboxLoader;
import com.melraren.swapshop.item.MakeNewMessage;
import com.melraren.swapshop.item.OwnGoodsCharge;
import com.melraren.swapshop.item.SettingsGoodsCharge;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.model.Message;
import com.melraren.swapshop.utils.AnimatorUtil;
import com.melraren.swapshop.utils.ConnectionDetector;
import com.melraren.swapshop.utils.Constants;
import com.melraren.swapshop.utils.FontManager;
import com.melraren.swapshop.utils.ImageLoaderUtil;
import com.melraren.swapshop.utils.Preference;
import com.melraren.swapshop.utils.ShareOnWall;
import com.melraren.swapshop.views.PacificTextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener, View.OnClickListener {

    /**
     * Product id for donations; it is both launched by donate() and matched against the consumed
     * purchase in mPurchaseFinishedListener to pick the thanks dialog.
     */
    private static final String DONATE = "com.melraren.swapshop.donate";
    /**
     * Public so other screens can reach it; toggleMenu, openFrag and loadChat all act on this one
     * instance.
     */
    public SlidingMenu menu;
    /**
     * Bools to know state of app
     */
    public static boolean isAppWentToBg = false;
    /**
     * Static, so shared by every instance; written by onWindowFocusChanged and read by appGoesToBg
     * when the activity stops.
     */
    public static boolean isWindowFocused = false;
    /**
     * Set by the quit dialog just before finish(), so the focus loss that follows is not counted
     * as the app going to the background.
     */
    public static boolean isBackPressed = false;
    /**
     * Reset to false in onStart; no method in this class sets it to true.
     */
    public static boolean isDestroyed = false;

    private ImageView mButtonMenu;
    //Menu title
    private PacificTextView mTitle;
    //Menu textviews
    private PacificTextView mDashBoard;
    private PacificTextView mMyGoods;
    private PacificTextView mChat;
    private PacificTextView mSettings;

    //Menu profile
    private PacificTextView mUserName;
    private CircleImageView mUserImage;

    private CircleImageView mChatImage;
    private View mChatIcon;

    /**
     * Utils
     */
    private ImageLoaderUtil mLoader;

    /**
     * Fragments stack
     */
    private MyGoodsFragment mMineGoods;
    /**
     * These four fragments are created once per onCreate and reused: each loader pushes fresh data
     * into the same instance with setListData before replacing the frame with it.
     */
    private SettingsFragment mSettingsFragment;
    private ShopFragment mShopFragment;
    private InboxFragment mInboxFragment;
    /**
     * Becomes true only when the profile picture finishes loading, so every onResume retries
     * loadProfile until one load succeeds.
     */
    private boolean userDetailsFilled = false;

    /**
     * Chat callbacks
     */
    private OnMessageCallback mMessageCallback;
    /**
     * Both callbacks are registered by fragments through the setup methods below; the receiver
     * checks each for null, and a null callback means the event is silently dropped.
     */
    private OnInboxCallback mInboxCallback;
    /**
     * Kept as a field so onDestroy can unregister the same instance from LocalBroadcastManager.
     */
    private BroadcastReceiver receiver;
    /**
     * The single progress dialog shared by showProgressBar and stopProgressBar, so nested loads
     * reuse one spinner instead of stacking dialogs.
     */
    private SweetAlertDialog pDialog;

    //Subscription skus
    private String SUBSCRIPTION = "com.melraren.swapshop.subscription";
    /**
     * Null until initHelper runs and again after onDestroy, which is why makePurchase, donate and
     * onActivityResult all test it first.
     */
    private IabHelper mHelper;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When the quit dialog has set isBackPressed and the window then loses focus, this clears
        // the flag and forces isWindowFocused back to true. Trace: confirm quit sets isBackPressed
        // true and calls finish, focus drops with hasFocus false, isWindowFocused becomes true,
        // then onStop runs appGoesToBg, which sees focus and leaves isAppWentToBg false.
        isWindowFocused = hasFocus;
        if(isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Fragments are built before any loader can run, since loader callbacks write straight
        // into these fields.
        mMineGoods = new MyGoodsFragment();
        mSettingsFragment = new SettingsFragment();
        mShopFragment = new ShopFragment();
        mInboxFragment = new InboxFragment();

        // The sliding menu is attached over the content view; setMenu inflates the left menu
        // layout, which getMenu then returns for wiring.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.80f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.leftmenu);
        menu.setSlidingEnabled(true);

        // onOpen and onClose below rotate the menu icon, so each open or close turns it once.
        menu.setOnOpenListener(this);
        menu.setOnCloseListener(this);

        View leftMenuView = menu.getMenu();
        // The image loader must exist before onResume calls loadProfile, which uses it for the
        // profile picture.
        mLoader = new ImageLoaderUtil(this);
        // Must run after setMenu because it looks up views inside the inflated menu; it also finds
        // views in the main layout set by setContentView.
        initMenuComponents(leftMenuView);

        mButtonMenu = (ImageView) findViewById(R.id.menu_icon);
        mButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        // Only this branch calls initData; on the tutorial branch billing, the message receiver
        // and the shop load are not started from this onCreate.
        if (Preference.getUserTutorial()) {
            initData();
        }else {
            //If user taking tutorial
            replaceTutorial();
        }
    }


    /**
     * Replace with main tutorial fragment that give
     * some info about application
     */
    private void replaceTutorial() {
        // The tutorial goes into image_content, the overlay container, not frame_content where the
        // menu screens live.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in,
                R.anim.fade_out);
        // A failing replace is swallowed, yet the transaction is still added to the back stack and
        // committed.
        try {
            transaction.replace(R.id.image_content, new MainMenuTutorial());
        } catch (IllegalStateException ignored) {

        }
        transaction.addToBackStack(null);

        // commitAllowingStateLoss lets the swap go through even after onSaveInstanceState,
        // accepting that this change may be lost if the activity is later recreated.
        transaction.commitAllowingStateLoss();

    }

    //Replace with details of passed object id
    public void replaceDetails(String id) {
        // Shows the details of one object by id in the overlay container, using the same fade
        // animations and back-stack handling as the tutorial.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in,
                R.anim.fade_out);
        try {
            transaction.replace(R.id.image_content, DetailsFragment.instance(id));
        } catch (IllegalStateException ignored) {
        }
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Initializer
     */
    public void initData() {
        // Order of steps: billing first, then the receiver so incoming messages are caught, then
        // location saving, which finishes by loading the shop.
        initHelper();
        setUpReceiver();
        updateLocation();
    }

    /**
     * If application was launched with location extras,
     * update current user location
     */
    private void updateLocation() {
        // With no extras the shop loads at once; otherwise the doubles under "user_lat" and
        // "user_lng" are saved as the user's "user_location" before the shop loads.
        // Bundle.getDouble yields 0.0 for a missing key, so one missing coordinate is stored as
        // 0.0.
        if (getIntent().getExtras() == null) {
            loadShop();
        } else {
            // The spinner covers the save round trip; dismissing it is left to the code that runs
            // after loadShop.
            showProgressBar();
            ParseGeoPoint location = new ParseGeoPoint(getIntent().getExtras().getDouble("user_lat"),
                    getIntent().getExtras().getDouble("user_lng"));
            ParseUser user = ParseUser.getCurrentUser();
            user.put("user_location", location);
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The shop loads whether or not the save failed, because the exception is not
                    // inspected.
                    loadShop();
                }
            });
        }
    }

    /**
     * Initializes Google Play billing helper
     */
    private void initHelper() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // A constructor or setup exception shows the same error dialog as a failed setup result;
        // when the constructor throws, mHelper stays null and the purchase methods do nothing.
        try {
            mHelper = new IabHelper(MainActivity.this, base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isFailure()) {
                        showError(R.string.google_play_error);
                    }
                }
            });

        }catch (Exception e) {
            showError(R.string.google_play_error);
        }

    }

    /**
     * Callback for messages received while user is in chat
     */
    public void setupMessageCallback(OnMessageCallback callback) {
        // The receiver hands messages to this callback only while a ChatFragment fills
        // frame_content.
        this.mMessageCallback = callback;
    }

    /**
     * Callback for refreshing inbox on new messages
     */
    public void setupInboxCallback(OnInboxCallback callback) {
        // Called by the receiver after a new message is stored, but only when the inbox was the
        // visible fragment at the moment the broadcast arrived.
        this.mInboxCallback = callback;
    }


    /**
     * Here we get broadcast messages and
     * decide do we pass them to the open chat or store them
     * as new messages
     */
    private void setUpReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Routing depends on whichever fragment fills frame_content when the broadcast is
                // delivered; the message itself is read from the parcelable extra "Messages".
                final Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame_content);
                Message message = intent.getParcelableExtra("Messages");
                // With a chat open, the message goes straight to that chat and is not stored as a
                // new message, so no sound plays and the unread icons are not touched.
                if (frag instanceof ChatFragment) {
                    if (mMessageCallback != null) {
                        mMessageCallback.onReceive(message);
                    }
                } else {
                    //Add new message to data model
                    new MakeNewMessage(new OnNewMessageCallback() {
                        @Override
                        public void onReceiveMessage() {
                            playSound();
                            syncNewMessages();
                            if (frag instanceof InboxFragment) {
                                if (mInboxCallback != null)
                                    mInboxCallback.onRefresh();
                            }
                        }
                    }).execute(message);
                }
            }
        };

        // Only in-process broadcasts with the action "data_receiver" reach this receiver;
        // onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("data_receiver"));
    }

    //Store new message, then notify user
    public void makeNewMessage(Message item) {
        // Same storing path as the receiver's non-chat branch, but it never refreshes the inbox.
        new MakeNewMessage(new OnNewMessageCallback() {
            @Override
            public void onReceiveMessage() {
                playSound();
                syncNewMessages();
            }
        }).execute(item);
    }

    //Play sound for user after receiving new messages
    private void playSound() {
        // Each call creates a new player, and the completion listener releases it, so overlapping
        // sounds each get their own player.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.new_mes);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    /**
     * Derives the unread state from the current user's "user_income" list: null leaves both icons
     * unchanged, empty hides them, non-empty shows them. Example: ["c1"] shows the bar and menu
     * icons, and after clearIncome empties the list the next sync hides them.
     */
    public void syncNewMessages() {
        if (ParseUser.getCurrentUser() != null) {
            if (ParseUser.getCurrentUser().get("user_income") == null) return;
            View incomeMain = findViewById(R.id.ic_income_main);
            // Unchecked cast: the stored field is assumed to be a list of strings.
            ArrayList<String> incomes = (ArrayList<String>)ParseUser.getCurrentUser().get("user_income");
            if (incomes.isEmpty()) {
                //Hide icon from main bar
                AnimatorUtil.hideView(incomeMain);
                //Hide icon from menu
                if (mChatIcon != null)
                    AnimatorUtil.hideView(mChatIcon);
            } else {
                AnimatorUtil.showView(incomeMain);
                if (mChatIcon != null)
                    AnimatorUtil.showView(mChatIcon);
            }
        }
    }

    /**
     * Setting states
     */
    protected void onStart() {
        // Coming to the foreground clears the shared background flag before the superclass start.
        isDestroyed = false;
        applicationWillEnterForeground();
        super.onStart();
    }

    //Mark application as gone to background
    @Override
    protected void onStop() {
        // The app is marked as backgrounded only when the window had already lost focus; see
        // appGoesToBg.
        appGoesToBg();
        super.onStop();
    }

    public void showProgressBar() {
        try {
            // A new dialog is built whenever none exists or the last one was dismissed, so
            // repeated calls while it is showing keep one spinner.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.purple));
                pDialog.setTitleText(getString(R.string.please_wait));
                // Offline, an extra line tells the user that cached data is being processed.
                if (!ConnectionDetector.isNetworkAvailableNoUI(this))
                    pDialog.setContentText(getString(R.string.cache_process));
                // Not cancelable, so only stopProgressBar can close it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        } catch (IllegalStateException | IllegalArgumentException e){
            // Any failure while building or showing the dialog finishes the activity instead of
            // leaving a half-shown spinner.
            finish();
        } catch (Exception e) {
            finish();
        }
    }

    public void stopProgressBar() {
        try {
            // The dismissed dialog stays referenced; showProgressBar sees it is not showing and
            // replaces it.
            if (pDialog != null) pDialog.dismiss();
        }catch (IllegalArgumentException | IllegalStateException e) {
            finish();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Shows error based on resource Id
     */
    public void showError(int message) {
        // Takes a string resource id for the body; the title and confirm button are always the
        // same two strings.
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.dam_));
        sweetAlertDialog.setContentText(getResources().getString(message));
        sweetAlertDialog.setConfirmText(getString(R.string.i_ll_try_again));
        sweetAlertDialog.show();
    }


    //Load user profile data
    private void loadProfile() {
        // Does nothing without a signed-in user, and nothing at all unless "user_pic" is set, so
        // the name is also left unfilled when there is no picture.
        ParseUser user = ParseUser.getCurrentUser();
        if(user == null) return;
        ParseFile file = null;
        if(user.getParseFile("user_pic") != null) {
            file = user.getParseFile("user_pic");
        }
        if(file != null) {
            String userName = "";
            // Falls back to the app name when "user_name" is missing.
            if(user.getString("user_name") != null) {
                userName =  user.getString("user_name");
            } else {
                userName = getString(R.string.app_name);
            }
            if(mUserName != null) {
                mUserName.setText(userName);
            }
            if(mUserImage != null) {
                mLoader.loadImageAlphaCacheListener(file.getUrl(), mUserImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure the user can retry, which calls loadProfile again, or cancel,
                        // which leaves userDetailsFilled false so the next onResume tries again.
                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(getString(R.string.dam_))
                                .setCancelText(getString(R.string.cancel))
                                .setContentText(getString(R.string.error_while_loading_user_info))
                                .setConfirmText(getString(R.string.i_ll_try_again))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        loadProfile();
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                }).show();
                    }



                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Setting the bitmap here and raising the flag is what stops later
                        // onResume calls from reloading the profile.
                        mUserImage.setImageBitmap(loadedImage);
                        userDetailsFilled = true;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }
    }

    //While application in "RESUME" state,
    //show user images again
    @Override
    protected void onResume() {
        super.onResume();
        // Retries the profile until the picture has loaded once, then always re-syncs the unread
        // icons and replays the title animation.
        if(!userDetailsFilled){
            loadProfile();
        }
        syncNewMessages();
        AnimatorUtil.showMainTitle(mTitle);
    }

    //Init menu components
    private void initMenuComponents(View view) {
        // Menu views are looked up inside the passed menu view, while the title, bar chat image
        // and plus icon come from the activity layout.
        mChatIcon = view.findViewById(R.id.ic_income_chat);
        mUserImage = (CircleImageView) view.findViewById(R.id.user_profile_image);
        mUserName = (PacificTextView)view.findViewById(R.id.user_profile_name);
        mUserName.setTypeface(FontManager.getFontType(getAssets()));
        mDashBoard = (PacificTextView)view.findViewById(R.id.dashboard_text);
        mMyGoods = (PacificTextView)view.findViewById(R.id.profile_text);
        mChat = (PacificTextView)view.findViewById(R.id.chat_text);
        mSettings = (PacificTextView)view.findViewById(R.id.settings_text);
        mTitle = (PacificTextView)findViewById(R.id.title_text);

        mChatImage = (CircleImageView)findViewById(R.id.user_chat_image);

        // All four menu entries, and about_us below, route to onClick, which dispatches on the
        // view id.
        mDashBoard.setOnClickListener(this);
        mMyGoods.setOnClickListener(this);
        mChat.setOnClickListener(this);
        mSettings.setOnClickListener(this);

        view.findViewById(R.id.about_us).setOnClickListener(this);
        // The plus icon depends on what fills frame_content: on the create screen it submits a new
        // good, on My goods it opens the create screen, and on any other screen it does nothing.
        findViewById(R.id.plus_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame_content);
                if(frag instanceof CreateGoodFragment) {
                    // Creation is attempted only when a network is available.
                    if (ConnectionDetector.isNetworkAvailable(MainActivity.this)) {
                        YoYo.with(Techniques.Landing)
                                .playOn(view);
                        ParseUser user = ParseUser.getCurrentUser();
                        //Without subscription user may create only a limited number of goods
                        if(ParseUser.getCurrentUser().getInt("user_items") == 3) {
                            if(user.get("user_subscription") == null){
                                makePurchase();
                            }else if(user.getBoolean("user_subscription")){
                                ((CreateGoodFragment) frag).create();
                            }else if(!user.getBoolean("user_subscription")){
                                makePurchase();
                            }
                        }else {
                            ((CreateGoodFragment) frag).create();
                        }
                    }
                }else if(frag instanceof MyGoodsFragment){
                    // Rotates the plus icon and sets the title to the create string, because
                    // setMTitle maps plus_icon to it.
                    AnimatorUtil.rotate(findViewById(R.id.plus_icon));
                    setMTitle(view);
                    replaceFragment(new CreateGoodFragment());
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Tear-down unregisters the receiver, then disposes the billing helper and nulls it,
        // swallowing any exception from dispose.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        try{
            if (mHelper != null) {
                mHelper.dispose();
            }
            mHelper = null;}
        catch (Exception ignored) {

        }
        super.onDestroy();
    }

    /**
     * Listener that's called when a purchase flow finishes
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            showProgressBar();
            if (result.isFailure()) {
                stopProgressBar();
                showError(R.string.error_occurred);
                return;
            } else if (result.isSuccess()) {
                // The consume result is not checked; the product id of the purchase alone decides
                // between saving the subscription and showing thanks.
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if(purchase.getSku().equals(SUBSCRIPTION)){
                            stopProgressBar();
                            makeSubscription();
                        }
                        if(purchase.getSku().equals(DONATE)){
                            stopProgressBar();
                            showThanks();
                        }
                    }
                });
            } else {
                stopProgressBar();
            }
        }
    };

    /**
     * Do a make payment charge for user to buy subscription
     */
    public void makePurchase() {
        if (mHelper != null) {
            try {
                // Both purchase flows use request code 12; the result comes back through
                // onActivityResult, where mHelper.handleActivityResult claims it.
                mHelper.launchPurchaseFlow(MainActivity.this, SUBSCRIPTION, 12, mPurchaseFinishedListener);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Cancelable success dialog shown after a donation is consumed.
     */
    private void showThanks() {
        SweetAlertDialog successDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
        successDialog.setConfirmText(getString(R.string.well_done));
        successDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
            }
        });
        successDialog.setTitleText(getString(R.string.thanks));
        successDialog.setCancelable(true);
        successDialog.show();
    }

    /**
     * Stores the subscription flag on the current user; the success dialog appears once the save
     * callback runs, and the exception is not inspected.
     */
    private void makeSubscription() {
        ParseUser user = ParseUser.getCurrentUser();
        user.put("user_subscription", true);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                showSuccessMessage();
            }
        });
    }

    private void showSuccessMessage() {
        SweetAlertDialog successDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE);
        successDialog.setConfirmText(getString(R.string.done));
        successDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
            }
        });
        successDialog.setTitleText(getString(R.string.success));
        // Not cancelable, so the user has to tap the confirm button to close it.
        successDialog.setCancelable(false);
        successDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        //Pass crop result to the fragment that requested it
        if (requestCode == Crop.REQUEST_CROP) {
            // Crop results go to whichever of the create screen or the chat fills frame_content;
            // with any other fragment they are dropped.
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame_content);
            if (frag instanceof CreateGoodFragment) {
                ((CreateGoodFragment) frag).handleCrop(resultCode, data);
            }
            if(frag instanceof ChatFragment){
                ((ChatFragment) frag).handleCrop(resultCode, data);
            }
        }

        // The billing helper sees every result first; when it claims one the method returns,
        // otherwise the superclass receives it. Nothing is passed on while mHelper is null.
        if (mHelper != null) {
            if (mHelper.handleActivityResult(requestCode,
                    resultCode, data)) {

                return;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    public void toggleMenu() {
        // Opens the menu when closed and closes it when open.
        menu.toggle();
    }

    //Replace fragment with custom animation
    public void replaceFragment(Fragment frag) {
        // Every menu screen goes through here into frame_content, with the same
        // swallow-then-commit pattern as the overlay helpers, so the back stack grows by one entry
        // per call.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in,
                R.anim.fade_out);
        try {
            transaction.replace(R.id.frame_content, frag);
        }catch (IllegalStateException e) {

        }
        transaction.addToBackStack(null);

        transaction.commitAllowingStateLoss();


    }

    //Same as above
    public void replaceImage(Bitmap bitmap) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in,
                R.anim.fade_out);
        try {
            // Shows a full bitmap in the overlay container above the current screen.
            transaction.replace(R.id.image_content, PhotoFragment.instance(bitmap));
        }catch (IllegalStateException e) {

        }
        transaction.addToBackStack(null);

        transaction.commitAllowingStateLoss();


    }

    //Show map for the given good
    public void replaceMap(Bitmap bitmap, Good item) {
        MapsFragment frag = new MapsFragment();
        // Data is set on the fragment before the transaction commits, so it is in place before the
        // map screen is created.
        frag.setData(bitmap, item);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in,
                R.anim.fade_out);
        try {
            transaction.replace(R.id.image_content, frag);
        }catch (IllegalStateException e) {

        }
        transaction.addToBackStack(null);

        transaction.commitAllowingStateLoss();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds nothing beyond the superclass behaviour.
        super.onSaveInstanceState(outState);
    }

    //Show custom dialog if user required
    //to close application
    @Override
    public void onBackPressed() {
        // The back key never runs the default handling here; it always asks whether to quit.
        showQuit();
    }

    private void showQuit() {
        SweetAlertDialog quitDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.NORMAL_TYPE);
        quitDialog.setTitleText(getString(R.string.quit));
        quitDialog.setConfirmText(getString(R.string.yeah));
        quitDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                // Set before finish() so onWindowFocusChanged can tell this exit apart from going
                // to the background.
                isBackPressed = true;
                finish();
            }
        });
        quitDialog.setCancelText(getString(R.string.nope));
        quitDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();

            }
        });
        quitDialog.show();
    }

    //Remove fragment from container
    public void closeFrag(Fragment frag){
        FragmentManager manager =  getSupportFragmentManager();
        // Uses plain commit(), unlike the replace helpers, so calling it after the state is saved
        // throws IllegalStateException.
        manager.beginTransaction().remove(frag).commit();
    }

    //Rotate menu icon when menu opens or closes,
    //on close show title again
    @Override
    public void onOpen() {
        // Each open and each close rotates the menu icon once.
        AnimatorUtil.rotate(findViewById(R.id.menu_icon));
    }

    @Override
    public void onClose() {
        AnimatorUtil.rotate(findViewById(R.id.menu_icon));
        // On close the title is replayed, and the plus icon too, but only when it is visible.
        AnimatorUtil.showMainTitle(mTitle);
        if(findViewById(R.id.plus_icon).getVisibility() == View.VISIBLE)
            AnimatorUtil.showMainTitle(findViewById(R.id.plus_icon));
    }

    //basic logic for menu items
    @Override
    public void onClick(View view) {
        // The fragment change waits for the menu to close, while the title and bar update at once.
        openFrag(view.getId());
        setMTitle(view);
        setupBar(view);
    }

    //Basic logic for opening fragments
    public void openFrag(final int id) {
        // A one-shot listener: it is set, the menu is toggled shut, and once closed it loads the
        // chosen screen unless that screen's type already fills frame_content, then removes
        // itself. About always loads again, since it has no type check.
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {

                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame_content);
                switch (id) {
                    case R.id.dashboard_text:
                        if(!(frag instanceof ShopFragment))
                            loadShop();
                        break;
                    case R.id.profile_text:
                        if(!(frag instanceof MyGoodsFragment))
                            loadMyGoods();
                        break;
                    case R.id.chat_text:
                        if(!(frag instanceof InboxFragment))
                            loadInbox();
                        break;
                    case R.id.settings_text:
                        if(!(frag instanceof SettingsFragment))
                            loadSettings();
                        break;
                    case R.id.about_us:
                        loadAbout();
                        break;
                }


                // Removing the listener keeps a later close, such as one from toggleMenu, from
                // loading the screen again.
                menu.setOnClosedListener(null);
            }
        });
        menu.toggle();

    }

    /**
     * Loader for user goods
     */
    public void loadMyGoods() {
        // The returned list is pushed into the reused fragment, which then replaces frame_content.
        new OwnGoodsCharge(this, new ItemsResponseCallback() {
            @Override
            public void onReceive(List<Good> list) {
                mMineGoods.setListData(list);
                replaceFragment(mMineGoods);
            }
        }).execute(Constants.SKIP_ZERO, true);
    }


    /**
     * Loader for user inbox
     */
    public void loadInbox() {
        new InboxLoader(this, new InboxResponseCallback() {
            @Override
            public void onReceive(List<ChatModel> list) {
                mInboxFragment.setListData(list);
                replaceFragment(mInboxFragment);
            }
        }).execute(Constants.SKIP_ZERO, true);
    }

    //Loads settings fragment with its items
    private void loadSettings() {
        // Unlike the other loaders it runs with no arguments.
        new SettingsGoodsCharge(this, new ItemsResponseCallback() {
            @Override
            public void onReceive(List<Good> list) {
                mSettingsFragment.setListData(list);
                replaceFragment(mSettingsFragment);
            }
        }).execute();
    }

    //Loads about fragment
    private void loadAbout() {
        // A new About fragment is built on each visit, unlike the reused fragments.
        replaceFragment(new AboutFragment());
    }

    //Loads goods around user into shop fragment
    private void loadShop() {
        // Used at startup and from the dashboard entry; it fills the reused shop fragment.
        new AroundGoodsCharge(this, new ItemsResponseCallback() {
            @Override
            public void onReceive(List<Good> list) {
                mShopFragment.setListData(list);
                replaceFragment(mShopFragment);
            }
        }).execute(Constants.SKIP_ZERO, true);
    }

    public void showChatImage(ParseFile photo){
        // Loads the chat partner photo into the bar image and shows it; with a null photo nothing
        // changes.
        if(mChat != null && photo != null){
            mLoader.loadImageAlphaCache(photo.getUrl(), mChatImage);
            AnimatorUtil.showView(mChatImage);
        }
    }

    public void hideChatImage(){
        if(mChatImage != null)
        AnimatorUtil.hideView(mChatImage);
    }

    //Show or hide plus icon and chat image in bar
    private void setupBar(View view) {
        // Only My goods shows the plus icon; every entry hides the chat image and all other
        // entries hide the plus icon.
        switch (view.getId()) {
            case R.id.profile_text:
                hideChatImage();
                AnimatorUtil.showView(findViewById(R.id.plus_icon));
                break;
            default:
                AnimatorUtil.hideView(findViewById(R.id.plus_icon));
                hideChatImage();
                break;
        }
    }

    //Set title based on menu layout
    void setMTitle(View v) {
        // plus_icon maps to the create string; any other view must be a TextView, since its own
        // text becomes the title and the cast would fail otherwise.
        String title = "";
        switch (v.getId()) {
            case R.id.plus_icon:
                title = getString(R.string.create_item);
                break;
            default:
                title = ((TextView) v).getText().toString();
                break;
        }
        mTitle.setText(title);
    }

    //Same as above
    public void setMTitleById(int v) {
        String title = "";
        switch (v) {
            case R.id.plus_icon:
                title = getString(R.string.create_item);
                break;
            default:
                // The id is looked up in the activity's views and must refer to a TextView.
                title = ((TextView) findViewById(v)).getText().toString();
                break;
        }
        mTitle.setText(title);
    }

    //Set title text and animate it
    public void setMTitleString(String v) {
        mTitle.setText(v);
        // Unlike the id-based setters, this one also replays the title animation.
        AnimatorUtil.showMainTitle(mTitle);
    }

    /**
     * Loads ChatModel data model with it last messages
     */
    public void loadChat(final ChatModel item){
        // Clearing the listener drops any menu load still waiting for a close, so it cannot
        // replace the chat that is about to open.
        menu.setOnClosedListener(null);
        new CurrentChatLoader(this, new OnChatResponseCallback() {
            @Override
            public void onParse(List<Message> list) {
                // A new chat fragment is built for each chat, with its messages and model set
                // before it replaces frame_content.
                final ChatFragment fragment = new ChatFragment();
                fragment.setListData(list, item);
                replaceFragment(fragment);
            }
        }).execute(item, Constants.SKIP_ZERO, true);
    }

    /**
     * Clear new messages of a chat to know that user has read them
     */
    public void clearIncome(String chatId) {
        // After the chat's new messages are cleared, the unread icons are re-synced, so they hide
        // once nothing is left.
        new ClearNewMessage(new OnNewMessageCallback() {
            @Override
            public void onReceiveMessage() {
                syncNewMessages();
            }
        }).execute(chatId);
    }

    //Disable menu swipe
    public void disallowSwipe() {
        // Stops swipes from opening the menu; the menu button still toggles it.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    //Enable menu swipe again
    public void allowSwipe() {
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }


    public void shareContent(Good item) {
        ShareDialog dialog = new ShareDialog(MainActivity.this);
        // Shares only when the dialog can show link content; otherwise nothing happens.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            dialog.show(ShareOnWall.publishFeed(item, MainActivity.this));
        }
    }

    //Launches donation purchase flow
    public void donate() {
        if (mHelper != null) {
            try {
                // Same flow as makePurchase with the donation product id; the listener shows
                // thanks once it is consumed.
                mHelper.launchPurchaseFlow(MainActivity.this, DONATE, 12, mPurchaseFinishedListener);
            } catch (Exception ignored) {
            }
        }
    }

    private void applicationWillEnterForeground() {
        // Clears the shared background flag; if it was already false nothing changes.
        if (isAppWentToBg) {
            isAppWentToBg = false;
        }
    }

    public void appGoesToBg() {
        // Counts as backgrounded only when the window was unfocused at stop time; the quit path
        // forces focus true first, so finishing through the dialog does not set the flag.
        if (!isWindowFocused) {
            isAppWentToBg = true;
        }
    }

}
