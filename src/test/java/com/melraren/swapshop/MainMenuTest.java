/*
 * Covers the main screen's tutorial and menu. A first sign-in steps through five tutorial pages,
 * one visible per Next, and the flag is stored only after the last page, so a new start goes
 * straight to the shop. The menu is opened and closed through its icon, shows the user's name and
 * picture, and each entry opens its fragment with a matching title. Back then asks before the app
 * quits.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraren.swapshop.fragments.AboutFragment;
import com.melraren.swapshop.fragments.InboxFragment;
import com.melraren.swapshop.fragments.MainMenuTutorial;
import com.melraren.swapshop.fragments.MyGoodsFragment;
import com.melraren.swapshop.fragments.SettingsFragment;
import com.melraren.swapshop.fragments.ShopFragment;
import com.melraren.swapshop.utils.Preference;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainMenuTest extends AppTestCase {

    @Test
    public void tutorialStepsOnNextThenShopAndNotAgain() {
        double[] place = randomPlace();
        // The false argument is followed by the tutorial showing, with the stored flag still
        // false.
        MainActivity main = signIn(uniqueName("Cat"), place[0], place[1], false);
        Fragment tutorial = main.getSupportFragmentManager().findFragmentById(R.id.image_content);
        assertTrue(tutorial instanceof MainMenuTutorial);
        View next = tutorial.getView().findViewById(R.id.tutorial_next);
        int[] steps = {R.id.tutorial_shop, R.id.tutorial_own, R.id.tutorial_chat,
                R.id.tutorial_settings, R.id.tutorial_about};
        // The idles give each page change time to finish before its visibility is read.
        idle(1500);
        // On every step exactly the matching tutorial view is visible and the other four are not;
        // the flag must stay false until the last Next.
        for (int step = 0; step < steps.length; step++) {
            for (int id : steps) {
                assertEquals("step " + step, id == steps[step],
                        tutorial.getView().findViewById(id).getVisibility() == View.VISIBLE);
            }
            assertFalse(Preference.getUserTutorial());
            next.performClick();
            idle(1500);
        }
        // After five clicks the button reads done and the flag is stored.
        assertEquals(main.getString(R.string.done), ((TextView) next).getText().toString());
        assertTrue(Preference.getUserTutorial());
        waitForScreen(main, ShopFragment.class);
        assertNull(main.findViewById(R.id.tutorial_root));

        // A second start at the same place must skip the tutorial and open the shop.
        MainActivity again = (MainActivity) startApp(place[0], place[1]);
        assertNull(again.findViewById(R.id.tutorial_root));
        waitForScreen(again, ShopFragment.class);
    }

    @Test
    public void menuShowsUserAndOpensEachScreen() {
        String name = uniqueName("Dan");
        final MainActivity main = signIn(name, true);
        waitForScreen(main, ShopFragment.class);
        final View menu = main.menu.getMenu();
        assertFalse(menu.isShown());
        main.findViewById(R.id.menu_icon).performClick();
        assertTrue(menu.isShown());
        assertEquals(name, ((TextView) menu.findViewById(R.id.user_profile_name)).getText().toString());
        // The picture loads asynchronously, so this waits until a bitmap has replaced the
        // placeholder.
        waitFor("the user's picture", () -> ((ImageView) menu.findViewById(R.id.user_profile_image))
                .getDrawable() instanceof BitmapDrawable);
        main.findViewById(R.id.menu_icon).performClick();
        assertFalse(menu.isShown());

        // Pairs each menu entry's id with the fragment it should open; the dashboard comes last,
        // so the loop ends back on the shop.
        List<Object[]> entries = Arrays.asList(
                new Object[]{R.id.profile_text, MyGoodsFragment.class},
                new Object[]{R.id.chat_text, InboxFragment.class},
                new Object[]{R.id.settings_text, SettingsFragment.class},
                new Object[]{R.id.about_us, AboutFragment.class},
                new Object[]{R.id.dashboard_text, ShopFragment.class});
        for (Object[] entry : entries) {
            openMenu(main, (Integer) entry[0], ((Class<?>) entry[1]).asSubclass(Fragment.class));
            assertFalse(menu.isShown());
            // The screen title must equal the text of the entry that was tapped.
            assertTitle(main, ((TextView) main.findViewById((Integer) entry[0])).getText().toString());
        }

        main.onBackPressed();
        // Back on the shop asks with the quit dialog, and confirming finishes the activity.
        confirm(waitForDialog(main.getString(R.string.quit)));
        assertTrue(main.isFinishing());
    }
}
