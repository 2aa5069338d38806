/*
 * Robolectric tests that drive the players over encrypted series files and check what they play,
 * in what order, and how they end. setUp grants the key, resets storage and singletons, and
 * installs a MediaPlayer info provider that records every data source in sources. For each
 * loopback URL, that provider also fetches the server's bytes at once into served, so assertPlayed
 * and sounds can compare them with the plaintext. Helpers write encrypted series to disk, launch
 * the player through PlayerUtils, create the surface by hand, press keys and answer
 * FinQuestionActivity by feeding its result back to the player. Tests move simulated time past
 * each fake 10 s duration to step through a playlist.
 */
package fr.zennofen.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import fr.zennofen.mediaplayer.util.PlayerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The players on RC4-encrypted content: the video series player, its end-of-questions choice and
 * its keys.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Used both to grant the content and to encrypt every file written below; if the two differ,
     * the served bytes no longer equal video(name).
     */
    static final String KEY = "k3y-DVD";
    /**
     * The group_name extra for tests that start a player directly: the three grant parts joined by
     * underscores.
     */
    static final String GROUP = "ENPC_ETG_DVD 4.07";

    /**
     * The test application, set afresh in setUp before each test.
     */
    Context context;
    /** Every data source handed to a MediaPlayer, in order; URLs of the local server fetched at once. */
    final List<String> sources = new ArrayList<>();
    /**
     * Parallel to sources: index i holds the bytes fetched for sources[i], or null when that
     * source was not an http URL, so both lists always grow together.
     */
    final List<byte[]> served = new ArrayList<>();

    @Before
    public void setUp() {
        // Storage, key grant and network state below are all set on this one application instance.
        context = RuntimeEnvironment.getApplication();
        // The grant must exist before a Series or player reads the encrypted files, or they cannot
        // be decrypted.
        TestContent.initialized(context);
        TestContent.grant(context, "ENPC", "ETG", "DVD 4.07", KEY);
        // no network: RLog keeps its reports to itself
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // singletons outlive a test; each test has its own storage
        fr.zennofen.mediaplayer.helper.Serie.resetInstance();
        // Makes TestContent compute the storage root again, so files written by one test are not
        // found by the next.
        TestContent.forgetStorageRoot();
        // Called each time a shadow MediaPlayer is given a data source, before the player prepares
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // DataSource keeps the string in a private field, so it is read by reflection.
            String s = ReflectionHelpers.getField(ds, "dataSource");
            // Throwing here makes setDataSource fail; oneVideoKeysReturnTheirResultCodes points at
            // broken.mp4 to reach the error dialog this way, and such a source is never recorded.
            if (s.contains("broken")) throw new IllegalArgumentException("unreadable " + s);
            sources.add(s);
            // Fetched now, while the local server is still serving that file for this player.
            served.add(s.startsWith("http://") ? fetch(s) : null);
            // Every source gets a 10 000 ms duration and no preparation delay, which is why tests
            // idle 10 100 ms to get past one end of media.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
    }

    /**
     * Reads the whole response body; any failure becomes an AssertionError carrying the URL, so a
     * server problem fails the test instead of recording partial bytes.
     */
    static byte[] fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // Copies each chunk until read returns -1 at end of stream.
                for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
                return out.toByteArray();
            }
        } catch (Exception e) {
            throw new AssertionError("fetching " + url, e);
        }
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due; idle(0)
     * runs only what is already pending.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Plaintext that differs per name, so a served file can be matched to its name; "video
     * BONUS1.enpc " is 18 characters, giving 9 000 bytes after 500 repeats, enough for the 3
     * 000-byte range test.
     */
    static byte[] video(String name) {
        return ("video " + name + " ").repeat(500).getBytes();
    }

    /** A video series DVD 4.07/1 with two questions and their answers, encrypted. */
    Series videoSeries() throws Exception {
        // Series number 1 of the granted disc.
        File folder = TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "1");
        // Two questions and their answers; the playing order the tests expect comes from the
        // player and the mode, not from this list.
        for (String name : new String[]{"r_s_02.mp4", "q_s_01.mp4", "r_s_01.mp4", "q_s_02.mp4"}) {
            TestContent.write(new File(folder, name), video(name), KEY);
        }
        // The same key encrypts each of the four files, so each is served back as video(name).
        return new Series(context, "ENPC", "ETG", "DVD 4.07", folder);
    }

    /** Starts the series as PlayerConfigFragment does and returns the intent PlayerUtils sent. */
    Intent startPlayer(Series series, int mode) {
        // A bare host, because PlayerUtils.startPlayer starts the player for a result from an
        // activity; its shadow captures that intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The mode is the sequence mode (0 examination, 1 educational, 2 answers in these tests);
        // the last argument 0 leaves out the instructions video that 1 puts first.
        PlayerUtils.startPlayer(host, new SeriesManager(context), series, mode, 0);
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /**
     * Robolectric never creates the surface, so each registered callback is told surfaceCreated by
     * hand; a copy of the list is iterated because a callback may change the registrations.
     */
    static <T extends Activity> T surfaceUp(T player) {
        SurfaceView surface = player.findViewById(R.id.surface);
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(surface.getHolder());
        }
        // Runs the work posted on surface creation, such as setting the first data source.
        idle(0);
        return player;
    }

    /**
     * Checks only the latest source: a loopback URL ending with the name, spaces sent as %20,
     * whose served bytes equal the plaintext, so the file was decrypted on the way.
     */
    void assertPlayed(String name) {
        String url = sources.get(sources.size() - 1);
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith(name.replace(" ", "%20")));
        assertArrayEquals(name, video(name), served.get(served.size() - 1));
    }

    /**
     * Only key-up is sent; the players act on onKeyUp.
     */
    static void key(Activity a, int code) {
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    /** Clicks one of FinQuestionActivity's answers and hands its result back to the player. */
    static void answer(Activity player, int button, boolean light) {
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(FinQuestionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(light, started.intent.getBooleanExtra("pause_at_light", false));
        FinQuestionActivity fin = Robolectric.buildActivity(FinQuestionActivity.class, started.intent).setup().get();
        // A light pause hides the grid button.
        assertEquals(light ? View.GONE : View.VISIBLE, fin.findViewById(R.id.btn_grille_correction).getVisibility());
        ((android.view.ViewGroup) fin.findViewById(R.id.btn_grille_correction).getParent()).getChildAt(button).performClick();
        assertTrue(fin.isFinishing());
        // Delivers the click's result to the player's onActivityResult, then idles so the player
        // acts on it.
        shadowOf(player).receiveResult(started.intent, shadowOf(fin).getResultCode(), shadowOf(fin).getResultIntent());
        idle(0);
    }

    // a video series in examination order, decrypted, with the end-of-questions choice
    @Test
    public void videoSeriesPlaysDecryptedInModeOrderAndAsksAtTheLastQuestion() throws Exception {
        // Mode 0 is examination: all questions first, then the choice, then the answers.
        Intent intent = startPlayer(videoSeries(), 0);
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        PlayActivity play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, intent).setup().get());

        assertPlayed("q_s_01.mp4");
        // 10 100 ms passes the 10 s fake duration of q_s_01, so the next question starts.
        idle(10100);
        assertPlayed("q_s_02.mp4");
        idle(10100);
        // After the last question the player asks instead of loading a file; button 0 goes on to
        // the answers.
        answer(play, 0, false); // see the answers
        assertPlayed("r_s_01.mp4");
        idle(10100);
        assertPlayed("r_s_02.mp4");
        // One source per file: no video was played twice.
        assertEquals(4, sources.size());
        idle(10100);
        // The end of the last answer finishes the player with OK.
        assertTrue(play.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
    }

    // left within the first 5 s goes back, later replays; right moves on, and at the last question asks
    @Test
    public void leftAndRightMoveThroughThePlaylist() throws Exception {
        PlayActivity play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, startPlayer(videoSeries(), 0)).setup().get());
        // Right skips to the next question without waiting for the end.
        key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertPlayed("q_s_02.mp4");
        // Less than 5 s into q_s_02, left goes back to q_s_01.
        key(play, KeyEvent.KEYCODE_DPAD_LEFT);
        assertPlayed("q_s_01.mp4");
        idle(6000);
        // 6 s in, left replays q_s_01 rather than going back, giving a fourth source: q01, q02,
        // q01, q01.
        key(play, KeyEvent.KEYCODE_DPAD_LEFT);
        assertPlayed("q_s_01.mp4");
        assertEquals(4, sources.size());
        key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first right loads q_s_02 (fifth source); the second, at the last question, only
        // asks, so no sixth source is added.
        key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(5, sources.size());
        answer(play, 0, false);
        assertPlayed("r_s_01.mp4");
    }

    // the answer grid ends the player with OK, quitting and back with CANCELED; a light pause offers no grid
    @Test
    public void gridQuitAndBackEndThePlayer() throws Exception {
        Intent intent = startPlayer(videoSeries(), 0);
        PlayActivity play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, intent).setup().get());
        // Two rights reach the end-of-questions choice at once.
        key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Button 1 is the grid, which ends the player with OK.
        answer(play, 1, false);
        assertTrue(play.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());

        // pause_at 0 with pause_at_light makes the player pause after the first video with a light
        // pause; button 2 there ends with CANCELED.
        play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, new Intent(intent).putExtra("pause_at", 0).putExtra("pause_at_light", true)).setup().get());
        idle(10100);
        answer(play, 2, true);
        assertTrue(play.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(play).getResultCode());

        // The original intent again, ended by back before any choice.
        play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, intent).setup().get());
        play.onBackPressed();
        assertTrue(play.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(play).getResultCode());
    }

    // a scenario choice whose video is not in the playlist is refused; the player stays on its video
    @Test
    public void aScenarioChoiceOutsideThePlaylistLeavesThePlayerOnItsVideo() throws Exception {
        // A single-video playlist from series 4; only v1 exists.
        File v1 = TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "4"), "v1.mp4"), video("v1.mp4"), KEY);
        fr.zennofen.mediaplayer.util.ScenarioChoiceDescriptor choice = new fr.zennofen.mediaplayer.util.ScenarioChoiceDescriptor();
        // The choice leads to v2, which is not in the playlist.
        choice.addChoice("Freiner", "v2");
        fr.zennofen.mediaplayer.util.ScenarioDescriptor scenario = new fr.zennofen.mediaplayer.util.ScenarioDescriptor();
        scenario.addChoiceDescriptor("v1", choice);
        // Started directly with the playlist extra instead of through PlayerUtils.
        PlayActivity play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, new Intent(context, PlayActivity.class)
                .putExtra("playlist", new String[]{v1.getPath()}).putExtra("group_name", GROUP)
                .putExtra(PlayActivity.EXTRA_SCENARIO, scenario)).setup().get());
        // 9 s in: within the last second of the 10 s video, where the choice buttons are shown.
        idle(9000);
        // That check runs on a separate timer thread in real time, so the test sleeps, then idles
        // to run what it posted to the main looper.
        Thread.sleep(500); // the end-of-video check runs on its own timer
        idle(0);
        android.widget.Button freiner = play.findViewById(R.id.scenario_choice_1);
        assertEquals("Freiner", freiner.getText().toString());
        freiner.performClick();
        // After the click, no dialog, no second source and no finish: the player stays on v1.
        idle(3000);
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals(1, sources.size());
        assertTrue(!play.isFinishing());
    }

    @Test
    public void missingPlaylistEndsWithContenuVide() {
        // No playlist extra: the player shows the toast and finishes before any surface is needed.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, new Intent(context, PlayActivity.class).putExtra("group_name", GROUP)).setup().get();
        assertEquals("Contenu vide", ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
    }

    /**
     * Draws the view onto a 200 by 200 bitmap and counts the path draws the shadow canvas
     * recorded; each stroke gives one.
     */
    static int strokes(View surface) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888));
        surface.draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    /**
     * One press, move and release sharing the same down time, which the drawing view turns into
     * one path.
     */
    static void stroke(View surface) {
        long t = android.os.SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 50, 60, 0));
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 90, 80, 0));
    }

    // the pencil shows on pause, strokes land on the overlay, close and right clear it
    @Test
    public void pencilOnPauseDrawsOnTheOverlayAndCloseOrRightClearsIt() throws Exception {
        PlayActivity play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, startPlayer(videoSeries(), 0)).setup().get());
        View pencil = play.findViewById(R.id.drawingBouton);
        View overlay = play.findViewById(R.id.drawing_view);
        View surface = play.findViewById(R.id.drawing_surface);
        // The pencil is hidden while the video plays; tapping the video pauses it and shows the
        // pencil.
        assertEquals(View.GONE, pencil.getVisibility());
        play.findViewById(R.id.tvVideo).performClick();
        idle(0);
        assertEquals(View.VISIBLE, pencil.getVisibility());

        pencil.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        stroke(surface);
        stroke(surface);
        assertEquals(2, strokes(surface));
        // Closing hides the overlay, keeps the pencil and clears both strokes.
        play.findViewById(R.id.drawing_close).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, pencil.getVisibility());
        assertEquals(0, strokes(surface));

        pencil.performClick();
        stroke(surface);
        assertEquals(1, strokes(surface));
        // Right moves to the next video; it also hides the overlay and drops the stroke.
        key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, strokes(surface));
    }

    /**
     * A bonus file name; bonus files live under the res tree, not in a series folder.
     */
    static final String BONUS = "BONUS1.enpc";

    PlayOneVideoActivity playOne(Intent intent) {
        return surfaceUp(Robolectric.buildActivity(PlayOneVideoActivity.class, intent).setup().get());
    }

    // a bonus video started as BrowseBonusActivity starts it plays decrypted and ends with OK
    @Test
    public void oneVideoPlaysDecryptedAndEndsWithOk() throws Exception {
        // Encrypted with the same key as the series files.
        File bonus = TestContent.write(new File(TestContent.storageRoot(), "ENPC/res/ETG/DVD 4.07/" + BONUS), video(BONUS), KEY);
        PlayOneVideoActivity one = playOne(new Intent(context, PlayOneVideoActivity.class)
                .putExtra("path_to_file", bonus.getPath()).putExtra("group_name", GROUP)
                .putExtra("libelle_serie", "BONUS\nVT 4.07").putExtra("inform_PP", false));
        assertPlayed(BONUS);
        // Past the 10 s end the screen is still open; it finishes within the next 3 s, so it waits
        // after the end before returning OK.
        idle(10100);
        assertTrue(!one.isFinishing());
        idle(3000);
        assertTrue(one.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
    }

    // the keys' result codes as ScreenSerie reads them, and a source that cannot be read
    @Test
    public void oneVideoKeysReturnTheirResultCodes() throws Exception {
        // Question 7 of series 2, with the extras a series screen passes for one video.
        File video = TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "2"), "q07.mp4"), video("q07.mp4"), KEY);
        Intent intent = new Intent(context, PlayOneVideoActivity.class).putExtra("path_to_file", video.getPath())
                .putExtra("group_name", GROUP).putExtra("libelle_serie", "S\u00e9rie 2").putExtra("numero_question", 7)
                .putExtra("simulated_video_path", "x/q072.mp4").putExtra("seq_mode", 0);
        // Each key paired with the result code it must give: right OK, left PLAY_PREVIOUS, back
        // BACK, menu CANCELED.
        int[][] keys = {{KeyEvent.KEYCODE_DPAD_RIGHT, Activity.RESULT_OK}, {KeyEvent.KEYCODE_DPAD_LEFT, ScreenSerie.PLAY_PREVIOUS},
                {KeyEvent.KEYCODE_BACK, ScreenSerie.BACK}, {KeyEvent.KEYCODE_MENU, Activity.RESULT_CANCELED}};
        for (int[] k : keys) {
            // A fresh activity per key, since each key finishes it.
            PlayOneVideoActivity one = playOne(intent);
            assertPlayed("q07.mp4");
            key(one, k[0]);
            // The finish follows the key after a delay of at most 250 ms.
            idle(250);
            assertTrue(one.isFinishing());
            assertEquals(k[1], shadowOf(one).getResultCode());
        }
        // The info provider throws for broken.mp4, so the player shows an alert instead of
        // playing; its positive button ends with OK.
        PlayOneVideoActivity one = playOne(new Intent(intent).putExtra("path_to_file", video.getParent() + "/broken.mp4"));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(one.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
    }

    /**
     * Live threads named as java.util.Timer names its threads, taken as a snapshot so a test can
     * compare before and after.
     */
    static java.util.Set<Thread> timers() {
        java.util.Set<Thread> timers = new java.util.HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) timers.add(t);
        return timers;
    }

    // the end-of-video pause's timer ends with the video screen when it is left before the pause
    @Test
    public void oneVideoLeftBeforeItsEndPauseStopsItsTimer() throws Exception {
        // Turns on the pause during videos, which starts the timer this test watches.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_pauseCoursVideo), true).commit();
        // This disc needs its own grant; its group_name below joins its three parts the same way.
        TestContent.grant(context, "ENPC", "PRO", "DVD 1", KEY);
        File video = TestContent.write(new File(TestContent.seriesFolder("ENPC", "PRO", "DVD 1", "1"), "q01.mp4"), video("q01.mp4"), KEY);
        // Timer threads already running, so only ones started by this screen are checked.
        java.util.Set<Thread> before = timers();
        org.robolectric.android.controller.ActivityController<PlayOneVideoActivity> c = Robolectric.buildActivity(PlayOneVideoActivity.class,
                new Intent(context, PlayOneVideoActivity.class).putExtra("path_to_file", video.getPath())
                        .putExtra("group_name", "ENPC_PRO_DVD 1").putExtra("inform_PP", false)).setup();
        surfaceUp(c.get());
        assertPlayed("q01.mp4");
        key(c.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(250);
        assertTrue(c.get().isFinishing());
        // Drives the finished activity through the rest of its lifecycle, where its timer must be
        // cancelled.
        c.pause().stop().destroy();
        java.util.Set<Thread> left;
        // A cancelled timer's thread ends asynchronously, so new timer threads are polled for up
        // to 3 s of real time.
        long end = System.currentTimeMillis() + 3000;
        do {
            Thread.sleep(50);
            left = timers();
            left.removeAll(before);
        } while (!left.isEmpty() && System.currentTimeMillis() < end);
        assertEquals(java.util.Collections.emptySet(), left);
    }

    /**
     * Each picture gets its own width, so shown identifies the picture on screen by width alone.
     */
    static final int[] WIDTHS = {17, 19, 23, 29}; // q07, r07, q40, r40 pictures

    /**
     * A real PNG from ImageIO: screen() makes BitmapFactory refuse invalid data, so a wrongly
     * decrypted picture would show nothing.
     */
    static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, 5, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static byte[] sound(String name) {
        // Same idea as video(): distinct plaintext per name, checked by sounds().
        return ("sound " + name + " ").repeat(300).getBytes();
    }

    /**
     * One timeline entry as JSON; n drops the first two characters, so "0107" gives "07", naming
     * q07.mp3, r07.mp3 and the given visuals, each at timing 0.
     */
    static String question(String num, String visual, String answerVisual) {
        String n = num.substring(2);
        return "{\"num_question\":\"" + num + "\",\"question_son\":\"q" + n + ".mp3\",\"reponse_son\":\"r" + n + ".mp3\","
                + "\"visuels_question\":[{\"nom\":\"" + visual + "\",\"timing\":\"0\"}],"
                + "\"visuels_reponse\":[{\"nom\":\"" + answerVisual + "\",\"timing\":\"0\"}]}";
    }

    /** A timeline series DVD 4.07/3: questions 7 and 40, pictures and sounds, all encrypted. */
    Series timelineSeries(String q40visual) throws Exception {
        // Series 3; its timeline.txt is encrypted like the media.
        File folder = TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "3");
        TestContent.write(new File(folder, "timeline.txt"), ("{\"datas\":[" + question("0107", "q07.png", "r07.png") + ","
                + question("0140", q40visual, "r40.png") + "]}").getBytes("UTF-8"), KEY);
        // For each picture, an mp3 of the same base name, so q07.png comes with q07.mp3.
        String[] pictures = {"q07.png", "r07.png", "q40.png", "r40.png"};
        for (int i = 0; i < 4; i++) {
            TestContent.write(new File(folder, pictures[i]), png(WIDTHS[i]), KEY);
            TestContent.write(new File(folder, pictures[i].replace("png", "mp3")), sound(pictures[i].replace("png", "mp3")), KEY);
        }
        // Only used when question 40's visual is "q40.mp4".
        TestContent.write(new File(folder, "q40.mp4"), video("q40.mp4"), KEY);
        return new Series(context, "ENPC", "ETG", "DVD 4.07", folder);
    }

    /**
     * Widths of the pictures in the order play() saw them change.
     */
    final List<Integer> shown = new ArrayList<>();
    /**
     * Compared by identity, so a picture decoded again into a new bitmap counts again.
     */
    android.graphics.Bitmap lastShown;

    /** Runs the looper for ms of player time, noting each picture put on screen (by its width). */
    void play(Activity screen, long ms) {
        android.widget.ImageView image = screen.findViewById(R.id.image_question);
        for (long t = 0; t < ms && !screen.isFinishing(); t += 100) {
            idle(100);
            if (image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
                if (b != lastShown) shown.add((lastShown = b).getWidth());
            }
        }
    }

    /** What the MediaPlayers were handed: raw sounds by name, the server's files by name and checked decrypted. */
    List<String> sounds() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            String s = sources.get(i);
            if (s.startsWith("http://")) {
                String name = s.substring(s.lastIndexOf('/') + 1);
                // Server files must match their plaintext, as in assertPlayed.
                assertArrayEquals(name, sound(name), served.get(i));
                names.add(name);
            } else {
                names.add(context.getResources().getResourceEntryName(Integer.parseInt(s.substring(s.lastIndexOf('/') + 1))));
            }
        }
        return names;
    }

    /**
     * AsyncTasks run on the calling thread, so their work happens inside each idle step.
     */
    ScreenSerie screen(Intent intent) {
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        return Robolectric.buildActivity(ScreenSerie.class, intent).setup().get();
    }

    // a timeline series in examination order: decrypted pictures and sounds, a video visual, the end choice
    @Test
    public void timelineSeriesShowsAndPlaysItsDecryptedMediaInExaminationOrder() throws Exception {
        // The q40 visual is a video, so the screen hands it to PlayOneVideoActivity.
        Intent intent = startPlayer(timelineSeries("q40.mp4"), 0);
        assertEquals(ScreenSerie.class.getName(), intent.getComponent().getClassName());
        ScreenSerie screen = screen(intent);
        // 40 s covers number 7, its question, number 40, its question and the 13 s answer time.
        play(screen, 40000); // number, question, 13 s answer time
        ShadowActivity.IntentForResult video = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PlayOneVideoActivity.class.getName(), video.intent.getComponent().getClassName());
        // The video is taken from the share directory the screen was given, as the second
        // question.
        assertEquals(intent.getStringExtra("share_dir_name") + "/q40.mp4", video.intent.getStringExtra("path_to_file"));
        assertEquals(2, video.intent.getIntExtra("numero_question", 0));
        // OK from the video lets the screen go on to the end choice; button 0 plays the answers.
        shadowOf(screen).receiveResult(video.intent, Activity.RESULT_OK, null);
        answer(screen, 0, false);
        play(screen, 80000);
        // Number sound q7, question sounds, then a 4 s silence before each answer; question 40 has
        // no sound played here since its visual is the video.
        assertEquals(java.util.Arrays.asList("q7", "q07.mp3", "silence4secondes", "r07.mp3", "silence4secondes", "r40.mp3"), sounds());
        // 17 appears twice because q07's picture is shown as two separate bitmaps before r07 (19)
        // and r40 (29).
        assertEquals(java.util.Arrays.asList(17, 17, 19, 29), shown);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    // educational, answers and one-answer orders
    @Test
    public void timelineSeriesFollowsEachSequenceMode() throws Exception {
        // The mode given here is replaced by each loop's seq_mode extra.
        Intent intent = startPlayer(timelineSeries("q40.png"), 1);
        String[][] sounds = {
                {"q7", "q07.mp3", "silence4secondes", "r07.mp3", "q40", "q40.mp3", "silence4secondes", "r40.mp3"},
                {"silence4secondes", "r07.mp3", "silence4secondes", "r40.mp3"},
                {"silence4secondes", "r40.mp3"}};
        // Widths expected per mode, in the same order as sounds above: 17 q07, 19 r07, 23 q40, 29
        // r40.
        Integer[][] pictures = {{17, 17, 19, 23, 23, 29}, {17, 19, 23, 29}, {23, 29}};
        // Modes 1 educational, 2 answers only, 3 one answer; play_one_answer 1 picks question 40,
        // whose answer alone mode 3 plays.
        for (int mode = 1; mode <= 3; mode++) {
            // The lists are cleared per run because the fixture is shared across all three.
            sources.clear();
            served.clear();
            shown.clear();
            org.robolectric.android.controller.ActivityController<ScreenSerie> c = Robolectric.buildActivity(ScreenSerie.class,
                    new Intent(intent).putExtra("seq_mode", mode).putExtra("play_one_answer", 1));
            // Set before setup, since onCreate may already start tasks and decode pictures.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
            ScreenSerie screen = c.setup().get();
            play(screen, 120000);
            assertEquals("mode " + mode, java.util.Arrays.asList(sounds[mode - 1]), sounds());
            assertEquals("mode " + mode, java.util.Arrays.asList(pictures[mode - 1]), shown);
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // Destroying the screen stops its players before the next mode starts.
            c.pause().stop().destroy();
        }
    }

    // a player seeking asks the local server for a byte range: it must get the decrypted bytes from there on
    @Test
    public void aByteRangeOfAnEncryptedVideoIsServedDecrypted() throws Exception {
        File bonus = TestContent.write(new File(TestContent.storageRoot(), "ENPC/res/ETG/DVD 4.07/" + BONUS), video(BONUS), KEY);
        // Playing the bonus starts the local server and records its URL as the first source.
        playOne(new Intent(context, PlayOneVideoActivity.class).putExtra("path_to_file", bonus.getPath())
                .putExtra("group_name", GROUP).putExtra("libelle_serie", "BONUS").putExtra("inform_PP", false));
        HttpURLConnection c = (HttpURLConnection) new URL(sources.get(0)).openConnection();
        // Asks from byte 3 000 to the end, as a player seeking would.
        c.setRequestProperty("Range", "bytes=3000-");
        c.setReadTimeout(5000);
        // 206 is Partial Content: the server honours the range.
        assertEquals(206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            byte[] all = video(BONUS);
            // The decrypted bytes must start at plaintext offset 3 000, for example 6 000 bytes of
            // the 9 000-byte bonus.
            assertArrayEquals(java.util.Arrays.copyOfRange(all, 3000, all.length), in.readAllBytes());
        }
        // A file outside the storage's ENPC folder is not served.
        TestContent.write(new File(TestContent.storageRoot(), "other.txt"), "other");
        // The dot-dot segments climb from the bonus's folder to the storage root, outside the
        // served folder; the server answers 500 instead of the file.
        HttpURLConnection out = (HttpURLConnection) new URL(sources.get(0).replace(BONUS, "../../../../other.txt")).openConnection();
        out.setReadTimeout(5000);
        assertEquals(500, out.getResponseCode());
    }

    // with instructions, the plain consignes video opens the playlist, played from its path, and the pause moves one on
    @Test
    public void instructionsPlayUnencryptedFirstAndShiftTheQuestionPause() throws Exception {
        Series series = videoSeries();
        // Written without the key, so it is played unencrypted.
        File consignes = TestContent.write(new File(TestContent.storageRoot(), "ENPC/res/category/ENPC_ETG_consignes.mp4"), "plain");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument 1 puts the instructions video first.
        PlayerUtils.startPlayer(host, new SeriesManager(context), series, 0, 1);
        PlayActivity play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get());
        // The plain file is played from its path, not through the local server.
        assertEquals(consignes.getPath(), sources.get(0));
        // After the instructions end, the questions follow in examination order, and the choice
        // still comes after the last question.
        idle(10100);
        assertPlayed("q_s_01.mp4");
        idle(10100);
        assertPlayed("q_s_02.mp4");
        idle(10100);
        answer(play, 0, false);
        assertPlayed("r_s_01.mp4");
    }

    // right moves to the next question, left within 5 s back; at the last question the grid ends with OK, quit with CANCELED
    @Test
    public void timelineKeysAndEndChoices() throws Exception {
        Intent intent = startPlayer(timelineSeries("q40.png"), 0);
        // Button 1 (grid) should end with OK, button 2 with CANCELED.
        for (int button = 1; button <= 2; button++) {
            sources.clear();
            served.clear();
            org.robolectric.android.controller.ActivityController<ScreenSerie> c = Robolectric.buildActivity(ScreenSerie.class, intent);
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            ScreenSerie screen = c.setup().get();
            // Each key cuts in before a question sound, so only the number sounds are recorded:
            // q7, q40, back to q7, q40.
            key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(screen, KeyEvent.KEYCODE_DPAD_LEFT);
            key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(java.util.Arrays.asList("q7", "q40", "q7", "q40"), sounds());
            // Right at the last question opens the end choice.
            key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
            answer(screen, button, false);
            assertTrue(screen.isFinishing());
            assertEquals(button == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            c.pause().stop().destroy();
        }
    }

    // a question sound the player cannot prepare (missing or corrupt on the box) is passed over, not replayed
    @Test
    public void aQuestionSoundThatCannotBePreparedIsPassedOver() throws Exception {
        Intent intent = startPlayer(timelineSeries("q40.png"), 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer's shadow as it is created, so the executor below can reach
        // them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ScreenSerie screen = screen(intent);
        // Before each AsyncTask runs, a player holding q07.mp3 in INITIALIZED is put in ERROR,
        // making its prepare fail.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            for (ShadowMediaPlayer p : players) {
                if (p.getState() == ShadowMediaPlayer.State.INITIALIZED && ReflectionHelpers.getField(p.getDataSource(), "dataSource").toString().endsWith("q07.mp3")) {
                    p.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                    p.setState(ShadowMediaPlayer.State.ERROR); // prepare() fails
                }
            }
            task.run();
        });
        // 50 s covers number 7, its failed question, number 40, its question and the 13 s answer
        // time.
        play(screen, 50000); // number 7, its failed question, number 40, its question, 13 s answer time
        // q07.mp3 is recorded once and never retried; the screen goes on to question 40 and then
        // the end choice.
        assertEquals(java.util.Arrays.asList("q7", "q07.mp3", "q40", "q40.mp3"), sounds());
        assertEquals(FinQuestionActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // educational mode plays each answer after its question, answers mode the answers alone; neither stops to ask
    @Test
    public void otherModesPlayTheirOrderWithoutTheEndChoice() throws Exception {
        Series series = videoSeries();
        // Educational order pairs each question with its answer; answers mode plays only the
        // answers.
        String[][] orders = {{"q_s_01.mp4", "r_s_01.mp4", "q_s_02.mp4", "r_s_02.mp4"}, {"r_s_01.mp4", "r_s_02.mp4"}};
        for (int mode = 1; mode <= 2; mode++) {
            // A new player per mode with the same series.
            PlayActivity play = surfaceUp(Robolectric.buildActivity(PlayActivity.class, startPlayer(series, mode)).setup().get());
            for (String name : orders[mode - 1]) {
                assertPlayed(name);
                idle(10100);
            }
            // Neither mode started FinQuestionActivity; both end with OK after their last video.
            assertEquals(null, shadowOf(play).getNextStartedActivityForResult());
            assertTrue(play.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        }
    }
}
