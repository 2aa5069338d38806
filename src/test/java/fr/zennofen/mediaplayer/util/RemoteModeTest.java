/*
 * Exercises the box with USB-key content turned off: remoteMode saves that choice and the
 * station's address in the default preferences. Group, element and series lists are then read from
 * .dta files written into the app's files folder, while catalogs and encrypted videos are written
 * under target/stubs/station-content and fetched over HTTP. Each test writes its content through
 * TestContent, drives VirtuelTestsActivity, PlayActivity, Series or HttpServer, and checks what
 * reaches ShadowMediaPlayer or a raw HTTP client. Station.await bounds every wait on background
 * work, and tearDown resets TestContent's storage root after each test.
 */
package fr.zennofen.mediaplayer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import fr.zennofen.mediaplayer.PlayActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.TestContent;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remote content mode (useUSBKey off): lists from the .dta files of the app's files folder,
 * catalogs and videos from the station stand-in over HTTP; and the error reports sent to the log
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteModeTest {

    /**
     * Robolectric's application, shared by the preferences, the files folder and every activity
     * the tests build.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test so a storage root set through TestContent does not carry over into
        // the next test.
        TestContent.forgetStorageRoot();
    }

    @Test
    public void groupsAndSeriesComeFromTheDtaFilesAndASeriesPlaysFromTheStation() throws Exception {
        remoteMode();
        // Grants the group with "key", the same key the station videos below are encrypted with,
        // so they can be read back decrypted.
        TestContent.grant(context, "ENPC", "ETG", "DVD 4.07", "key");
        // Each .dta file lists the level below it: publishers, then ENPC's entries, then ETG's,
        // then the series of DVD 4.07 written as 2 then 1, which the check below expects back as 1
        // then 2.
        String[][] lists = {{"publishers.dta", "ENPC"}, {"ENPC.dta", "ETG"}, {"ENPC_ETG.dta", "DVD 4.07"}, {"ENPC_ETG_DVD 4.07.dta", "2\n1"}};
        for (String[] list : lists) TestContent.write(new File(context.getFilesDir(), list[0]), list[1] + "\n");
        // The station folder mirrors ENPC/ETG/DVD 4.07; each series folder holds its answer
        // catalog, a videoCatalog.dta naming the answer before the question, and both encrypted
        // videos.
        File station = new File("target/stubs/station-content/ENPC/ETG/DVD 4.07");
        for (String id : new String[]{"1", "2"}) {
            // A catalog line "1\tA1" becomes the answer "A1" in series 1's answer list.
            TestContent.write(new File(station, id + "/catalog-4.07" + id + ".txt"), "1\tA" + id + "\n");
            TestContent.write(new File(station, id + "/videoCatalog.dta"), "r_s_01.mp4\nq_s_01.mp4\n");
            TestContent.write(new File(station, id + "/q_s_01.mp4"), ("question " + id).getBytes(), "key");
            TestContent.write(new File(station, id + "/r_s_01.mp4"), ("answer " + id).getBytes(), "key");
        }

        // Opening with element 1 preselects series 1, so setup already starts a PlayActivity for
        // it, which getNextStartedActivity picks up below.
        VirtuelTestsActivity tests = Robolectric.buildActivity(VirtuelTestsActivity.class, new Intent()
                .putExtra("publisher_filter", "ENPC").putExtra("group", "DVD 4.07").putExtra("element", "1")).setup().get();
        assertEquals(1, tests.getSeriesGroups().size());
        List<String> ids = new ArrayList<>();
        // Each entry is the id followed by its answer list, e.g. series 1 gives "1[A1]".
        for (Series s : tests.getSeriesGroup().getRegularSeriesList()) ids.add(s.getId() + s.getAnswerStringList());
        assertEquals("[1[A1], 2[A2]]", ids.toString());

        Intent play = shadowOf(tests).getNextStartedActivity();
        // The playlist puts the question before the answer, although videoCatalog.dta names the
        // answer first; paths are relative to the station content root.
        assertArrayEquals(new String[]{"/ENPC/ETG/DVD 4.07/1/q_s_01.mp4", "/ENPC/ETG/DVD 4.07/1/r_s_01.mp4"},
                play.getStringArrayExtra("playlist"));
        List<DataSource> sources = new ArrayList<>();
        // Records every data source handed to the media player and reports a 1000 ms video with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, play).setup();
        SurfaceView surface = player.get().findViewById(R.id.surface);
        // Runs the surface callback, after which the first data source has been recorded.
        player.get().surfaceCreated(surface.getHolder());
        // DataSource keeps its URL in a private field, read by reflection; that URL returns
        // "question 1" in plain text although the station file is encrypted.
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        try (InputStream in = new URL((String) field.get(sources.get(0))).openStream()) {
            assertEquals("question 1", new String(in.readAllBytes()));
        }
        player.pause().stop().destroy();

        // The answers grid replays one answer from the station too.
        shadowOf(tests).receiveResult(play, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        GridView answers = tests.findViewById(R.id.gvResults);
        // Clicking item 0 starts a player on that answer alone, a one-entry playlist.
        answers.performItemClick(null, 0, 0);
        assertArrayEquals(new String[]{"/ENPC/ETG/DVD 4.07/1/r_s_01.mp4"},
                shadowOf(tests).getNextStartedActivity().getStringArrayExtra("playlist"));

        // Its mobile codes are read from the files folder too.
        TestContent.write(new File(context.getFilesDir(), "ENPC_ETG_codemobile.txt"), "DVD 4.07/1:ABC12\n");
        // The line is keyed by element and series, "DVD 4.07/1", and getCodeMobile returns what
        // follows the colon.
        assertEquals("ABC12", tests.getSeriesManager().getCodeMobile(tests.getItemToPlay()));
    }

    /**
     * Switches to remote content; commit writes synchronously, so code started right after reads
     * both values.
     */
    private void remoteMode() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_useUSBKey), false)
                .putString(context.getString(R.string.pref_key_IPAddress), Station.address()).commit();
    }

    // the player's proxy serves the plain instructions and the encrypted question in turn, each as it is
    @Test
    public void arrowsBetweenThePlainInstructionsAndAnEncryptedQuestionPlayBothReadable() throws Exception {
        remoteMode();
        TestContent.grant(context, "ENPC", "ETG", "DVD 4.07", "key");
        // Leading and trailing slashes let each playlist entry be the folder plus a file name.
        String folder = "/ENPC/ETG/DVD 4.07/5/";
        // The instructions video is written without a key and stays plain, while the question is
        // encrypted with "key".
        TestContent.write(new File("target/stubs/station-content" + folder + "ENPC_ETG_consignes.mp4"), "consignes");
        TestContent.write(new File("target/stubs/station-content" + folder + "q_s_01.mp4"), "question 5".getBytes(), "key");
        List<String> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reads each URL in full as it is opened, so the list keeps the order in which the
            // player asked for content.
            try (InputStream in = new URL((String) org.robolectric.util.ReflectionHelpers.getField(source, "dataSource")).openStream()) {
                played.add(new String(in.readAllBytes()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        ActivityController<PlayActivity> player = Robolectric.buildActivity(PlayActivity.class, new Intent(context, PlayActivity.class)
                .putExtra("playlist", new String[]{folder + "ENPC_ETG_consignes.mp4", folder + "q_s_01.mp4"})
                .putExtra("group_name", "ENPC_ETG_DVD 4.07")).setup();
        player.get().surfaceCreated(((SurfaceView) player.get().findViewById(R.id.surface)).getHolder());
        // Right moves to the question and left back to the instructions; with the first load that
        // makes three plays.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT}) {
            player.get().onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(List.of("consignes", "question 5", "consignes"), played);
        player.pause().stop().destroy();
    }

    static Set<Thread> pools() {
        // Collects live threads named "pool-…", the names Executors' default thread factory gives,
        // so a test can compare them before and after its work.
        Set<Thread> pools = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("pool-")) pools.add(t);
        return pools;
    }

    // a series' downloads from the station end their threads; one given up (interrupted) lists nothing
    @Test
    public void remoteSeriesDownloadsEndTheirThreadsAndAnInterruptedOneListsNothing() throws Exception {
        remoteMode();
        File station = new File("target/stubs/station-content/ENPC/ETG/DVD 4.07/6");
        TestContent.write(new File(station, "catalog-4.076.txt"), "1\tA6\n");
        TestContent.write(new File(station, "videoCatalog.dta"), "r_s_01.mp4\nq_s_01.mp4\n");
        Set<Thread> before = pools();
        Series series = new Series(context, "ENPC", "ETG", "DVD 4.07", "6");
        // The answers, the playlist at index 0 and the answer at index 0 all come from the station
        // files written above.
        assertEquals(List.of("A6"), series.getAnswerStringList());
        assertEquals(List.of("/ENPC/ETG/DVD 4.07/6/q_s_01.mp4", "/ENPC/ETG/DVD 4.07/6/r_s_01.mp4"), series.getPlaylist(0));
        assertEquals("/ENPC/ETG/DVD 4.07/6/r_s_01.mp4", series.getResponseAt(0));
        // Passes once every "pool-" thread alive now was already alive before the Series was
        // built, so the downloads left none running.
        Station.await("the download threads to end", () -> before.containsAll(pools()));

        // A station that accepts but never answers: the box gives up waiting.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Points the box at a loopback server that accepts connections, with a backlog of 5,
            // but never reads or writes.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.pref_key_IPAddress), "127.0.0.1:" + silent.getLocalPort()).commit();
            // Each call gets its own interrupt; a given-up download yields an empty playlist and a
            // null answer.
            Thread.currentThread().interrupt();
            assertEquals(List.of(), series.getPlaylist(0));
            Thread.currentThread().interrupt();
            assertNull(series.getResponseAt(0));
        }
    }

    @Test
    public void anUncaughtErrorIsReportedToTheLogStandIn() throws Exception {
        // Gives the device an ANDROID_ID before the error is thrown.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The nanoTime suffix makes the marker unique, so a report left by an earlier run cannot
        // match.
        String marker = "uncaught " + System.nanoTime();
        // No handler is set on this thread, so the exception goes to the default
        // uncaught-exception handler, which must send the report.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(marker);
        });
        thread.start();
        // Waits up to 10 s for the thread to die before polling the log file.
        thread.join(10000);
        File log = new File("target/stubs/publisher-state/log/messages.jsonl");
        Station.await("the report on the log stand-in", () -> {
            try {
                // A read error, such as a file still being written, counts as not yet and the wait
                // goes on.
                return log.isFile() && new String(Files.readAllBytes(log.toPath())).contains(marker);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aRangeRequestToThePlayersProxyGetsTheRestOfTheVideoDecrypted() throws Exception {
        remoteMode();
        TestContent.grant(context, "ENPC", "ETG", "DVD 4.07", "key");
        TestContent.write(new File("target/stubs/station-content/ENPC/ETG/DVD 4.07/3/q_s_01.mp4"), "0123456789".getBytes(), "key");

        HttpServer proxy = new HttpServer(context);
        // The proxy gets the group's cipher from RightsManager, granted above with "key", to
        // decrypt station files as it relays them.
        proxy.setCipher(new RightsManager(context).getCipher("ENPC_ETG_DVD 4.07"));
        proxy.start();
        try {
            // The station out of reach, then a request line without its path: each fails, and the proxy serves on.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_IPAddress), "127.0.0.3").commit();
            HttpURLConnection lost = (HttpURLConnection) new URL(proxy.getURL("/ENPC/ETG/DVD 4.07/3/q_s_01.mp4")).openConnection();
            lost.setReadTimeout(5000);
            assertThrows(IOException.class, lost::getResponseCode);
            // A raw socket sends a request line with only the method; the proxy answers 500 and
            // keeps serving later requests.
            try (Socket s = new Socket("127.0.0.1", new URL(proxy.getURL("/")).getPort())) {
                s.setSoTimeout(5000);
                s.getOutputStream().write("GET\r\n\r\n".getBytes());
                assertTrue(new String(s.getInputStream().readAllBytes()).startsWith("HTTP/1.1 500"));
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_key_IPAddress), Station.address()).commit();
            HttpURLConnection video = (HttpURLConnection) new URL(proxy.getURL("/ENPC/ETG/DVD 4.07/3/q_s_01.mp4")).openConnection();
            video.setReadTimeout(5000);
            // "bytes=4-" asks from offset 4 to the end; of the 10 bytes, 4 to 9 come back
            // decrypted as "456789" with status 206.
            video.setRequestProperty("Range", "bytes=4-");
            assertEquals(206, video.getResponseCode());
            assertEquals("bytes 4-9/10", video.getHeaderField("Content-Range"));
            assertEquals("456789", new String(video.getInputStream().readAllBytes()));
            // A range of the last bytes is left out: the whole video is sent.
            HttpURLConnection last = (HttpURLConnection) new URL(proxy.getURL("/ENPC/ETG/DVD 4.07/3/q_s_01.mp4")).openConnection();
            last.setReadTimeout(5000);
            // The suffix form would mean bytes 6 to 9; instead status 200 carries all ten bytes.
            last.setRequestProperty("Range", "bytes=-4");
            assertEquals(200, last.getResponseCode());
            assertEquals("0123456789", new String(last.getInputStream().readAllBytes()));
        } finally {
            // Stopping in finally frees the proxy's port even when an assertion fails.
            proxy.stop();
        }
    }
}
