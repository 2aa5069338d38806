/*
 * Launches MainActivity through the package's launcher intent, with all-files access granted and
 * no active network, then checks which home buttons and images the granted rights produce and
 * which screen each button or menu item starts. Other tests cover the first run and the
 * missing-storage dialog, the one-time import of a backup file when the application is created,
 * the storage permission request of the administration menu, and the values the about screen
 * shows. Content, rights and the set-up flag come from TestContent before each launch.
 */
package fr.zennofen.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import fr.zennofen.mediaplayer.administration.ManagementActivity;
import fr.zennofen.mediaplayer.settings.SettingsActivity;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;

import java.io.File;

/**
 * The start of the app as the launcher makes it, the home screen and the about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // All-files access, which MainActivity asks for before anything else.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Adds an external storage directory to the shadow environment.
        ShadowEnvironment.addExternalDir("external");
        // Offline: MainActivity then leaves the station ports 4444/4445 to the other tests.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private MainActivity launch() {
        // Resolving the launcher intent checks that the manifest's launcher entry points at
        // MainActivity rather than building the intent by hand.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Idling runs the work MainActivity posts while starting, before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int imageOf(MainActivity activity, int id) {
        // Drawables are compared by the resource id they were created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void initializedBoxOpensTheHomeScreenWithTheButtonsItsRightsAllow() {
        // The storage root is created, two publishers granted and the box marked as set up, so the
        // home screen opens directly.
        TestContent.storageRoot();
        TestContent.grant(app, "ENPC", "ETG", "DVD 4.07", "k1");
        TestContent.grant(app, "MOTO", "ETM", "DVD 1", "k2");
        TestContent.initialized(app);

        MainActivity activity = launch();

        assertTrue(shown(activity, R.id.button_auto));
        assertTrue(shown(activity, R.id.button_moto));
        // Buttons follow the rights: ENPC and MOTO are granted, so only the auto and moto
        // publisher buttons show, and auto starts selected.
        assertFalse(shown(activity, R.id.button_bateau));
        assertFalse(shown(activity, R.id.button_gl));
        assertFalse(shown(activity, R.id.button_pro));
        assertFalse(shown(activity, R.id.button_sr));
        assertTrue(activity.findViewById(R.id.button_auto).isSelected());
        assertTrue(shown(activity, R.id.button_tests));
        // Without a course right or a bonus file, lessons and bonus stay hidden.
        assertFalse(shown(activity, R.id.button_lessons));
        assertFalse(shown(activity, R.id.button_bonus));
        assertTrue(shown(activity, R.id.connection));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StorageNotFoundDialogFragment"));
        // No screen is started on an initialized box.
        assertNull(nextStarted());
    }

    @Test
    public void firstRunOpensManagementAndMissingStorageShowsTheStorageDialog() {
        TestContent.storageRoot();
        // Without the set-up flag, the first launch goes straight to ManagementActivity and shows
        // no storage dialog.
        MainActivity firstRun = launch();
        assertEquals(ManagementActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(firstRun.getSupportFragmentManager().findFragmentByTag("StorageNotFoundDialogFragment"));

        // No ENPC folder anywhere.
        deleteTree(new File(Environment.getExternalStorageDirectory(), "usb"));
        // With the storage tree deleted and the preferences cleared, only the set-up flag is
        // restored, so the missing storage alone stops the launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        TestContent.initialized(app);
        MainActivity noStorage = launch();
        MainActivity.StorageNotFoundDialogFragment dialog = (MainActivity.StorageNotFoundDialogFragment)
                noStorage.getSupportFragmentManager().findFragmentByTag("StorageNotFoundDialogFragment");
        assertNotNull(dialog);
        assertNull(nextStarted());
        // "Fermer" closes the application.
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noStorage.isFinishing());
    }

    @Test
    public void ediplayBackupIsImportedOnce() throws Exception {
        // A box where the app was never started: the application found no backup when it was made.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        File backup = new File(Environment.getExternalStorageDirectory(), "ediplay_backup.dat");
        // The four underscore-separated fields split as token "tok", school number "12_34" with
        // the two middle fields kept together, and box id "box7".
        TestContent.write(backup, "tok_12_34_box7");
        // The application's onCreate is called directly to run its start-up import again.
        app.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("tok", prefs.getString(app.getString(R.string.pref_key_token_id), null));
        assertEquals("12_34", prefs.getString(app.getString(R.string.pref_key_num_autoecole), null));
        assertEquals("box7", prefs.getString(app.getString(R.string.pref_key_id_box), null));

        TestContent.write(backup, "other_5_6_box8");
        app.onCreate();
        // A second backup with other values leaves box7 in place, so the import happens once.
        assertEquals("box7", prefs.getString(app.getString(R.string.pref_key_id_box), null));
    }

    @Test
    public void publisherButtonsSwitchTheScreenAndEachButtonOpensItsScreen() throws Exception {
        TestContent.storageRoot();
        TestContent.grant(app, "ENPC", "ETG", "DVD 4.07", "k1");
        TestContent.grant(app, "ENPC", "ETG", "MDL 1", "k3");
        TestContent.grant(app, "MOTO", "ETM", "DVD 1", "k2");
        // A bonus file and a module right make the lessons and bonus buttons appear for ENPC.
        TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "Z"), "BONUS4.07.enpc"), "bonus");
        TestContent.initialized(app);
        MainActivity activity = launch();
        assertEquals(R.drawable.bg_body_enpc, imageOf(activity, R.id.bgImageView));
        assertTrue(shown(activity, R.id.button_lessons));
        assertTrue(shown(activity, R.id.button_bonus));

        activity.findViewById(R.id.button_moto).performClick();
        assertTrue(activity.findViewById(R.id.button_moto).isSelected());
        assertFalse(activity.findViewById(R.id.button_auto).isSelected());
        // Switching to MOTO swaps the background and button images to the moto drawables, and
        // lessons hide since MOTO has no course right.
        assertEquals(R.drawable.bg_body_moto, imageOf(activity, R.id.bgImageView));
        assertEquals(R.drawable.btn_tests_moto, imageOf(activity, R.id.button_tests));
        assertEquals(R.drawable.btn_cours_moto, imageOf(activity, R.id.button_lessons));
        assertFalse(shown(activity, R.id.button_lessons));
        activity.findViewById(R.id.button_tests).performClick();
        Intent tests = nextStarted();
        assertEquals(VirtuelTestsActivity.class.getName(), tests.getComponent().getClassName());
        // Each screen gets the selected publisher through the publisher_filter extra.
        assertEquals("MOTO", tests.getStringExtra("publisher_filter"));

        activity.findViewById(R.id.button_auto).performClick();
        assertEquals(R.drawable.bg_body_enpc, imageOf(activity, R.id.bgImageView));
        assertEquals(R.drawable.btn_tests_auto, imageOf(activity, R.id.button_tests));
        activity.findViewById(R.id.button_lessons).performClick();
        Intent lessons = nextStarted();
        assertEquals(BrowseCoursActivity.class.getName(), lessons.getComponent().getClassName());
        assertEquals("ENPC", lessons.getStringExtra("publisher_filter"));
        activity.findViewById(R.id.button_bonus).performClick();
        assertEquals(BrowseBonusActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Granting write access first lets the administration item start its screen instead of
        // asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] items = {R.id.menu_administration, R.id.menu_settings, R.id.menu_about};
        Class<?>[] screens = {ManagementActivity.class, SettingsActivity.class, AboutActivity.class};
        // Menu items and expected screens are paired by index.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void administrationAsksForStorageOnceWhenItIsDeniedForGood() {
        TestContent.storageRoot();
        TestContent.initialized(app);
        MainActivity activity = launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_administration));
        // Without write access the administration item asks for it rather than opening its screen.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // No rationale to show: the answer would come back at once, so it is not asked again.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame shows the last request is still the first one, so no second request was made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aboutShowsVersionAccountAndWithTheServerOnSchoolAndBox() {
        // The about screen reads these preferences; the server flag turns on the school number and
        // box id rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_accounting_ref), "Client 421")
                .putString(app.getString(R.string.pref_key_name), "Auto-école du Port")
                .putBoolean(app.getString(R.string.pref_key_is_server_activated), true)
                .putString(app.getString(R.string.pref_key_num_autoecole), "12_34")
                .putString(app.getString(R.string.pref_key_id_box), "box7").commit();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();

        assertEquals("3.1.1", text(about, R.id.version_value));
        assertEquals("Client 421", text(about, R.id.client_id_value));
        assertEquals("Auto-école du Port", text(about, R.id.client_name_value));
        assertEquals("12_34", text(about, R.id.server_num_autoecole_value));
        assertEquals("box7", text(about, R.id.server_id_box_value));
        // With the server activated, the box id row is visible.
        assertEquals(View.VISIBLE, about.findViewById(R.id.server_id_box_value).getVisibility());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void deleteTree(File file) {
        // Children are deleted first because File.delete fails on a directory that is not empty;
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
