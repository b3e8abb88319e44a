/*
 * Drives the app's start in Robolectric through helpers from AppTestCase. startApp and startSplash
 * begin from a location fix, giveFix sets the next one, and waitFor, waitForDialog and confirm
 * step through what follows. The tests then check the screens that follow and the dialogs on the
 * way: the login screen with its carousel, the retry dialogs for a zero fix and no network, the
 * location settings, and the privacy policy. Started activities are checked through the shadow
 * application's queue of started intents, not by running them.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;

public class StartTest extends AppTestCase {

    /**
     * Reads the slide text shown now, so the loop below can see when the carousel changes.
     */
    private String carouselText(Activity login) {
        return ((TextView) login.findViewById(R.id.login_performance_text)).getText().toString();
    }

    @Test
    public void startOpensTheLoginScreenWithTheFixAndCyclesTheCarousel() {
        Activity login = startApp(52.52, 13.40);

        assertTrue(login instanceof LoginActivity);
        assertEquals(52.52, login.getIntent().getDoubleExtra("user_lat", 0), 1e-9);
        assertEquals(13.40, login.getIntent().getDoubleExtra("user_lng", 0), 1e-9);
        String[] slides = {login.getString(R.string.make_your_shopping_easier),
                login.getString(R.string.find_the_items_around_u),
                login.getString(R.string.contact_the_sellers_or_receive),
                login.getString(R.string.chat_and_make_a_deal)};
        // The slides follow one another in order and start over after the last.
        List<String> shown = new ArrayList<>();
        // Each step idles 100 ms, so 200 steps allow 20 s. The loop stops once six distinct texts
        // are seen. Six covers all four slides plus two more, which shows that the cycle starts
        // over after the last slide.
        for (int step = 0; step < 200 && shown.size() < 6; step++) {
            String text = carouselText(login);
            // A text is recorded only when it differs from the last one recorded. A slide that
            // stays up for several steps counts once, while a slide seen again after the others
            // counts again.
            if (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1))) shown.add(text);
            idle(100);
        }
        assertEquals(Arrays.asList(slides[0], slides[1], slides[2], slides[3], slides[0], slides[1]), shown);
    }

    @Test
    public void aZeroFixAsksToTryAgainAndTheRetryChecksAgain() {
        // A 0.0, 0.0 fix counts as no fix and brings up the "sorry" dialog.
        Activity splash = startSplash(0.0, 0.0);
        SweetAlertDialog dialog = waitForDialog(splash.getString(R.string.sorry));
        assertEquals(splash.getString(R.string.we_cant_receive), dialog.getContentText());
        // Even after 3 s nothing has started; the app waits on the dialog.
        idle(3000);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        giveFix(48.85, 2.35);
        // Without a network the check stops at its error, whose "try again" checks again.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        // Kept so the network can be restored before the second retry.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // With no active network info the retry takes the offline branch.
        network.setActiveNetworkInfo(null);
        confirm(dialog);
        SweetAlertDialog offline = waitForDialog(splash.getString(R.string.dam_));
        idle(3000);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // Restored before confirming, so that this retry gets past the network check.
        network.setActiveNetworkInfo(connected);
        confirm(offline);
        waitFor("the login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(48.85, next.getDoubleExtra("user_lat", 0), 1e-9);
    }

    @Test
    public void withLocationOffTheUserIsSentToTheLocationSettings() {
        // A fix is given but location is off, so the fix alone does not move on.
        giveFix(52.52, 13.40);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the settings", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void privacyPolicyShowsTheAssetAndCloses() {
        Activity login = startApp(52.52, 13.40);
        login.findViewById(R.id.login_privacy).performClick();
        Activity privacy = follow();

        String shown = ((TextView) privacy.findViewById(R.id.privacy_text)).getText().toString();
        // The shown text is the failure message, so a mismatch prints what appeared.
        assertTrue(shown, shown.startsWith("Swap Shop privacy policy"));
        // The asset's HTML is rendered, so no raw paragraph tags remain.
        assertFalse(shown.contains("<p>"));
        privacy.findViewById(R.id.privacy_close).performClick();
        assertTrue(privacy.isFinishing());
    }
}
