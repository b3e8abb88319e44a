/*
 * Both tests use the settings screen. The first seeds three goods at fixed offsets north of a
 * random place and signs a user in there. It then moves the distance SeekBar with synthetic taps
 * and checks the label, the distance saved in Preference, the count text that updates later and
 * the drawn circle's size. It also checks that the shop lists only goods within the saved distance
 * and that the bar comes back at that distance. The second test answers the log-out dialog with
 * cancel and then confirm, and follows the started activities from the main screen to the splash
 * and then to login.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.melraren.swapshop.fragments.SettingsFragment;
import com.melraren.swapshop.fragments.ShopFragment;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.Preference;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The distance bar, the count of goods within it, the circle, the shop after; log out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestCase {

    @Test
    public void distanceSavesCountsAndTheShopFollows() throws Exception {
        double[] p = randomPlace();
        String near = uniqueName("Lamp"), mid = uniqueName("Chair"), far = uniqueName("Sofa");
        // north of the user: about 10, 80 and 300 km away
        offer(near, p[0] + 0.09, p[1]);
        // One degree of latitude is about 111 km, so 0.09°, 0.72° and 2.7° give the three
        // distances.
        offer(mid, p[0] + 0.72, p[1]);
        offer(far, p[0] + 2.7, p[1]);
        final MainActivity main = signIn(uniqueName("Ann"), p[0], p[1], true);
        waitForScreen(main, ShopFragment.class);
        assertTrue(shopNames(main).contains(far));
        View settings = openSettings(main);
        SeekBar bar = (SeekBar) settings.findViewById(R.id.seekBar);
        TextView result = (TextView) settings.findViewById(R.id.result_text);
        TextView count = (TextView) settings.findViewById(R.id.count_text);
        // The bar opens at 500, the end of the track that slide measures against, and that end
        // reads "Everywhere".
        assertEquals(500, bar.getProgress());
        assertEquals("Everywhere", result.getText().toString());
        waitForText(count, "Goods from all over the world");
        // The circle's filled-pixel count at "Everywhere" is the baseline that later sizes are
        // compared to.
        int wide = pixelsFilled(settings);

        // A tap lands on a pixel, so the progress may differ slightly from 4; the next checks read
        // getProgress rather than 4. The nearest good is about 10 km away, so none is counted.
        slide(bar, 4);
        assertEquals(bar.getProgress() + " km", result.getText().toString());
        assertEquals(bar.getProgress(), Preference.getUserDistance());
        waitForText(count, "No items within this distance");
        assertTrue("the circle shrinks with the bar", pixelsFilled(settings) < wide);

        // At 40 km only the good about 10 km away is inside; at 150 km the 10 and 80 km goods are
        // inside and the 300 km one is not.
        slide(bar, 40);
        waitForText(count, "1 item within this distance");
        // A tap at 520 lands past the track's end, so the bar sits at its far end, which reads
        // "Everywhere" and saves 10000.
        slide(bar, 520);
        assertEquals("Everywhere", result.getText().toString());
        assertEquals(10000, Preference.getUserDistance());
        waitForText(count, "Goods from all over the world");
        // Back at "Everywhere" the circle must fill exactly as many pixels as the baseline did.
        assertEquals(wide, pixelsFilled(settings));
        slide(bar, 150);
        waitForText(count, "2 items within this distance");

        // The shop opened after settings must filter by the 150 km just saved: the two nearer
        // goods appear and the far one does not.
        openMenu(main, R.id.dashboard_text, ShopFragment.class);
        List<String> rows = shopNames(main);
        assertTrue(rows.toString(), rows.contains(near) && rows.contains(mid));
        assertFalse(rows.toString(), rows.contains(far));

        // the bar shows the saved distance when the screen opens again
        settings = openSettings(main);
        // A delta of 2 allows for the rounding of the earlier tap to a pixel.
        assertEquals(150, ((SeekBar) settings.findViewById(R.id.seekBar)).getProgress(), 2);
        waitForText((TextView) settings.findViewById(R.id.count_text), "2 items within this distance");
    }

    @Test
    public void logOutAsksThenSignsOutAndTheLoginFollows() {
        final MainActivity main = signIn(uniqueName("Bob"), true);
        waitForScreen(main, ShopFragment.class);
        View settings = openSettings(main);
        settings.findViewById(R.id.ic_logout).performClick();
        cancel(waitForDialog("Log out"));
        assertNotNull(currentUser());
        // Cancelling keeps the user signed in and starts no other activity.
        assertNull(shadowOf(app).peekNextStartedActivity());

        settings.findViewById(R.id.ic_logout).performClick();
        confirm(waitForDialog("Log out"));
        assertNull(currentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        // Confirming also clears the Facebook access token and resets the tutorial preference, not
        // only the Parse user.
        assertFalse(Preference.getUserTutorial());
        assertTrue(main.isFinishing());
        // The first activity started after the main screen must be the splash; once the splash
        // starts its own next activity, that one must be the login.
        Activity splash = follow();
        assertTrue(splash instanceof SplashActivity);
        waitFor("the splash to move on", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(follow() instanceof LoginActivity);
    }

    private View openSettings(final MainActivity main) {
        final View settings = openMenu(main, R.id.settings_text, SettingsFragment.class).getView();
        // slide and pixelsFilled compute from view sizes, which are 0 until layout runs, so this
        // waits for a real width.
        waitFor("the settings' layout", () -> settings.getWidth() > 0);
        assertTitle(main, "Settings");
        return settings;
    }

    /** The names of the goods that the shop lists, whether or not their rows are on screen. */
    private static List<String> shopNames(MainActivity main) {
        ListAdapter goods = ((ListView) main.findViewById(R.id.shop_list_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < goods.getCount(); i++) {
            names.add(((Good) goods.getItem(i)).getName());
        }
        return names;
    }

    /** A tap on the bar where the given distance lies, as a finger lets go. */
    private static void slide(SeekBar bar, int km) {
        // Maps km onto the track between the paddings with 500 as the track's end; for example,
        // width 1000 with 50 px padding on each side gives x = 50 + 900 × 150 / 500 = 320 for 150
        // km.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * km / 500f;
        tap(bar, x, 5, 0);
        // The idle gives the bar's listener time to update the label, the preference and the
        // circle.
        idle(200);
    }

    private static void waitForText(final TextView view, final String text) {
        // The count text changes only after the count has been computed, so it is polled rather
        // than read once.
        waitFor(text, () -> text.equals(view.getText().toString()));
    }

    /** How many pixels of the circle drawing are not blank. */
    private static int pixelsFilled(View settings) {
        ImageView image = (ImageView) settings.findViewById(R.id.circle_image);
        // The image is drawn into a fresh ARGB_8888 bitmap whose pixels all start at 0, so any
        // pixel other than 0 was painted by the drawing.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        int filled = 0;
        // Every second pixel on both axes is sampled, a quarter of them; the counts are only
        // compared with one another, so the sample is enough.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != 0) filled++;
            }
        }
        return filled;
    }

    /** A good that someone else offers at the given place. */
    private static void offer(String name, double lat, double lng) throws Exception {
        // One 8×8 picture serves as both the good's photo and the seller's picture; the seller is
        // the fixed "seller" account, never the signed-in user.
        ParseFile photo = savePicture("good.jpg", 8, 8);
        seedGood(name, "5 USD", "Used", new ParseGeoPoint(lat, lng), photo, photo, "Seller", "seller");
    }
}
