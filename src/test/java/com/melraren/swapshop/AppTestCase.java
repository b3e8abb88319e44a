package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.fragments.CreateGoodFragment;
import com.melraren.swapshop.utils.Preference;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Runs the app the way a device does: the manifest's application, a signed package, a location
 * fix, and each activity that the app starts; the Parse calls reach the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final Random RANDOM = new Random();
    protected Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void resetStatics() throws Exception {
        ParseReset.reset();
        ImageLoader.getInstance().destroy();
        // Animations left running would keep the next test's animations from getting frames.
        ValueAnimator.clearAllAnimations();
        Field prefs = Preference.class.getDeclaredField("sharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        MainActivity.isAppWentToBg = false;
        MainActivity.isWindowFocused = false;
        MainActivity.isBackPressed = false;
        System.clearProperty("fb.id");
        System.clearProperty("fb.name");
        System.clearProperty("fb.gender");
    }

    /** A fix somewhere random, far from the fixes of other tests. */
    protected static double[] randomPlace() {
        return new double[]{RANDOM.nextInt(120) - 60 + RANDOM.nextDouble() / 2,
                RANDOM.nextInt(340) - 170 + RANDOM.nextDouble() / 2};
    }

    protected void giveFix(double lat, double lng) {
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(
                Application.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            locations.setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            locations.setLastKnownLocation(provider, location);
        }
    }

    /** Idles the main looper, moving its clock on, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Launches the manifest's launcher, the splash, with the given fix. */
    protected Activity startSplash(double lat, double lng) {
        giveFix(lat, lng);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Launches the splash with the given fix and waits for the activity that it starts. */
    protected Activity startApp(double lat, double lng) {
        startSplash(lat, lng);
        waitFor("the splash to move on", () -> shadowOf(app).peekNextStartedActivity() != null);
        return follow();
    }

    /** Creates the activity that the given one started. */
    protected Activity follow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return launch(next);
    }

    protected static Activity launch(Intent next) {
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Has the Facebook stand-in sign in a new account with this name and gender; returns its id. */
    protected static String facebookAccount(String name, String gender) {
        String id = String.valueOf(1000000 + RANDOM.nextInt(900000000));
        System.setProperty("fb.id", id);
        System.setProperty("fb.name", name);
        System.setProperty("fb.gender", gender);
        return id;
    }

    /** Starts the app with the given fix and taps Facebook on the login screen. */
    protected LoginActivity tapFacebook(double lat, double lng) {
        LoginActivity login = (LoginActivity) startApp(lat, lng);
        login.findViewById(R.id.ic_facebook).performClick();
        return login;
    }

    /** Signs a new Facebook account in from the app's start and returns the main screen. */
    protected MainActivity signIn(String name, double lat, double lng, boolean tutorialSeen) {
        facebookAccount(name, "female");
        Preference.saveUserTutorial(tutorialSeen);
        LoginActivity login = tapFacebook(lat, lng);
        SweetAlertDialog done = waitForDialog(login.getString(R.string.well_done));
        confirm(done);
        waitFor("the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return (MainActivity) follow();
    }

    /** Signs a new Facebook account in somewhere random. */
    protected MainActivity signIn(String name, boolean tutorialSeen) {
        double[] place = randomPlace();
        return signIn(name, place[0], place[1], tutorialSeen);
    }

    protected static String uniqueName(String first) {
        return first + " " + Long.toString(System.nanoTime(), 36);
    }

    /** Waits for a shown SweetAlertDialog with the given title. */
    protected static SweetAlertDialog waitForDialog(final String title) {
        final SweetAlertDialog[] found = new SweetAlertDialog[1];
        waitFor("a dialog titled " + title, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof SweetAlertDialog && dialog.isShowing()
                        && title.equals(((SweetAlertDialog) dialog).getTitleText())) {
                    found[0] = (SweetAlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static void confirm(SweetAlertDialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle(1000);
    }

    protected static void cancel(SweetAlertDialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        idle(1000);
    }

    protected static ParseUser currentUser() {
        return ParseUser.getCurrentUser();
    }

    /** The current user as the server holds it. */
    protected static ParseUser serverUser() throws ParseException {
        return ParseUser.getQuery().get(currentUser().getObjectId());
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static void assertTitle(MainActivity main, String title) {
        assertEquals(title, ((TextView) main.findViewById(R.id.title_text)).getText().toString());
    }

    /** The screen shown in the main screen's content frame. */
    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    /** Waits until the content frame shows that screen with its view. */
    protected static <T extends Fragment> T waitForScreen(final MainActivity main, final Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(main)) && shown(main).getView() != null);
        return screen.cast(shown(main));
    }

    /** Opens the side menu once the first screen shows, taps the entry and waits for its screen. */
    protected static <T extends Fragment> T openMenu(final MainActivity main, int entry, Class<T> screen) {
        waitFor("the first screen", () -> shown(main) != null);
        main.findViewById(R.id.menu_icon).performClick();
        main.findViewById(entry).performClick();
        return waitForScreen(main, screen);
    }

    /** Taps the plus icon on my goods and waits for the create screen's animations to end. */
    protected static CreateGoodFragment openCreate(MainActivity main) {
        main.findViewById(R.id.plus_icon).performClick();
        CreateGoodFragment create = waitForScreen(main, CreateGoodFragment.class);
        idle(1000);
        return create;
    }

    protected static void fill(Fragment create, String name, String price, String description) {
        ((EditText) create.getView().findViewById(R.id.item_name)).setText(name);
        ((EditText) create.getView().findViewById(R.id.item_price)).setText(price);
        ((EditText) create.getView().findViewById(R.id.item_description)).setText(description);
    }

    /** A finger's tap at (x, y), starting after the delay. */
    protected static void tap(View view, float x, float y, long delay) {
        long t = SystemClock.uptimeMillis() + delay;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A good's time as its row shows it. */
    protected static String shownTime(ParseObject good) {
        return new SimpleDateFormat("dd MMMM yyyy, h:mm a", Locale.ENGLISH).format(good.getCreatedAt());
    }

    /** A blank picture of that size, in that format ("jpg", "png"). */
    protected static byte[] picture(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** A picture uploaded as an app uploads one; the name's ending gives the format. */
    protected static ParseFile savePicture(String name, int width, int height) throws Exception {
        ParseFile file = new ParseFile(name, picture(name.substring(name.lastIndexOf('.') + 1), width, height));
        file.save();
        return file;
    }

    /** Writes a JPEG picture to the file that the Uri names. */
    protected static Uri writePicture(Uri file, int width, int height) throws Exception {
        Files.write(new File(file.getPath()).toPath(), picture("jpg", width, height));
        return file;
    }

    /**
     * Saves a good as another person's app did, with the fields that GoodsCreator writes; a null
     * field is left out.
     */
    protected static ParseObject seedGood(String name, String price, String description, ParseGeoPoint location,
            ParseFile photo, ParseFile userPhoto, String userName, String userId) throws ParseException {
        String[] keys = {"name", "price", "description", "location", "photo", "userPhoto", "userName", "userId"};
        Object[] values = {name, price, description, location, photo, userPhoto, userName, userId};
        ParseObject good = new ParseObject("Goods");
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) good.put(keys[i], values[i]);
        }
        good.save();
        return good;
    }

    /**
     * Answers the camera or the gallery that the app started, as the device's app does: the camera
     * writes its picture where the app asked, the gallery hands back a picked one. Returns what the
     * app asked for.
     */
    protected Intent answerPhoto(Activity activity, boolean camera) throws Exception {
        ShadowActivity device = shadowOf(activity);
        Intent asked = device.getNextStartedActivityForResult().intent;
        Intent answer = new Intent();
        if (camera) {
            writePicture(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300, 200);
        } else {
            answer.setData(writePicture(Uri.fromFile(new File(app.getCacheDir(), "gallery.jpg")), 300, 200));
        }
        device.receiveResult(asked, Activity.RESULT_OK, answer);
        idle(500);
        return asked;
    }

    /** Answers the crop that the app started as the crop activity does: a square picture at its output. */
    protected static void answerCrop(Activity activity) throws Exception {
        ShadowActivity device = shadowOf(activity);
        ShadowActivity.IntentForResult crop = device.getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        Uri cropped = writePicture(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300, 300);
        device.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        idle(500);
    }

    /**
     * The device's media scanner: the system has it scan the file named to the camera
     * (targetSdk below 30) and passes on the Uri it answers; this one answers the file itself.
     * Tests that use the camera register it under MediaStore.AUTHORITY.
     */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
