/*
 * Launches the app's own screens in a chain, the way the launcher and then the system would. It
 * starts from the manifest's launch intent and stops after five screens or when a screen starts no
 * activity of this package. Each screen is built by Robolectric with the intent that opened it.
 * Its visible texts are printed, along with those of a dialog it shows, and it is drawn to its own
 * PNG. The started-activity queue is then read for the next intent, and intents aimed at other
 * packages are only printed. The last screen reached is also saved to the main PNG path.
 */
package fr.zennofen.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

/**
 * Not a test: the app started as the launcher starts it, for tools/start.sh. The storage folder
 * given in -Dstart.storage is the box's external storage, where the app looks for ENPC/.
 * MediaPlayerApplication is created from the manifest; the manifest's launcher activity is
 * launched with the launcher's intent, the screens it opens are opened in turn, as the system
 * would, the visible texts of each are printed and the last screen is saved in
 * target/screen.png (-Dstart.png to change it), each screen also in screen-<activity>.png beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h576dp-land-mdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        String storage = System.getProperty("start.storage");
        // A missing or empty property leaves Robolectric's default external storage in place.
        if (storage != null && !storage.isEmpty()) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // All-files access granted, as on the box.
        ShadowEnvironment.addExternalDir("external");
        // Robolectric then reports this permission as granted to the app, so storage checks see
        // all-files access.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        // With no start.png property, the file is target/screen.png relative to the working
        // directory.
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        // The cap of five ends a chain of screens that keep opening one another; a null intent
        // means the last screen started nothing the loop can follow.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
            // Runs the tasks the screen posted while starting, so texts and dialogs set by them
            // are in place before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            top = activity;
            System.out.println("== " + type.getName());
            printTexts(activity.getWindow().getDecorView());
            // The latest dialog may come from an earlier screen, so only one still showing is
            // printed with this screen.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            // For example, with the default path and a screen class named MainActivity, this
            // writes target/screen-MainActivity.png.
            save(activity, new File(png.getAbsoluteFile().getParentFile(), "screen-" + type.getSimpleName() + ".png"));
            intent = shadowOf(app).getNextStartedActivity();
            // Started intents are read oldest first. Those with no component, or a component in
            // another package, cannot be built here and are skipped after printing.
            while (intent != null && (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("(asks the system for " + intent + ")");
                intent = shadowOf(app).getNextStartedActivity();
            }
        }

        // top is the last screen built; a dialog still showing is drawn over it.
        save(top, png);
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first in child order and prints each non-empty TextView text. A
     * view that is INVISIBLE or GONE is skipped together with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * Draws the window's decor view into an ARGB bitmap of the same size. A showing dialog is then
     * drawn centred over a half-transparent black layer, the way the system dims behind it.
     */
    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            // Centres the dialog. For example, a 1024x576 root and a 400x200 dialog give an offset
            // of (312, 188).
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            // restore() undoes the translation made after save().
            canvas.restore();
        }
        // Creates target/ or the folder given in start.png when it is missing.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
