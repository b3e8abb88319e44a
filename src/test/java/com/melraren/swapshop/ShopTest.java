/*
 * The tests seed goods for a fresh seller id at chosen distances north of a random place, sign a
 * user in there, and check what the shop shows. The first test covers the empty view, filtering to
 * 5 km without the user's own goods, pull-to-refresh, and a later start elsewhere that saves the
 * new location. The second follows one row into its details, its zoomable good and seller photos,
 * the map's marker and info window, and recreation while the map is showing. The third checks
 * paging of 20 rows and then 25, also after a refresh and after returning through the menu.
 * @Before switches on real view animations and draw traversals, and @After switches them off.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.melraren.swapshop.fragments.AboutFragment;
import com.melraren.swapshop.fragments.ShopFragment;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.ActivityLifecycleCallback;
import com.melraren.swapshop.utils.Preference;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/**
 * The shop around the user and a row's details, photo and map. Goods of another
 * seller are seeded through the Parse SDK as GoodsCreator writes them; the distance is 5 km.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest extends AppTestCase {

    private ParseFile photo;
    private ParseFile sellerPic;

    // View animations (the pull-to-refresh spinner, fragment fades) end only when views are drawn,
    // which needs real graphics.
    @Before
    public void setUpShop() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        // The distance is saved before any sign-in so each shop query uses 5 km.
        Preference.saveUserDistance(5);
        photo = savePicture("photo.png", 300, 300);
        sellerPic = savePicture("seller.png", 100, 100);
    }

    @After
    public void tearDownShop() {
        // These ShadowView settings are static, so they are reset here to keep real animations out
        // of other tests.
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void shopListsOthersGoodsWithinDistanceAndRefreshesAndFollowsTheStartsFix() throws Exception {
        double[] place = randomPlace();
        MainActivity main = signIn(uniqueName("Ann"), place[0], place[1], true);
        waitFor("the empty view", () -> main.findViewById(R.id.shop_empty) != null
                && main.findViewById(R.id.shop_empty).isShown());
        assertEquals(Arrays.asList(main.getString(R.string.no_items_around_u)),
                texts(main.findViewById(R.id.frame_content)));

        // A fresh seller id keeps the seeded goods apart from the signed-in user's own goods and
        // from those of earlier runs.
        String seller = sellerId();
        ParseObject near = good("Near", seller, place, 0.35);
        ParseObject mid = good("Mid", seller, place, 2.6);
        // "Far" lies beyond 5 km and "Own" belongs to the signed-in user, so neither may be
        // listed.
        good("Far", seller, place, 8);
        good("Own", currentUser().getObjectId(), place, 0.1);
        // The goods were saved after the shop had loaded empty, so they only appear after a
        // pull-to-refresh.
        pull(main);
        ListView list = shopList(main);
        assertFalse(main.findViewById(R.id.shop_empty).isShown());
        // The distance text shows 0.35 km as "350 m" and 2.6 km as "3 km"; rows are compared as a
        // set, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(row(near, "350 m from here"), row(mid, "3 km from here"))),
                rows(list));

        // The next start, elsewhere, saves that fix and lists the goods around it.
        double[] elsewhere = randomPlace();
        ParseObject there = good("There", seller, elsewhere, 1.6);
        // A new start from another fix must list only the good near that fix; 1.6 km is shown as
        // "2 km".
        ListView next = shopList((MainActivity) startApp(elsewhere[0], elsewhere[1]));
        waitFor("a row", () -> next.getAdapter() != null && next.getAdapter().getCount() == 1);
        assertEquals(new HashSet<>(Arrays.asList(row(there, "2 km from here"))), rows(next));
        ParseGeoPoint saved = serverUser().getParseGeoPoint("user_location");
        // The saved server location must equal the new fix, not the sign-in place.
        assertEquals(elsewhere[0], saved.getLatitude(), 1e-9);
        assertEquals(elsewhere[1], saved.getLongitude(), 1e-9);
    }

    @Test
    public void rowOpensDetailsZoomablePhotosAndMap() throws Exception {
        double[] place = randomPlace();
        good("Lamp", sellerId(), place, 0.35);
        MainActivity main = signIn(uniqueName("Cid"), place[0], place[1], true);
        ListView list = shopList(main);
        waitFor("a row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        waitFor("the row's pictures", () -> bitmap(row, R.id.shop_photo) != null
                && bitmap(row, R.id.shop_user) != null);
        Bitmap goodPhoto = bitmap(row, R.id.shop_photo);
        Bitmap seller = bitmap(row, R.id.shop_user);
        // The 300 px photo is shown in the row at 75 px wide and the 100 px seller picture at 50
        // px.
        assertEquals(75, goodPhoto.getWidth());
        assertEquals(50, seller.getWidth());

        row.findViewById(R.id.shop_description).performClick();
        waitFor("the details", () -> main.findViewById(R.id.details_text) != null);
        assertEquals("Lamp description", ((TextView) main.findViewById(R.id.details_text)).getText().toString());
        close(main, R.id.details_view_close);

        row.findViewById(R.id.shop_photo).performClick();
        ImageViewTouch image = waitForView(main, R.id.photo_image);
        // The zoom view must show the very bitmap the row shows, checked pixel for pixel with
        // sameAs.
        assertTrue(((FastBitmapDrawable) image.getDrawable()).getBitmap().sameAs(goodPhoto));
        assertEquals(1f, image.getScale(), 0.01f);
        // a finger's double tap lands as two taps 100 ms apart
        tap(image, 100, 100, 0);
        tap(image, 100, 100, 100);
        waitFor("the photo to zoom in", () -> image.getScale() > 1.5f);
        close(main, R.id.photo_view_close);

        row.findViewById(R.id.shop_user).performClick();
        ImageViewTouch sellerImage = waitForView(main, R.id.photo_image);
        assertTrue(((FastBitmapDrawable) sellerImage.getDrawable()).getBitmap().sameAs(seller));
        close(main, R.id.photo_view_close);

        // The map view's single child carries a Marker as its tag; clicking it opens an info
        // window whose texts and photo come from the good.
        row.findViewById(R.id.shop_location).performClick();
        ViewGroup map = waitForView(main, R.id.map);
        waitFor("the marker", () -> map.getChildCount() == 1);
        assertTrue(map.getChildAt(0).getTag() instanceof Marker);
        map.getChildAt(0).performClick();
        waitFor("the info window", () -> main.findViewById(R.id.item_info_name) != null);
        assertEquals(Arrays.asList("Name: Lamp", "Price: 12 USD", "Description: Lamp description"),
                texts((View) main.findViewById(R.id.item_info_name).getParent()));
        assertTrue(bitmap(main.getWindow().getDecorView(), R.id.item_info_photo).sameAs(goodPhoto));
        close(main, R.id.maps_view_close);

        // Recreated by the system while the map shows, the screen comes back without it: the
        // map has no item then.
        row.findViewById(R.id.shop_location).performClick();
        waitForView(main, R.id.map);
        // An array lets the anonymous callback hand the newly created activity back to the test.
        final Activity[] recreated = new Activity[1];
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallback() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                recreated[0] = activity;
            }
        });
        main.recreate();
        // The idle gives the recreation time to finish before the new activity is inspected.
        idle(2000);
        assertTrue(recreated[0] instanceof MainActivity);
        // The recreated activity must not restore the map overlay, so its close button is absent.
        assertNull(recreated[0].findViewById(R.id.maps_view_close));
    }

    @Test
    public void endOfListLoadsTheNextPageAlsoAfterRefresh() throws Exception {
        double[] place = randomPlace();
        String seller = sellerId();
        // The 25 goods lie 0.1 to 2.5 km away, all inside 5 km, so any difference from 25 comes
        // from paging.
        for (int i = 0; i < 25; i++) {
            good("Good " + i, seller, place, 0.1 + i * 0.1);
        }
        MainActivity main = signIn(uniqueName("Dan"), place[0], place[1], true);
        ListView list = shopList(main);
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);

        // Selecting the last of the 20 rows reaches the list's end and loads the rest; a set of 25
        // names shows that no good was loaded twice.
        list.setSelection(19);
        waitFor("the next page", () -> list.getAdapter().getCount() == 25);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 25; i++) {
            names.add(((Good) list.getAdapter().getItem(i)).getName());
        }
        assertEquals(25, names.size());

        // The list goes back to its top and settles first, since pulling to refresh only works
        // while the list is at its top.
        list.setSelection(0);
        idle(500);
        pull(main);
        waitFor("the refreshed first page", () -> list.getAdapter().getCount() == 20);
        list.setSelection(19);
        waitFor("the next page after the refresh", () -> list.getAdapter().getCount() == 25);

        // Back to the shop through the menu: the list comes back at its end, so the next page loads.
        openMenu(main, R.id.about_us, AboutFragment.class);
        idle(2000);
        openMenu(main, R.id.dashboard_text, ShopFragment.class);
        // The check again != list requires a new ListView built for the shop, not the old one
        // still being referenced.
        waitFor("the next page in the shop again", () -> {
            ListView again = (ListView) main.findViewById(R.id.shop_list_view);
            return again != null && again != list && again.getAdapter() != null
                    && again.getAdapter().getCount() == 25;
        });
    }

    private ListView shopList(MainActivity main) {
        return waitForView(main, R.id.shop_list_view);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T waitForView(MainActivity main, int id) {
        // The resource entry name gives the wait a readable message if it times out.
        waitFor("view " + main.getResources().getResourceEntryName(id),
                () -> main.findViewById(id) != null && main.findViewById(id).isShown());
        // Unchecked cast to whatever type the caller assigns; a wrong type fails at the caller
        // with a ClassCastException.
        return (T) main.findViewById(id);
    }

    private static void close(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // The overlay counts as closed only once its close button is gone from the view hierarchy.
        waitFor("the overlay to close", () -> main.findViewById(button) == null);
    }

    private static Bitmap bitmap(View parent, int id) {
        ImageView view = (ImageView) parent.findViewById(id);
        // Returns null until the ImageView holds a BitmapDrawable, so waitFor can poll while the
        // picture is still loading.
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static String row(ParseObject good, String distance) {
        String name = good.getString("name");
        // The row's texts in order: name, price, description, posting time and distance, then the
        // two buttons.
        return Arrays.asList(name, "12 USD", name + " description", shownTime(good) + " | " + distance, "Map", "Chat")
                .toString();
    }

    private static Set<String> rows(ListView list) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row fresh, including rows that are off
            // screen.
            rows.add(texts(list.getAdapter().getView(i, null, list)).toString());
        }
        return rows;
    }

    /** Drags the shop down from its top, as a finger pulls to refresh. */
    private static void pull(MainActivity main) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.shop_swipe_container);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then 13 moves at y 30 to 390 in steps of 30, then up at 400 after 500 ms,
        // all at x 100.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        // The pull only counts as done once the refresh spinner stops, after the new page has been
        // loaded.
        waitFor("the refresh to end", () -> !swipe.isRefreshing());
    }

    private static String sellerId() {
        // System.nanoTime in base 36 gives each call its own id.
        return "seller" + Long.toString(System.nanoTime(), 36);
    }

    /** A good of the seller's, saved the given distance north of the place. */
    private ParseObject good(String name, String seller, double[] place, double km) throws Exception {
        // km / 6371 is the arc in radians on the Earth's radius; for example, 0.35 km gives about
        // 0.0000549 rad, or 0.00315° of latitude.
        return seedGood(name, "12 USD", name + " description",
                new ParseGeoPoint(place[0] + Math.toDegrees(km / 6371.0), place[1]), photo, sellerPic, "Bob", seller);
    }
}
