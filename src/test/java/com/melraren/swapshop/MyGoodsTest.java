/*
 * Covers the my-goods list and the create screen under native graphics, so photos decode to real
 * bitmaps whose sizes can be compared. A photo goes through the camera or gallery answer, then
 * crop(), which runs the crop activity and hands its result back to the app. Creating checks the
 * warnings for each missing field and the free-item count, and reads the saved good back from the
 * server. The list checks paging past twenty rows with no duplicates, the delete confirmation,
 * opening a photo, and the share dialog.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.fragments.CreateGoodFragment;
import com.melraren.swapshop.fragments.MyGoodsFragment;
import com.melraren.swapshop.model.Good;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.soundcloud.android.crop.CropImageActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** My goods and creating a good (the 3-goods limit and its purchase: PurchaseTest). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyGoodsTest extends AppTestCase {

    @Before
    public void setUpMedia() {
        // Gives the media store calls made by photo handling a provider to reach.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @Test
    public void createsAGoodWithAGalleryPhoto() throws Exception {
        MainActivity main = signIn(uniqueName("Gale"), true);
        openMyGoods(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.m_goods_empty).getVisibility());
        // The list was empty, as the visible empty view shows.
        CreateGoodFragment create = openCreate(main);
        assertTitle(main, "Create item");

        create.getView().findViewById(R.id.ic_take_photo).performClick();
        cancel(waitForDialog("Camera or gallery?"));
        assertEquals(Intent.ACTION_PICK, answerPhoto(main, false).getAction());
        crop(main);
        Bitmap shown = ((BitmapDrawable) ((ImageView) create.getView().findViewById(R.id.item_photo))
                .getDrawable()).getBitmap();
        // The crop gives a square photo.
        assertEquals(shown.getWidth(), shown.getHeight());

        create.getView().findViewById(R.id.item_currency_icon).performClick();
        // Confirming the currency dialog switches to EUR; the other test leaves it alone and its
        // price is saved in USD.
        confirm(waitForDialog("Select currency"));
        fill(create, "Lamp", "15", "Brass lamp");
        main.findViewById(R.id.plus_icon).performClick();
        // This is the first good, and the dialog says two of the free items are left.
        SweetAlertDialog created = waitForDialog("2 free items left");

        ParseUser user = currentUser();
        ParseObject good = ownGoods(user).get(0);
        assertEquals("15 EUR", good.getString("price"));
        assertEquals("Brass lamp", good.getString("description"));
        assertEquals(user.getString("user_name"), good.getString("userName"));
        assertEquals(user.getParseFile("user_pic").getUrl(), good.getParseFile("userPhoto").getUrl());
        // The good takes its location from the user, compared to within 1e-9 degrees.
        assertEquals(user.getParseGeoPoint("user_location").getLatitude(),
                good.getParseGeoPoint("location").getLatitude(), 1e-9);
        byte[] photo = good.getParseFile("photo").getData();
        Bitmap uploaded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The uploaded photo keeps the shown width and is still square.
        assertEquals(shown.getWidth(), uploaded.getWidth());
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        assertEquals(1, serverUser().getInt("user_items"));

        confirm(created);
        waitForScreen(main, MyGoodsFragment.class);
        assertTitle(main, "My goods");
        assertTrue(texts(rows(main).getChildAt(0)).containsAll(List.of("Lamp", "15 EUR", "Brass lamp")));
    }

    @Test
    public void eachMissingFieldWarnsThenACameraPhotoGoodIsTheLastFreeOne() throws Exception {
        MainActivity main = signIn(uniqueName("Cam"), true);
        ParseUser user = currentUser();
        // Marking two goods as already made makes this one the third, so the dialog says none are
        // left and the count becomes 3.
        user.put("user_items", 2);
        user.save();
        openMyGoods(main);
        CreateGoodFragment create = openCreate(main);

        // Warnings come in a fixed order: photo, name, price, description; each one is checked
        // after the previous field is filled.
        main.findViewById(R.id.plus_icon).performClick();
        warned("Please take a photo of your item");
        create.getView().findViewById(R.id.ic_take_photo).performClick();
        confirm(waitForDialog("Camera or gallery?"));
        answerPhoto(main, true);
        crop(main);

        main.findViewById(R.id.plus_icon).performClick();
        warned("Please fill in your item's name");
        fill(create, "Chair", "", "");
        main.findViewById(R.id.plus_icon).performClick();
        warned("Please put in your price");
        fill(create, "Chair", "9", "");
        main.findViewById(R.id.plus_icon).performClick();
        warned("Please fill in the description");
        // No good is saved while any warning shows.
        assertEquals(0, ownGoods(user).size());

        fill(create, "Chair", "9", "Oak chair");
        main.findViewById(R.id.plus_icon).performClick();
        waitForDialog("0 free items left");
        assertEquals("9 USD", ownGoods(user).get(0).getString("price"));
        assertEquals(3, serverUser().getInt("user_items"));
    }

    @Test
    public void myGoodsPagePastTwentyWithoutDuplicates() throws Exception {
        MainActivity main = signIn(uniqueName("Pat"), true);
        // goods.get(24) is the newest, and the first page holds the 20 newest.
        List<ParseObject> goods = seedGoods(25);
        openMyGoods(main);
        ListView list = rows(main);
        assertEquals(20, list.getAdapter().getCount());
        ParseObject newest = goods.get(24);
        List<String> first = texts(list.getChildAt(0));
        // A row's texts in order are the name, price, description, shown time, Share and Delete.
        assertEquals(List.of(newest.getString("name"), "24 USD", "Thing 24", shownTime(newest), "Share", "Delete"),
                first);
        waitFor("the row's photo", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.m_item_photo))
                .getDrawable() instanceof BitmapDrawable);

        // Selecting the last loaded row makes the list fetch the next page.
        list.setSelection(19);
        waitFor("the next page", () -> list.getAdapter().getCount() > 20);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Good) list.getAdapter().getItem(i)).getName());
        }
        assertEquals(25, list.getAdapter().getCount());
        // The seeded names are unique, so 25 distinct names across 25 rows means no good was
        // listed twice.
        assertEquals(25, names.size());
    }

    @Test
    public void deleteAsksFirstAndShareHandsTheGoodToTheShareDialog() throws Exception {
        MainActivity main = signIn(uniqueName("Del"), true);
        List<ParseObject> goods = seedGoods(2);
        // Image loading is paused so the first tap lands before any photo has loaded.
        ImageLoader.getInstance().pause();
        openMyGoods(main);
        ListView list = rows(main);

        // A photo opens once it has loaded, and a tap before that opens nothing.
        list.getChildAt(0).findViewById(R.id.m_item_photo).performClick();
        idle(500);
        assertEquals(null, main.findViewById(R.id.photo_image));
        ImageLoader.getInstance().resume();
        waitFor("the row's photo", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.m_item_photo))
                .getDrawable() instanceof BitmapDrawable);
        list.getChildAt(0).findViewById(R.id.m_item_photo).performClick();
        waitFor("the photo", () -> main.findViewById(R.id.photo_image) != null);
        main.findViewById(R.id.photo_view_close).performClick();
        idle(1000);

        list.getChildAt(0).findViewById(R.id.m_item_clear).performClick();
        // Cancelling the confirmation deletes nothing, neither in the list nor on the server.
        cancel(waitForDialog("Hey! "));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, ownGoods(currentUser()).size());

        list.getChildAt(0).findViewById(R.id.m_item_clear).performClick();
        SweetAlertDialog sure = waitForDialog("Hey! ");
        assertEquals("Are you sure you want to delete this item?", sure.getContentText());
        confirm(sure);
        confirm(waitForDialog("Your item has been deleted"));
        waitFor("the row to go", () -> list.getAdapter().getCount() == 1);
        List<ParseObject> left = ownGoods(currentUser());
        // The newest good, at the top, was deleted, so only goods.get(0) is left.
        assertEquals(List.of(goods.get(0).getObjectId()), List.of(left.get(0).getObjectId()));

        list.getChildAt(0).findViewById(R.id.m_item_share).performClick();
        // The share dialog is read from its log line; its description carries the seed's name, "0
        // USD" and "Thing 0", and its image is the good's photo URL.
        assertEquals("Would share: title=Shop around with Swap Shop, description=Name: "
                + goods.get(0).getString("name") + ". Price: 0 USD. Description: Thing 0. See more in the app!"
                + ", url=https://play.google.com/store/apps/details?id=com.melraren.swapshop, image="
                + goods.get(0).getParseFile("photo").getUrl(),
                ShadowLog.getLogsForTag("ShareDialog").get(0).msg);
    }

    /** Runs the crop screen that the app started, taps done and hands its result back. */
    private void crop(MainActivity main) {
        // Takes the intent the app started for a result and runs CropImageActivity with it, waits
        // for its progress dialog to close, taps done, waits for it to finish, then hands its
        // result code and intent back to the main activity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        waitFor("the crop box", () -> !ShadowDialog.getLatestDialog().isShowing());
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("the crop", cropper::isFinishing);
        shadowOf(main).receiveResult(intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        idle(500);
    }

    private static void openMyGoods(MainActivity main) {
        openMenu(main, R.id.profile_text, MyGoodsFragment.class);
        idle(500);
    }

    private static ListView rows(MainActivity main) {
        // Reads the list inside the fragment that is currently shown, waiting until it has laid
        // out a row.
        ListView list = (ListView) shown(main).getView().findViewById(R.id.list_view);
        waitFor("rows", () -> list.getChildCount() > 0);
        return list;
    }

    /** Waits for the "Hey!" warning with this text and closes it. */
    private static void warned(String text) {
        // The warning is found by its title; its body must equal the given text before it is
        // closed.
        SweetAlertDialog warning = waitForDialog("Hey! ");
        assertEquals(text, warning.getContentText());
        confirm(warning);
    }

    private static List<ParseObject> ownGoods(ParseUser user) throws ParseException {
        return ParseQuery.getQuery("Goods").whereEqualTo("userId", user.getObjectId()).find();
    }

    /** Goods the current user offered before, oldest first, each saved on its own. */
    private static List<ParseObject> seedGoods(int count) throws Exception {
        // One 300 by 200 photo is shared by all seeded goods; good i is priced "i USD" with the
        // description "Thing i", and each is saved on its own, so index order is age order.
        ParseFile photo = savePicture("seed.jpg", 300, 200);
        List<ParseObject> goods = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            goods.add(seedGood(uniqueName("Thing"), i + " USD", "Thing " + i, null, photo, null, null,
                    currentUser().getObjectId()));
        }
        return goods;
    }
}
