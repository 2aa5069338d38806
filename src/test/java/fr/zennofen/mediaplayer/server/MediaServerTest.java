package fr.zennofen.mediaplayer.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.TestContent;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterReceiver;
import fr.zennofen.mediaplayer.server.core.NotifServerManager;
import fr.zennofen.mediaplayer.settings.SettingsActivity;

/** The Virtuel'Tab media server on port 7576: started and stopped, its answers and notification. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    /**
     * The plain bytes that get must return, whatever form they are stored in.
     */
    private static final byte[] VIDEO = "mp4 video bytes".getBytes(StandardCharsets.UTF_8);
    private Application context;
    private ServiceController<ServerService> service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestContent.initialized(context);
        TestContent.grant(context, "ENPC", "ETG", "DVD 4.07", "groupkey");
        TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "1"), "q_s_01.mp4"), VIDEO, "groupkey");
        // Only created here; each test starts the server through the app, and tearDown destroys
        // the service.
        service = Robolectric.buildService(ServerService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Only a configured box runs the server; without this flag the notification reads "Non
     * Configuré" and the port stays free.
     */
    private void configured() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_is_config), true).commit();
    }

    /** Hands the intent the app started to the service, as the system does. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest recorded service start, after idling so clicks and broadcasts have run,
        // and checks that it targets ServerService.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(ServerService.class.getName(), intent.getComponent().getClassName());
        // Runs onStartCommand with flags 0 and start id 1, as the system would for a first start.
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Reads only the status code, so error answers do not throw as getInputStream would.
     */
    private static int status(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7576/" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection.getResponseCode();
    }

    private static byte[] get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7576/" + path).openConnection();
        connection.setReadTimeout(5000);
        // Each media answer must be typed video/mp4.
        assertEquals("video/mp4", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Whether the server holds port 7576 (binding it fails), without connecting to it. */
    private static boolean listening() {
        // Binding succeeds only while nothing holds the port; try-with-resources closes the socket
        // at once, so the check never keeps the port itself.
        try (ServerSocket ignored = new ServerSocket(7576)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** A stopped server's blocked accept gives the port back once its thread wakes: bounded wait. */
    private static boolean stopped() throws InterruptedException {
        // At most 100 checks 50 ms apart, about 5 seconds, before giving up.
        for (int i = 0; i < 100 && listening(); i++) {
            Thread.sleep(50);
        }
        return !listening();
    }

    /** The server notification's views as shown. */
    private View notification() {
        // Looks the notification up by id, falling back to the service's last foreground
        // notification when the manager has none under that id.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotifServerManager.NOTIFICATION_ID);
        if (notification == null) {
            notification = shadowOf(service.get()).getLastForegroundNotification();
        }
        // Applies the custom content view into a FrameLayout to get real views whose text can be
        // read and whose button can be clicked.
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    private static String message(View notification) {
        return ((TextView) notification.findViewById(R.id.notifServerMessage)).getText().toString();
    }

    private void clickSwitch(SettingsActivity activity) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Finds the server switch by its preference key and clicks its row as a user would.
            if (context.getString(R.string.pref_key_is_server_activated).equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no server switch");
    }

    @Test
    public void switchAndNotificationButtonStartAndStopTheServerWhichServesDecryptedFiles() throws Exception {
        configured();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        clickSwitch(activity);
        deliver();
        // Path is publisher, category, group, series and file, with the group's space encoded as
        // %20.
        assertArrayEquals(VIDEO, get("ENPC/ETG/DVD%204.07/1/q_s_01.mp4"));
        String shown = message(notification());
        // Running, the message is "Actif : " followed by an address ending in the port.
        assertTrue(shown, shown.startsWith("Actif : ") && shown.endsWith(":7576"));

        // The notification's button stops it, and starts it again.
        notification().findViewById(R.id.notifServerAction).performClick();
        // Each button press starts a service intent that deliver passes to the service.
        deliver();
        assertTrue(stopped());
        assertEquals("Inactif", message(notification()));
        notification().findViewById(R.id.notifServerAction).performClick();
        deliver();
        assertTrue(listening());

        clickSwitch(activity);
        deliver();
        assertTrue(stopped());
    }

    @Test
    public void answersErrorCodesAsCoded() throws Exception {
        configured();
        // A plain-text file in the held group, and a video in group DVD 4.08, which is written
        // with otherkey and never granted.
        TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "1"), "catalog.txt"), "1\tA\n");
        TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.08", "1"), "q_s_01.mp4"), VIDEO, "otherkey");
        ServerService.startServer(context);
        deliver();
        // 404: the group is held but the file does not exist.
        assertEquals(404, status("ENPC/ETG/DVD%204.07/1/q_s_09.mp4"));
        // Outside the media folder, though the route names a held group.
        TestContent.write(new File(TestContent.storageRoot(), "ENPC/res/x.mp4"), VIDEO, "groupkey");
        // Dot segments climb out of the series folder to a file that exists under res; it must
        // still be 404.
        assertEquals(404, status("ENPC/ETG/DVD%204.07/../../../../res/x.mp4"));
        // 403: the file exists but its group is not held.
        assertEquals(403, status("ENPC/ETG/DVD%204.08/1/q_s_01.mp4"));
        // Through a held group's folder to another group's file.
        assertEquals(403, status("ENPC/ETG/DVD%204.07/../DVD%204.08/1/q_s_01.mp4"));
        // 403 for a path that stops at the category.
        assertEquals(403, status("ENPC/ETG"));
        // 415 for a file that is not a video.
        assertEquals(415, status("ENPC/ETG/DVD%204.07/1/catalog.txt"));
        // A raw socket sends the POST exactly as written; readAllBytes returns once the server
        // closes the connection, and the 5 s timeout bounds the read.
        try (Socket socket = new Socket("127.0.0.1", 7576)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write("POST /ENPC/ETG/DVD%204.07/1/q_s_01.mp4 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(answer, answer.startsWith("HTTP/1.0 400 "));
        }
    }

    @Test
    public void unconfiguredBoxKeepsTheServerOffAndTheButtonOpensTheSettings() throws Exception {
        // No is_config flag is set in this test.
        ServerService.startServer(context);
        deliver();
        assertTrue(stopped());
        assertEquals("Non Configuré", message(notification()));

        notification().findViewById(R.id.notifServerAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unconfigured, the button opens the settings screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // The press also starts a service intent, and the server still stays off.
        deliver();
        assertTrue(stopped());
    }

    @Test
    public void bootStartsAnActivatedServerAndSchedulesTheUpdate() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_is_server_activated), true).commit();
        // With the server activated, boot must start it and schedule an alarm.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotifServerManager.ACTION_START_SERVER_LOCAL, shadowOf(context).getNextStartedService().getAction());
        // The scheduled alarm's PendingIntent must target UpdaterReceiver.
        assertEquals(UpdaterReceiver.class.getName(), shadowOf(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
