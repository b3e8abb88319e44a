/*
 * The tests drive the Facebook sign-in from the app's start with an account taken from fb.* system
 * properties. They check the Parse user profile that gets saved and the installation that is
 * linked to it. A second sign-in with the same Facebook id must reuse the first user and keep its
 * name, and a later start must go straight to the main screen. If the profile picture cannot be
 * downloaded, the sign-in ends with the user signed out and a retry then succeeds. Cancelling the
 * Facebook step warns and stays on the login screen with nobody signed in.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

import org.junit.Test;

public class SignInTest extends AppTestCase {

    @Test
    public void newUserGetsProfileAndInstallation() throws Exception {
        String name = uniqueName("Ann");
        double[] place = randomPlace();
        // With the tutorial first, the main screen saves no location of its own.
        MainActivity main = signIn(name, place[0], place[1], false);
        // The main screen's intent carries the sign-in fix as user_lat and user_lng.
        assertEquals(place[0], main.getIntent().getDoubleExtra("user_lat", 0), 1e-9);
        assertEquals(place[1], main.getIntent().getDoubleExtra("user_lng", 0), 1e-9);

        ParseUser user = serverUser();
        assertEquals(name, user.getString("user_name"));
        assertEquals(System.getProperty("fb.id"), user.getString("user_fid"));
        assertEquals("female", user.getString("user_gender"));
        // The profile picture must have been downloaded and saved with some content.
        assertTrue(user.getParseFile("user_pic").getData().length > 0);
        ParseGeoPoint location = user.getParseGeoPoint("user_location");
        assertEquals(place[0], location.getLatitude(), 1e-6);
        assertEquals(place[1], location.getLongitude(), 1e-6);
        // A new profile starts with no items, no chats and no income.
        assertEquals(0, user.getNumber("user_items").intValue());
        assertTrue(user.getList("user_chats").isEmpty());
        assertTrue(user.getList("user_income").isEmpty());

        // The installation is fetched from the server so that both the user_id string and the User
        // pointer are read as saved.
        ParseObject installation = ParseObject.createWithoutData(ParseInstallation.class,
                ParseInstallation.getCurrentInstallation().getObjectId()).fetch();
        assertEquals(user.getObjectId(), installation.getString("user_id"));
        assertEquals(user.getObjectId(), installation.getParseUser("User").getObjectId());
    }

    /** Signs the account of the fb.* settings in from the app's start, up to the main screen's intent. */
    private void logInFromStart(double[] place) {
        // The login activity that tapFacebook returns is used to read the success dialog's title.
        confirm(waitForDialog(tapFacebook(place[0], place[1]).getString(R.string.well_done)));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningUserKeepsProfileAndNextStartSkipsLogin() throws Exception {
        double[] place = randomPlace();
        String name = uniqueName("Bea");
        String fbId = facebookAccount(name, "male");
        logInFromStart(place);
        String id = currentUser().getObjectId();

        ParseUser.logOut();
        // A different Facebook name for the second sign-in shows whether an existing profile gets
        // overwritten.
        System.setProperty("fb.name", uniqueName("Other"));
        logInFromStart(place);
        assertEquals(id, currentUser().getObjectId());
        List<ParseUser> users = ParseUser.getQuery().whereEqualTo("user_fid", fbId).find();
        // Only one user may have this Facebook id, and it keeps the first name.
        assertEquals(1, users.size());
        assertEquals(name, users.get(0).getString("user_name"));

        // Next start with the user signed in: straight to the main screen.
        assertTrue(startApp(place[0], place[1]) instanceof MainActivity);
    }

    @Test
    public void aFailedFirstSignInLeavesNoAccountAndTheRetrySavesTheProfile() throws Exception {
        double[] place = randomPlace();
        String name = uniqueName("Cy");
        facebookAccount(name, "male");
        // The profile picture can't be downloaded: the Graph proxy is down.
        String port = System.getProperty("http.proxyPort");
        // Port 1 makes requests through the proxy fail; the finally block restores the old port
        // even if a wait fails, so later tests still reach the proxy.
        System.setProperty("http.proxyPort", "1");
        try {
            Activity login = tapFacebook(place[0], place[1]);
            confirm(waitForDialog(login.getString(R.string.profile_image_error)));
            // After the picture error the sign-in is undone, so no user stays signed in.
            waitFor("the sign-out", () -> currentUser() == null);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // With the proxy back, the retry saves the profile with the original name.
        logInFromStart(place);
        assertEquals(name, serverUser().getString("user_name"));
    }

    @Test
    public void cancelWarnsAndStaysOnLogin() {
        double[] place = randomPlace();
        Activity login = tapFacebook(place[0], place[1]);
        SweetAlertDialog warning = waitForDialog(login.getString(R.string.hey_));
        assertEquals(login.getString(R.string.facebook_cancelled), warning.getContentText());
        confirm(warning);
        // After the warning the login stays open, no other activity is started and no user is
        // signed in.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(currentUser());
    }
}
