package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.utils.Preference;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseReset;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // An animation still running at the end leaves nineoldandroids sure that its frame
        // message is queued; the looper drops it, and every later animation would stand still.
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

    /** Launches the splash with the given fix and waits for the activity that it starts. */
    protected Activity startApp(double lat, double lng) {
        giveFix(lat, lng);
        Robolectric.buildActivity(SplashActivity.class).setup().get();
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

    /** Signs a new Facebook account in from the app's start and returns the main screen. */
    protected MainActivity signIn(String name, double lat, double lng, boolean tutorialSeen) {
        System.setProperty("fb.id", String.valueOf(1000000 + RANDOM.nextInt(900000000)));
        System.setProperty("fb.name", name);
        System.setProperty("fb.gender", "female");
        Preference.saveUserTutorial(tutorialSeen);
        LoginActivity login = (LoginActivity) startApp(lat, lng);
        login.findViewById(R.id.ic_facebook).performClick();
        SweetAlertDialog done = waitForDialog(login.getString(R.string.well_done));
        confirm(done);
        waitFor("the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return (MainActivity) follow();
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
}
