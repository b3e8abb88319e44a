/*
 * Two tests drive paid features with no test purchase set, expecting an "Oops!" error dialog, and
 * then with a Purchase handed to IabHelper.setTestPurchase, expecting a thank-you or success
 * dialog. The first test uses the about screen's donate view. The second fixes the user's item
 * count at three on the server, opens the create screen and taps its plus view. The unpaid tap
 * must leave no subscription flag and no Goods row, and the paid tap must set the flag and let a
 * fourth good be created. The @After hook clears the test purchase so the next test starts unpaid.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.billing.IabHelper;
import com.melraren.swapshop.billing.Purchase;
import com.melraren.swapshop.fragments.AboutFragment;
import com.melraren.swapshop.fragments.MyGoodsFragment;
import com.melraren.swapshop.fragments.ShopFragment;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The about screen's donation, the subscription at three goods. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest extends AppTestCase {

    @After
    public void noPaidAnswerLeft() {
        // setTestPurchase is static state on IabHelper, so without this reset a paid answer from
        // one test would carry into the next test in the same process.
        IabHelper.setTestPurchase(null);
    }

    @Test
    public void aboutDonatesUnpaidErrsAndPaidThanks() {
        final MainActivity main = signIn(uniqueName("Cat"), true);
        waitForScreen(main, ShopFragment.class);
        View about = openMenu(main, R.id.about_us, AboutFragment.class).getView();
        assertTitle(main, "About");
        // The about screen must be showing its full about text before the donate view is tapped.
        assertTrue(texts(about).contains(main.getString(R.string.about_text)));

        // No test purchase is set yet, so this tap has to end in the error dialog.
        about.findViewById(R.id.about_donate).performClick();
        SweetAlertDialog error = waitForDialog("Oops!");
        assertEquals("An error occurred", error.getContentText());
        confirm(error);

        // The donation product id; with it set, the same tap ends in the thank-you dialog instead.
        IabHelper.setTestPurchase(new Purchase("com.melraren.swapshop.donate"));
        about.findViewById(R.id.about_donate).performClick();
        confirm(waitForDialog("Thank you!"));
    }

    @Test
    public void subscriptionUnpaidChangesNothingPaidLetsAFourthGoodIn() throws Exception {
        final MainActivity main = signIn(uniqueName("Dan"), true);
        waitForScreen(main, ShopFragment.class);
        // Three items are saved to the server before the create screen opens, so saving requires
        // the subscription; the final check expects 3 + 1 = 4.
        currentUser().put("user_items", 3);
        currentUser().save();
        openMenu(main, R.id.profile_text, MyGoodsFragment.class);
        // The plus view is looked up once and the same reference is clicked for all three save
        // attempts on the create screen.
        View plus = main.findViewById(R.id.plus_icon);
        openCreate(main);
        assertTitle(main, "Create item");

        plus.performClick();
        SweetAlertDialog unpaid = waitForDialog("Oops!");
        assertEquals("An error occurred", unpaid.getContentText());
        confirm(unpaid);
        // The unpaid attempt must change nothing on the server: no subscription key on the user
        // and no Goods row with the user's id.
        assertFalse(serverUser().containsKey("user_subscription"));
        assertEquals(0, ParseQuery.getQuery("Goods").whereEqualTo("userId", currentUser().getObjectId()).count());

        // The subscription product id; the next tap is expected to save user_subscription as true
        // on the server.
        IabHelper.setTestPurchase(new Purchase("com.melraren.swapshop.subscription"));
        plus.performClick();
        confirm(waitForDialog("Success!"));
        assertTrue(serverUser().getBoolean("user_subscription"));

        // After the subscription the form still needs a photo, a name, a price and a description
        // before the plus tap can create the good.
        shown(main).getView().findViewById(R.id.ic_take_photo).performClick();
        cancel(waitForDialog("Camera or gallery?"));
        answerPhoto(main, false);
        answerCrop(main);
        String name = uniqueName("Kettle");
        fill(shown(main), name, "12", "Boils fast");
        plus.performClick();
        confirm(waitForDialog("Your item has been created"));
        assertEquals(4, serverUser().getInt("user_items"));
        // Exactly one Goods row has the unique name and the user's id, so the paid tap saved the
        // fourth good once.
        assertEquals(1, ParseQuery.getQuery("Goods").whereEqualTo("name", name)
                .whereEqualTo("userId", currentUser().getObjectId()).count());
    }

}
