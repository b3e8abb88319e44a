package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.billing.IabHelper;
import com.melraren.swapshop.billing.Purchase;
import com.melraren.swapshop.fragments.AboutFragment;
import com.melraren.swapshop.fragments.CreateGoodFragment;
import com.melraren.swapshop.fragments.MyGoodsFragment;
import com.melraren.swapshop.fragments.ShopFragment;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 15 and 16: the about screen's donation, the subscription at three goods. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest extends AppTestCase {

    @After
    public void noPaidAnswerLeft() {
        IabHelper.setTestPurchase(null);
    }

    @Test
    public void aboutDonatesUnpaidErrsAndPaidThanks() {
        double[] p = randomPlace();
        final MainActivity main = signIn(uniqueName("Cat"), p[0], p[1], true);
        waitFor("the shop", () -> shown(main) instanceof ShopFragment);
        main.findViewById(R.id.menu_icon).performClick();
        main.findViewById(R.id.about_us).performClick();
        waitFor("the about screen", () -> shown(main) instanceof AboutFragment);
        assertTitle(main, "About");
        View about = shown(main).getView();
        assertTrue(texts(about).contains(main.getString(R.string.about_text)));

        about.findViewById(R.id.about_donate).performClick();
        SweetAlertDialog error = waitForDialog("Oops!");
        assertEquals("An error occurred", error.getContentText());
        confirm(error);

        IabHelper.setTestPurchase(new Purchase("com.melraren.swapshop.donate"));
        about.findViewById(R.id.about_donate).performClick();
        confirm(waitForDialog("Thank you!"));
    }

    @Test
    public void subscriptionUnpaidChangesNothingPaidLetsAFourthGoodIn() throws Exception {
        double[] p = randomPlace();
        final MainActivity main = signIn(uniqueName("Dan"), p[0], p[1], true);
        waitFor("the shop", () -> shown(main) instanceof ShopFragment);
        currentUser().put("user_items", 3);
        currentUser().save();
        main.findViewById(R.id.menu_icon).performClick();
        main.findViewById(R.id.profile_text).performClick();
        waitFor("my goods", () -> shown(main) instanceof MyGoodsFragment);
        View plus = main.findViewById(R.id.plus_icon);
        plus.performClick();
        waitFor("the create screen", () -> shown(main) instanceof CreateGoodFragment
                && shown(main).getView() != null);
        assertTitle(main, "Create item");

        plus.performClick();
        confirm(waitForDialog("Oops!"));
        assertFalse(serverUser().containsKey("user_subscription"));

        IabHelper.setTestPurchase(new Purchase("com.melraren.swapshop.subscription"));
        plus.performClick();
        confirm(waitForDialog("Success!"));
        assertTrue(serverUser().getBoolean("user_subscription"));

        View form = shown(main).getView();
        form.findViewById(R.id.ic_take_photo).performClick();
        cancel(waitForDialog("Camera or gallery?"));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(cropped.getPath()));
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        String name = uniqueName("Kettle");
        ((TextView) form.findViewById(R.id.item_name)).setText(name);
        ((TextView) form.findViewById(R.id.item_price)).setText("12");
        ((TextView) form.findViewById(R.id.item_description)).setText("Boils fast");
        plus.performClick();
        confirm(waitForDialog("Your item has been created"));
        assertEquals(4, serverUser().getInt("user_items"));
        assertEquals(1, ParseQuery.getQuery("Goods").whereEqualTo("name", name)
                .whereEqualTo("userId", currentUser().getObjectId()).count());
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    private static ParseObject serverUser() throws Exception {
        return ParseUser.getQuery().get(currentUser().getObjectId());
    }

    /** A square photo written as a JPEG file, as the gallery and the cropper leave one. */
    private static File jpeg(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
