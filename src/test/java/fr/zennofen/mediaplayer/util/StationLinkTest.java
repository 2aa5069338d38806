/*
 * Checks the link between a control station and the box. setUp writes granted content for DVD 4.07
 * and an ungranted DVD 4.08, stores a fresh device identifier, waits for ports 4444 and 4445 to be
 * free, launches MainActivity and sends the "IP" line on 4445 until the station address is stored.
 * The tests then send POST /play requests to 4444 and check which activity MainActivity starts and
 * with which extras, send message lines on 4445, and wait for status lines recorded on the station
 * side, each starting with the device identifier. onTop sets the running task, so the box sees
 * which screen is in front.
 */
package fr.zennofen.mediaplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import fr.zennofen.mediaplayer.MainActivity;
import fr.zennofen.mediaplayer.MessageFromServerActivity;
import fr.zennofen.mediaplayer.PlayActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.TestContent;
import fr.zennofen.mediaplayer.settings.SettingsActivity;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/**
 * The control station drives the box: its address through the box's own "IP..." line (4445),
 * POST /play (4444) and the status lines sent back to the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationLinkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Unique for each test instance, so status lines left by other tests or runs cannot satisfy
     * awaitStatusLine.
     */
    private final String deviceId = "T" + System.nanoTime();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestContent.initialized(context);
        TestContent.grant(context, "ENPC", "ETG", "DVD 4.07", "key");
        File serie = TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "1");
        TestContent.write(new File(serie, "q_s_01.mp4"), "question".getBytes(), "key");
        TestContent.write(new File(serie, "r_s_01.mp4"), "answer".getBytes(), "key");
        // DVD 4.08 gets a series folder but no grant, which /play answers with 403.
        TestContent.seriesFolder("ENPC", "ETG", "DVD 4.08", "1");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_deviceIdentifierv2), deviceId).commit();
        // With MainActivity reported on top, /play requests are accepted; the settings screen on
        // top gives 409 instead.
        onTop(MainActivity.class.getName());
        // The new box binds 4444 and 4445, so setUp waits until no earlier box holds them.
        Station.awaitBoxPortsFree();
        main = Station.launchBox();
        while (shadowOf(main.get()).getNextStartedActivity() != null) ; // the start's own screens
        String station = Station.address();
        // Sends the station address on the box's "IP" line, then waits until the box has saved it
        // as the IP preference.
        Station.line("IP04446" + station);
        Station.await("station address stored", () -> station.equals(PreferenceManager
                .getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_IPAddress), null)));
    }

    @After
    public void tearDown() {
        // main stays null when setUp failed before the launch.
        if (main != null) main.pause().stop().destroy();
        TestContent.forgetStorageRoot();
    }

    /** The screen the box's task shows on top, as getRunningTasks reports it. */
    private void onTop(String className) {
        // The shadow ActivityManager returns this single task from getRunningTasks, with className
        // as its top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context.getPackageName(), className);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void playFromTheStationOpensTheSeriesPlaysItAndReportsIt() throws Exception {
        // g names the group and e the element, form-encoded with + for the space.
        assertEquals(200, Station.request("POST", "g=DVD+4.07&e=1"));

        Intent tests = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VirtuelTestsActivity.class.getName(), tests.getComponent().getClassName());
        // Building VirtuelTestsActivity from that intent makes it start the player; the 2 playlist
        // entries are series 1's question and answer.
        Intent play = shadowOf(Robolectric.buildActivity(VirtuelTestsActivity.class, tests).setup().get()).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getStringArrayExtra("playlist").length);
        // The status line holds the device id, "L", then ENPC, ETG, DVD 4.07 and 1 joined by
        // underscores.
        Station.awaitStatusLine(deviceId + "LENPC_ETG_DVD 4.07_1");
    }

    @Test
    public void playAnswersTheStatusCodesAsCoded() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 4444)) {
            s.setSoTimeout(5000);
            // A request line without a path gets 500.
            s.getOutputStream().write("GET\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 500"));
        }
        // Codes answered: unknown group 404, group without a grant 403, GET 405, and 409 while the
        // settings screen is on top.
        assertEquals(404, Station.request("POST", "g=DVD+9.99"));
        assertEquals(403, Station.request("POST", "g=DVD+4.08"));
        assertEquals(405, Station.request("GET", "g=DVD+4.07"));
        // A rejected request leaves the home screen's publisher as it was.
        assertEquals(404, Station.request("POST", "p=MOTO&g=DVD+1"));
        // onClickStart with a null view starts the tests screen; its publisher_filter shows ENPC
        // kept after the rejected p=MOTO.
        main.get().onClickStart(null);
        assertEquals("ENPC", shadowOf(main.get()).getNextStartedActivity().getStringExtra("publisher_filter"));
        onTop(SettingsActivity.class.getName());
        assertEquals(409, Station.request("POST", "g=DVD+4.07"));
        // A refused request starts nothing.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aMessageFromTheStationIsShownThenClosesItself() throws Exception {
        // A short "IP" line is no command: the box closes the connection after its line, and listens on.
        try (Socket s = new Socket("127.0.0.1", 4445)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("IP\n".getBytes(StandardCharsets.ISO_8859_1));
            // The box closes the socket once it has read the line, so read returns -1 at once
            // instead of timing out after 5 s.
            assertEquals(-1, s.getInputStream().read());
        }
        Station.line("Affiche Rendez-vous salle 2");
        Intent[] shown = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        Station.await("the message screen", () -> (shown[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(MessageFromServerActivity.class.getName(), shown[0].getComponent().getClassName());
        MessageFromServerActivity message = Robolectric.buildActivity(MessageFromServerActivity.class, shown[0]).setup().get();
        // The text after "Affiche" is shown as sent, its leading space included.
        assertEquals(" Rendez-vous salle 2", ((TextView) message.findViewById(R.id.fenetreMessageFromServer_message)).getText().toString());
        // Six seconds of main-looper time is enough for the screen's own delay to finish it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(message.isFinishing());
    }

    @Test
    public void thePlayerReportsPlayPauseAndEndToTheStation() throws Exception {
        String video = new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "1"), "q_s_01.mp4").getPath();
        // A 60 s video keeps the player playing until the test pauses it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, new Intent()
                .putExtra("playlist", new String[]{video}).putExtra("group_name", "ENPC_ETG_DVD 4.07")).setup();
        player.get().surfaceCreated(((SurfaceView) player.get().findViewById(R.id.surface)).getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        // Starting play sends a line of the device id, "V0" and the video path.
        Station.awaitStatusLine(deviceId + "V0" + video);
        // A port saved with a stray space still reaches the station.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_IPPort), "4446 ").commit();
        // Pausing sends a line ending in P, and pressing back one ending in A.
        player.pause();
        Station.awaitStatusLine(deviceId + "P");
        player.get().onBackPressed();
        Station.awaitStatusLine(deviceId + "A");
        player.stop().destroy();
    }

    @Test
    public void playWhileAPlayerIsOpenClosesItThenOpensTheNewSeries() throws Exception {
        String video = new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "1"), "q_s_01.mp4").getPath();
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, new Intent()
                .putExtra("playlist", new String[]{video}).putExtra("group_name", "ENPC_ETG_DVD 4.07")).setup();

        // A /play while PlayActivity is open finishes the player and starts nothing yet.
        assertEquals(200, Station.request("POST", "g=DVD+4.07&e=2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isFinishing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        player.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The tests screen for element 2 starts only once the player has been destroyed.
        Intent tests = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VirtuelTestsActivity.class.getName(), tests.getComponent().getClassName());
        assertEquals("2", tests.getStringExtra("element"));
    }
}
