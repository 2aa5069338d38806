/*
 * Robolectric tests for the administration screen, the update service and the main screen's
 * install and clean-up steps. Content written under PUBLISHER is expected to reach the box's
 * storage through an update run. setUp gives each test a random ANDROID_ID and a fresh storage
 * root. await() idles the main looper until a condition holds, so asynchronous answers can land.
 * startRequestedUpdater() turns the service start the app recorded into a running UpdaterService
 * kept in `service`, which tearDown destroys. Assertions read dialogs, updater row icons and
 * texts, preferences, notifications and files on disk.
 */
package fr.zennofen.mediaplayer.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import fr.zennofen.mediaplayer.MainActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.TestContent;
import fr.zennofen.mediaplayer.administration.subviews.UpdateIconView;
import fr.zennofen.mediaplayer.apis.ApkInstaller;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.UpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.service.core.NotifUpdaterManager;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The administration jobs against the publisher stand-in: activation, content update, daily
 * alarm and self-update, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdministrationTest {

    /** The publisher stand-in's content folder. */
    private static final File PUBLISHER = new File("target/stubs/publisher-content");

    private Application app;
    /**
     * Set only by startRequestedUpdater; it stays null in tests that start no service, so tearDown
     * skips it.
     */
    private ServiceController<UpdaterService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh box for the stand-in, which keeps the rights last sent per uid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        // Creates ENPC/series and ENPC/res under the test root. It also drops a storage root an
        // earlier test left in VolumeManager, so this test's root is found.
        TestContent.storageRoot();
    }

    /** Runs the main looper (Volley's answers, local broadcasts) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds in all; past that, the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads progress between looper passes without
            // spinning.
            Thread.sleep(10);
        }
    }

    /** Starts UpdaterService as the system does for the start the app asked for. */
    private void startRequestedUpdater() {
        // Takes the oldest service start recorded by the shadow application and fails if none was
        // asked for or if it is not UpdaterService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(UpdaterService.class.getName(), started.getComponent().getClassName());
        // Delivers the recorded intent through onStartCommand with flags 0 and start id 1, as the
        // system would for a first start.
        service = Robolectric.buildService(UpdaterService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * getCreatedFromResId gives the drawable resource the image was loaded from, so rows can be
     * compared against R.drawable ids.
     */
    private static int iconOf(View row) {
        ImageView icon = row.findViewById(R.id.imageViewItemFragmentUpdater);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static String messageOf(View row) {
        return ((TextView) row.findViewById(R.id.textViewItemFragmentUpdater)).getText().toString();
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway frame in order to read the message
     * text it would show.
     */
    private String notificationMessage() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(NotifUpdaterManager.NOTIFICATION_ID);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.notifUpdaterMessage)).getText().toString();
    }

    /** MainActivity started by the launcher on a box with all-files access. */
    private MainActivity startMain() {
        // Adds an external volume and grants all-files access before MainActivity is built, so its
        // storage checks find both.
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent nextStartedActivity(String action) {
        Intent intent;
        // Discards started activities with other actions, such as screens MainActivity opens
        // itself; the assertion fails when none with this action is queued.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        assertNotNull(action, intent);
        return intent;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, or when the dialog has no standard message view.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void activationSendsTheCodeAndShowsTheRefusal() throws Exception {
        ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("initSectionFragment"));
        EditText code = activity.findViewById(R.id.edittext_initialization_code);
        Button send = activity.findViewById(R.id.button_send);

        code.setText("");
        // An empty code keeps the send button disabled; any text enables it.
        assertFalse(send.isEnabled());
        code.setText("ABC123");
        assertTrue(send.isEnabled());
        send.performClick();

        // The refusal arrives asynchronously, so the test waits for its dialog. The send button is
        // disabled again afterwards.
        await(() -> dialogMessage() != null && dialogMessage().startsWith("Code d'initialisation erroné"));
        assertTrue(dialogMessage().endsWith("Veuillez contacter le SAV."));
        assertFalse(send.isEnabled());
    }

    @Test
    public void offlineActivationSaysSoAndLeavesSendUsable() {
        // With no active network the box counts as offline. The send shows a toast and leaves the
        // button enabled for a retry.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_initialization_code)).setText("ABC123");
        Button send = activity.findViewById(R.id.button_send);

        send.performClick();
        assertEquals(app.getString(R.string.network_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
    }

    @Test
    public void reopenedWhileSendingShowsOneProgressDialog() throws Exception {
        // A stored token id is what makes the screen send on creation, so the send starts before
        // the screen is stopped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_token_id), "ABC123").commit();
        ActivityController<ManagementActivity> screen = Robolectric.buildActivity(ManagementActivity.class).create().start().stop();
        // The answer to the first send comes while the screen is in the background.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        screen.restart().start().resume();
        await(() -> dialogMessage() != null && dialogMessage().startsWith("Code d'initialisation erroné"));
        // After the screen comes back and shows the refusal, no progress dialog may still be
        // showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void updateButtonFetchesHeldContentDeletesDroppedFilesAndShowsEachStep() throws Exception {
        TestContent.initialized(app);
        TestContent.grant(app, "ENPC", "ETG", "ADM", "key");
        // Offered by the publisher: one video for group ADM, series 1, and one resource file.
        File offered = TestContent.write(new File(PUBLISHER, "series/ENPC/ETG/ADM/1/q_s_01.mp4"), "new video");
        File offeredRes = TestContent.write(new File(PUBLISHER, "res/adm/logo.png"), "logo");
        File box = TestContent.storageRoot();
        // old.mp4 is in a held series but is not offered, so the run must delete it.
        File stale = TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "ADM", "1"), "old.mp4"), "old");
        // Series 9 is not offered at all, so its file must go.
        File dropped = TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "ADM", "9"), "q_s_01.mp4"), "gone");
        File droppedRes = TestContent.write(new File(box, "ENPC/res/adm/gone.png"), "gone");
        File fetched = new File(box, "ENPC/series/ENPC/ETG/ADM/1/q_s_01.mp4");
        File fetchedRes = new File(box, "ENPC/res/adm/logo.png");
        try {
            ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
            activity.findViewById(R.id.buttonCheckUpdates).performClick();
            startRequestedUpdater();
            View rights = activity.findViewById(R.id.checkRights);
            // The run ends with the rights row in error, because the licence check is refused
            // after the downloads.
            await(() -> !UpdaterService.isRunning() && iconOf(rights) == R.drawable.error_circle_48dp);

            assertEquals("new video", new String(Files.readAllBytes(fetched.toPath())));
            assertEquals("logo", new String(Files.readAllBytes(fetchedRes.toPath())));
            assertFalse(stale.exists());
            assertFalse(dropped.exists());
            assertFalse(droppedRes.exists());

            // Every step before the rights check shows the checked icon.
            for (int id : new int[]{R.id.checkRightsBeforeUpdate, R.id.checkUpdate, R.id.dlRessources, R.id.checkSeries, R.id.dlMedias}) {
                assertEquals(R.drawable.check_circle_48dp, iconOf(activity.findViewById(id)));
            }
            // One offered video, one downloaded.
            assertEquals("1 / 1 média(s) téléchargé(s)", messageOf(activity.findViewById(R.id.dlMedias)));
            // The stand-in refuses the licence check: the last row, its band cell and the
            // notification show the error.
            assertEquals("Matériel inconnu", messageOf(rights));
            rights.findViewById(R.id.imageViewItemFragmentUpdater).performClick();
            assertEquals("Matériel inconnu", dialogMessage());
            assertEquals(R.color.updater_red, shadowOf(activity.findViewById(R.id.uiCheckRightsView).getBackground()).getCreatedFromResId());
            assertEquals(R.color.updater_green, shadowOf(activity.findViewById(R.id.uiDlMediasView).getBackground()).getCreatedFromResId());
            assertEquals("Une erreur s'est produite.", notificationMessage());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCheckUpdates).getVisibility());
            // Opened again, the screen shows the stored states of the last run.
            ManagementActivity again = Robolectric.buildActivity(ManagementActivity.class).setup().get();
            // The second screen instance reads the stored step states rather than a live run.
            assertEquals(R.drawable.error_circle_48dp, iconOf(again.findViewById(R.id.checkRights)));
            assertEquals("1 / 1 média(s) téléchargé(s)", messageOf(again.findViewById(R.id.dlMedias)));
        } finally {
            // Deletes files before their folders, because File.delete removes only empty folders.
            // That removes series folder 1 and ADM, then res/adm.
            for (File added : new File[]{offered, offered.getParentFile(), offered.getParentFile().getParentFile(), offeredRes, offeredRes.getParentFile()}) {
                added.delete();
            }
        }
    }

    @Test
    public void dailyAlarmStartsTheUpdateRun() throws Exception {
        TestContent.initialized(app);
        TestContent.grant(app, "ENPC", "ETG", "ADM", "key");
        // schedule registers a repeating alarm with a one-day interval. Sending its PendingIntent
        // below stands in for the alarm firing.
        UpdaterService.schedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        alarm.operation.send();
        // Idling lets the alarm's delivery record the service start that startRequestedUpdater
        // then reads.
        shadowOf(Looper.getMainLooper()).idle();
        startRequestedUpdater();
        // A foreground service needs a notification with a small icon.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
        UpdateStates states = UpdaterService.getUpdateStates(null);
        await(() -> !UpdaterService.isRunning());
        // The run gets past the version check, then the refused rights check marks the run's last
        // step as an error.
        assertEquals(EUpdateStates.STATE_CHECKED, states.getCheckUpdate().getState());
        assertEquals(EUpdateStates.STATE_ERROR, states.getCheckRights().getState());
    }

    @Test
    public void newerApkIsDownloadedAndOfferedForInstallAtTheNextStart() throws Exception {
        TestContent.initialized(app);
        // The version number is read from the file name. The nine-character text "apk bytes" gives
        // the expected length 9 once downloaded.
        File offered = TestContent.write(new File(PUBLISHER, "apk/fr.zennofen.mediaplayer-9.9.9.apk"), "apk bytes");
        File apk = new File(ApkInstaller.getPathFileDirectoryApk(app), "fr.zennofen.mediaplayer-9.9.9.apk");
        try {
            UpdaterService.startUpdate(app);
            startRequestedUpdater();
            await(() -> !UpdaterService.isRunning() && apk.length() == 9);
        } finally {
            offered.delete();
        }
        // The downloaded version is stored for MainActivity to offer at its next start.
        assertEquals("9.9.9", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_apk_num_version_to_install), null));

        MainActivity main = startMain();
        MainActivity.InstallDialogFragment offer = (MainActivity.InstallDialogFragment) main.getSupportFragmentManager().findFragmentByTag("InstallDialogFragment");
        ((android.app.AlertDialog) offer.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = nextStartedActivity(Intent.ACTION_INSTALL_PACKAGE);
        Uri uri = install.getData();
        // The package file is handed over through the app's content provider with a read grant,
        // not as a file path.
        assertEquals("fr.zennofen.mediaplayer.provider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider resolves the uri to the downloaded file.
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(apk.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Querying the uri through the provider gives the downloaded file's name and size.
            assertEquals(apk.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void serverInstallNeedsSchoolNumberAndBoxIdAndStoresThemOnSend() throws Exception {
        ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
        EditText number = activity.findViewById(R.id.edittext_num_autoecole);
        EditText box = activity.findViewById(R.id.edittext_id_box);
        CompoundButton server = activity.findViewById(R.id.switch_ediplayserver);
        Button send = activity.findViewById(R.id.button_send);
        ((EditText) activity.findViewById(R.id.edittext_initialization_code)).setText("ABC123");

        // With the server switch on, both the school number and the box id are required. Clearing
        // either one disables sending, and turning the switch off re-enables it.
        server.setChecked(true);
        assertFalse(send.isEnabled());
        number.setText("12");
        assertFalse(send.isEnabled());
        box.setText("7");
        assertTrue(send.isEnabled());
        box.setText("");
        assertFalse(send.isEnabled());
        server.setChecked(false);
        assertTrue(send.isEnabled());

        server.setChecked(true);
        box.setText("7");
        send.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both values are stored on send, before any answer comes back.
        assertEquals("12", prefs.getString(app.getString(R.string.pref_key_num_autoecole), null));
        assertEquals("7", prefs.getString(app.getString(R.string.pref_key_id_box), null));
        await(() -> dialogMessage() != null && dialogMessage().startsWith("Code d'initialisation erroné"));

        // Refused, then sent again without the server install: the request no longer asks for it.
        server.setChecked(false);
        send.performClick();
        // The fragment's flag follows the switch at the time of the send.
        assertFalse(((InitSectionFragment) activity.getSupportFragmentManager().findFragmentByTag("initSectionFragment")).needInstallServer);
        await(() -> dialogMessage() != null && dialogMessage().startsWith("Code d'initialisation erroné"));
    }

    @Test
    public void stepIconGivenASourceInItsLayoutShowsItsState() {
        UpdateIconView icon = new UpdateIconView(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/check_circle_48dp").build());
        // The view ignores android:src and starts in the waiting state.
        assertEquals(R.drawable.waiting_circle_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineUpdateExplainsAndStartsNothing() {
        TestContent.initialized(app);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();

        activity.findViewById(R.id.buttonCheckUpdates).performClick();
        // The update button explains that the box is offline, and startUpdate then records no
        // service start.
        assertEquals("Manque de connectivité réseau", dialogMessage());
        UpdaterService.startUpdate(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unchangedRightsStopTheRunAfterTheVersionCheck() throws Exception {
        TestContent.initialized(app);

        UpdaterService.startUpdate(app);
        startRequestedUpdater();
        await(() -> !UpdaterService.isRunning());
        // The stand-in had no rights for this box yet: the run went on to CheckUpdates.
        assertEquals(EUpdateStates.STATE_CHECKED, UpdaterService.getUpdateStates(null).getCheckUpdate().getState());
        // Destroyed before the second run so that a new controller can be built from the next
        // start.
        service.destroy();

        // Same rights again and no forcing: the run ends after the version check.
        UpdaterService.startUpdate(app);
        startRequestedUpdater();
        await(() -> !UpdaterService.isRunning());
        UpdateStates states = UpdaterService.getUpdateStates(null);
        assertEquals(EUpdateStates.STATE_CHECKED, states.getCheckRightsBeforeUpdate().getState());
        // The rights match those of the first run, so the version check was never reached and
        // stays undefined.
        assertEquals(EUpdateStates.STATE_UNDEFINED, states.getCheckUpdate().getState());
        // A correct end is stored as one.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_key_update_is_correctly_completed), false));
    }

    @Test
    public void afterMigrationTheLegacyAppsAreRemoved() throws Exception {
        TestContent.initialized(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_migration_complete), true).commit();
        PackageInfo legacy = new PackageInfo();
        legacy.packageName = "air.com.ediser.ediserbox";
        legacy.applicationInfo = new ApplicationInfo();
        legacy.applicationInfo.packageName = legacy.packageName;
        // Registers the legacy package with the shadow package manager, so the app finds it
        // installed.
        shadowOf(app.getPackageManager()).installPackage(legacy);
        // The other legacy app is gone already: only its data folder is left.
        File data = new File(TestContent.storageRoot(), "Android/data/com.ediplayservice.ediser.ediplayserver/files");
        data.mkdirs();

        startMain();
        assertEquals("package:air.com.ediser.ediserbox", nextStartedActivity(Intent.ACTION_DELETE).getDataString());
        // Waits for removal of the package's data folder, the parent of files, not only files
        // itself.
        await(() -> !data.getParentFile().exists());
    }

    @Test
    public void dateTapChecksTheRightsAndKeepsThemWhenRefused() throws Exception {
        TestContent.initialized(app);
        TestContent.grant(app, "ENPC", "ETG", "ADM", "key");
        ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();

        activity.findViewById(R.id.textViewDateLastUpdate).performClick();
        String error = app.getString(R.string.pref_key_update_message_error_check_rights);
        await(() -> "Matériel inconnu".equals(PreferenceManager.getDefaultSharedPreferences(app).getString(error, null)));
        assertTrue(new RightsManager(app).getRights().contains("ENPC_ETG_ADM"));
    }
}
