package com.melraren.swapshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device does (README: the start command): the location fix and the Facebook
 * account come from the command line (start.lat, start.lng, fb.id, fb.name, fb.gender); it
 * launches the manifest's launcher activity and follows each activity that the app starts. Every
 * second it taps the next view named in start.taps (resource id names, comma separated) once that
 * view shows, and for each new screen it saves a PNG under target/screens and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        double lat = Double.parseDouble(System.getProperty("start.lat", "52.52"));
        double lng = Double.parseDouble(System.getProperty("start.lng", "13.40"));
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "30"));
        List<String> taps = new ArrayList<>();
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) taps.add(tap.trim());
        }
        File dir = new File("target/screens");
        dir.mkdirs();

        Activity current = startSplash(lat, lng);
        String shown = "";
        int shot = 0;
        for (int second = 0; second < seconds; second++) {
            idle(1000);
            Thread.sleep(200);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("[start] opens " + next.getComponent().getShortClassName());
                    current = launch(next);
                } else {
                    System.out.println("[start] asks the system for " + next.getAction());
                }
            }
            List<View> screens = new ArrayList<>();
            screens.add(current.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) screens.add(dialog.getWindow().getDecorView());
            }
            List<String> now = new ArrayList<>();
            for (View screen : screens) now.addAll(texts(screen));
            String text = current.getClass().getSimpleName() + " " + now;
            if (!text.equals(shown)) {
                shown = text;
                shot++;
                idle(1000); // lets the screen's entry animations end
                for (int i = 0; i < screens.size(); i++) {
                    save(screens.get(i), new File(dir, String.format("%02d-%s%s.png", shot,
                            current.getClass().getSimpleName(), i == 0 ? "" : "-dialog" + i)));
                }
                System.out.println("[start] " + second + "s " + text);
            }
            if (!taps.isEmpty() && tap(screens, taps.get(0))) {
                System.out.println("[start] tapped " + taps.remove(0));
            }
        }
    }

    private boolean tap(List<View> screens, String name) {
        for (String pkg : Arrays.asList(app.getPackageName(), "cn.pedant.SweetAlert")) {
            int id = app.getResources().getIdentifier(name, "id", pkg);
            for (int i = screens.size() - 1; id != 0 && i >= 0; i--) {
                View view = screens.get(i).findViewById(id);
                if (view != null && view.isShown()) {
                    view.performClick(); // a tap is made once the view shows, as a person's is
                    return true;
                }
            }
        }
        return false;
    }

    private static void save(View view, File file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        clearDisappearing(view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Drops the views that a finished screen change left to animate out: on a device the next
     * frames end those animations, but Robolectric draws no frames, so they would stay drawn.
     */
    private static void clearDisappearing(View view) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        group.clearDisappearingChildren();
        for (int i = 0; i < group.getChildCount(); i++) clearDisappearing(group.getChildAt(i));
    }
}
