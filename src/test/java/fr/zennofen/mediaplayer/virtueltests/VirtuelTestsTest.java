/*
 * Drives VirtuelTestsActivity through its fragments under Robolectric. Tests create publisher and
 * group folders with TestContent, grant some of them, open the activity with a publisher filter,
 * click views, and check which fragment fills the container and which activities are started for
 * result. Started activities never run: results are fed back with receiveResult, and the loop wait
 * screen is built from its own intent with the clock advanced by idleFor. The helpers chain as
 * follows: enpcGroup makes content, open builds and idles the activity, openSeries reaches the
 * player configuration, and nextPlay pops and checks the next started intent.
 */
package fr.zennofen.mediaplayer.virtueltests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Checkable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.zennofen.mediaplayer.PlayActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.TestContent;
import fr.zennofen.mediaplayer.LoopWaitScreenActivity;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.virtueltests.answers.AnswersFragment;
import fr.zennofen.mediaplayer.virtueltests.library.LibraryFragment;
import fr.zennofen.mediaplayer.virtueltests.listseries.ListSeriesFragment;
import fr.zennofen.mediaplayer.virtueltests.playerconfig.PlayerConfigFragment;
import fr.zennofen.mediaplayer.virtueltests.reglementaire.ReglementaireFragment;
import fr.zennofen.mediaplayer.virtueltests.series.SeriesFragment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Virtual tests as MainActivity's tests button opens them: the carousel of held groups, the
 * series screens, the player configuration, the answers and the loop mode.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuelTestsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test starts from TestContent's initialised state.
        TestContent.initialized(context);
    }

    /** A held ENPC group with regular series 1, 2 and theme series L, C, each with a catalog and videos. */
    private File enpcGroup(String group) throws Exception {
        // Each of the four series gets a catalog of two tab-separated lines, 1→"A" and 2→"BD",
        // plus two question/response video pairs. The answers grids in later tests therefore count
        // 2 and show "BD" at position 1.
        for (String id : new String[]{"1", "2", "L", "C"}) {
            File folder = TestContent.seriesFolder("ENPC", "ETG", group, id);
            TestContent.write(new File(folder, "catalog.txt"), "1\tA\n2\tBD\n");
            for (String name : new String[]{"q_s_01.mp4", "r_s_01.mp4", "q_s_02.mp4", "r_s_02.mp4"}) {
                TestContent.write(new File(folder, name), "video");
            }
        }
        // Only granted groups are held; the carousel test shows an ungranted folder being left
        // out.
        TestContent.grant(context, "ENPC", "ETG", group, "key");
        // The group's path under the storage root. Tests append a series id to it to build the
        // expected playlist paths.
        return new File(TestContent.storageRoot(), "ENPC/series/ENPC/ETG/" + group);
    }

    /**
     * setup() runs the create, start and resume steps; idling afterwards lets work posted to the
     * main looper during setup finish before the caller looks at views.
     */
    private ActivityController<VirtuelTestsActivity> open(String publisher) {
        ActivityController<VirtuelTestsActivity> controller = Robolectric.buildActivity(VirtuelTestsActivity.class,
                new Intent(context, VirtuelTestsActivity.class).putExtra("publisher_filter", publisher)).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        // The cast assumes the id names a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment shown(VirtuelTestsActivity activity) {
        // The fragment now in the container is the current screen; tests compare its class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Set<String> visibleTitles(Activity activity) {
        Set<String> titles = new HashSet<>();
        // Five cover slots: the centre and two on each side. Only visible slots add their titles,
        // so three held groups give three titles, and the set ignores their order.
        int[][] covers = {{R.id.cover_minus_two, R.id.cover_minus_two_title}, {R.id.cover_minus_one, R.id.cover_minus_one_title},
                {R.id.cover_central, R.id.cover_central_title}, {R.id.cover_plus_one, R.id.cover_plus_one_title},
                {R.id.cover_plus_two, R.id.cover_plus_two_title}};
        for (int[] cover : covers) {
            if (activity.findViewById(cover[0]).getVisibility() == View.VISIBLE) titles.add(text(activity, cover[1]));
        }
        return titles;
    }

    @Test
    public void carouselShowsTheHeldGroupsTurnsAndOpensTheGroupsSeries() throws Exception {
        enpcGroup("DVD 4.01");
        enpcGroup("DVD 4.02");
        enpcGroup("DVD 4.03");
        // This fourth folder is not granted, and its title is missing from the expected set.
        TestContent.seriesFolder("ENPC", "ETG", "DVD 4.09", "1");
        VirtuelTestsActivity activity = open("ENPC").get();

        // Titles are the group names without their "DVD " prefix.
        assertEquals(new HashSet<>(Arrays.asList("4.01", "4.02", "4.03")), visibleTitles(activity));
        // The right neighbour and the centre are recorded first: turning right must bring the
        // neighbour to the centre, and turning left must bring the old centre back.
        String next = text(activity, R.id.cover_plus_one_title);
        String previous = text(activity, R.id.cover_central_title);
        // The D-pad focus is on the jacket (Robolectric's activity reports the focus it is given).
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.cover_central_image));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(next, text(activity, R.id.cover_central_title));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(previous, text(activity, R.id.cover_central_title));

        // Clicking the centre jacket opens the series screen of the centred group, whose
        // breadcrumb starts with "VT " and that group's title.
        activity.findViewById(R.id.cover_central_image).performClick();
        idle();
        assertTrue(shown(activity) instanceof SeriesFragment);
        assertTrue(text(activity, R.id.tvBreadcrumb2).startsWith("VT " + previous));
        GridView regular = activity.findViewById(R.id.gvRegularSeries);
        GridView themes = activity.findViewById(R.id.gvThemeSeries);
        // Series 1 and 2 fill the regular grid, with 1 titled "SÉRIE 1"; L and C fill the theme
        // grid.
        assertEquals("SÉRIE 1", ((Series) regular.getItemAtPosition(0)).getTitle());
        assertEquals(2, regular.getCount());
        assertEquals("L", ((Series) themes.getItemAtPosition(0)).getId());
        assertEquals(2, themes.getCount());
    }

    /** Opens the held ENPC group's series screen and taps its regular series at index. */
    private VirtuelTestsActivity openSeries(int index) {
        VirtuelTestsActivity activity = open("ENPC").get();
        activity.findViewById(R.id.cover_central_image).performClick();
        idle();
        GridView regular = activity.findViewById(R.id.gvRegularSeries);
        // Clicks the item at the given position with no view, passing the adapter's id for that
        // position.
        regular.performItemClick(null, index, regular.getItemIdAtPosition(index));
        idle();
        assertTrue(shown(activity) instanceof PlayerConfigFragment);
        return activity;
    }

    private static Intent nextPlay(VirtuelTestsActivity activity, Class<?> expected, int requestCode) {
        // Pops the next activity started for result; assertNotNull fails when none was started.
        // Tests expect request code 1 for PlayActivity and 2 for the loop wait screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so posted fragment transactions have run before the caller
        // asserts.
        idle();
    }

    @Test
    public void playerConfigTogglesSetTheModesAndContinueStartsThePlayerWithThem() throws Exception {
        File group = enpcGroup("DVD 4.01");
        // The ENPC_ETG instructions video under res/category is the one that opens the playlist
        // once the instructions mode is set to "with".
        TestContent.write(new File(TestContent.storageRoot(), "ENPC/res/category/ENPC_ETG_consignes.mp4"), "consignes");
        VirtuelTestsActivity activity = openSeries(0);
        assertEquals("VT 4.01 > SÉRIE 1", text(activity, R.id.tvBreadcrumb2));
        // Examination mode is checked by default. Choosing educational unchecks it, so the
        // sequence toggles act as a group.
        assertTrue(((Checkable) activity.findViewById(R.id.tib_sequence_mode_examination)).isChecked());

        click(activity, R.id.tib_sequence_mode_educational);
        click(activity, R.id.tib_instructions_mode_with);
        assertFalse(((Checkable) activity.findViewById(R.id.tib_sequence_mode_examination)).isChecked());
        click(activity, R.id.btnContinue);

        Intent play = nextPlay(activity, PlayActivity.class, 1);
        String dir = new File(group, "1").getPath() + File.separator;
        // The expected order is the instructions video, then each question followed by its
        // response, in file-name order.
        assertArrayEquals(new String[]{new File(TestContent.storageRoot(), "ENPC/res/category/ENPC_ETG_consignes.mp4").getPath(),
                dir + "q_s_01.mp4", dir + "r_s_01.mp4", dir + "q_s_02.mp4", dir + "r_s_02.mp4"}, play.getStringArrayExtra("playlist"));
        assertEquals(1, play.getIntExtra("seq_mode", -1));
        // With the default examination mode the next test gets pause_at 1; the educational choice
        // here leaves that extra out.
        assertFalse(play.hasExtra("pause_at"));
    }

    @Test
    public void afterASeriesTheAnswersShowTheCatalogAndReplayOneOrAll() throws Exception {
        String dir = new File(enpcGroup("DVD 4.01"), "1").getPath() + File.separator;
        VirtuelTestsActivity activity = openSeries(0);
        click(activity, R.id.btnContinue);
        Intent play = nextPlay(activity, PlayActivity.class, 1);
        assertEquals(1, play.getIntExtra("pause_at", -1));
        // Hands RESULT_OK back as if PlayActivity had finished, which replaces the configuration
        // with the answers screen.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
        idle();

        assertTrue(shown(activity) instanceof AnswersFragment);
        GridView answers = activity.findViewById(R.id.gvResults);
        assertEquals(2, answers.getCount());
        assertEquals("BD", ((Series.Answer) answers.getItemAtPosition(1)).getAnswers());

        // Tapping answer 1 replays only the second response video. btnPlayAnswers plays every
        // response in catalog order.
        answers.performItemClick(null, 1, 1);
        assertArrayEquals(new String[]{dir + "r_s_02.mp4"}, nextPlay(activity, PlayActivity.class, 1).getStringArrayExtra("playlist"));
        click(activity, R.id.btnPlayAnswers);
        assertArrayEquals(new String[]{dir + "r_s_01.mp4", dir + "r_s_02.mp4"},
                nextPlay(activity, PlayActivity.class, 1).getStringArrayExtra("playlist"));
    }

    @Test
    public void loopModeShowsTheCodeMobileCountsDownThenPlaysTheNextSeries() throws Exception {
        // Series 2 is the one the loop should play after series 1.
        String dir = new File(enpcGroup("DVD 4.01"), "2").getPath() + File.separator;
        // Each line maps group/series to a mobile code. The preference set next turns on its
        // display.
        TestContent.write(new File(TestContent.storageRoot(), "ENPC/res/category/ENPC_ETG_codemobile.txt"), "DVD 4.01/1:ABC12\nDVD 4.01/2:XYZ34\n");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_showCodeMobile), true).commit();
        VirtuelTestsActivity activity = openSeries(0);
        // In loop mode, Continue first starts the wait screen with request code 2 instead of the
        // player.
        click(activity, R.id.tib_play_mode_loop);
        click(activity, R.id.btnContinue);

        Intent wait = nextPlay(activity, LoopWaitScreenActivity.class, 2);
        // The wait screen is built from the intent it was given. It counts down from 15 s and
        // shows 10 s after 5 s; 11 more seconds, 16 in all, pass the end, so it finishes, and its
        // result code is fed back.
        ActivityController<LoopWaitScreenActivity> waitScreen = Robolectric.buildActivity(LoopWaitScreenActivity.class, wait).setup();
        assertEquals("Code mobile : ABC12", text(waitScreen.get(), R.id.codeMobile));
        assertEquals("La série démarrera automatiquement dans 15s", text(waitScreen.get(), R.id.decompte));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("La série démarrera automatiquement dans 10s", text(waitScreen.get(), R.id.decompte));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(waitScreen.get().isFinishing());
        shadowOf(activity).receiveResult(wait, shadowOf(waitScreen.get()).getResultCode(), null);
        idle();

        // After the first series' PlayActivity returns OK, a second wait screen shows series 2's
        // code, the two answers of the series just played and a countdown of 4mn 59s. 300 s of
        // clock is enough for it to finish, and then series 2 plays from its first question.
        Intent play = nextPlay(activity, PlayActivity.class, 1);
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
        idle();
        wait = nextPlay(activity, LoopWaitScreenActivity.class, 2);
        waitScreen = Robolectric.buildActivity(LoopWaitScreenActivity.class, wait).setup();
        assertEquals("Code mobile : XYZ34", text(waitScreen.get(), R.id.codeMobile));
        assertEquals(2, ((GridView) waitScreen.get().findViewById(R.id.gvResults)).getCount());
        assertEquals("La prochaine série démarrera automatiquement dans 4mn 59s", text(waitScreen.get(), R.id.decompte));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue(waitScreen.get().isFinishing());
        shadowOf(activity).receiveResult(wait, shadowOf(waitScreen.get()).getResultCode(), null);
        idle();
        assertEquals(dir + "q_s_01.mp4", nextPlay(activity, PlayActivity.class, 1).getStringArrayExtra("playlist")[0]);
    }

    @Test
    public void withNoHeldGroupTheNoContentDialogClosesTheScreen() throws Exception {
        // An ungranted folder leaves no held group, so opening shows the no-content dialog, and
        // its positive button finishes the activity.
        TestContent.seriesFolder("ENPC", "ETG", "DVD 4.01", "1");
        VirtuelTestsActivity activity = open("ENPC").get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherPublishersOpenTabbedListsAndFifteenThemeGroupsTheReglementaireGrid() throws Exception {
        // A PRO group with series 1, 2, 3, G and T opens the tabbed list. The default tab shows
        // three items starting with "1", and the theme tab shows two starting with "G".
        for (String id : new String[]{"1", "2", "3", "G", "T"}) TestContent.seriesFolder("PRO", "BCR", "DVD 1", id);
        TestContent.grant(context, "PRO", "BCR", "DVD 1", "key");
        VirtuelTestsActivity activity = open("PRO").get();
        click(activity, R.id.cover_central_image);
        assertTrue(shown(activity) instanceof ListSeriesFragment);
        GridView series = activity.findViewById(R.id.gvSeries);
        assertEquals("1", ((Series) series.getItemAtPosition(0)).getId());
        assertEquals(3, series.getCount());
        click(activity, R.id.button_theme);
        assertEquals("G", ((Series) series.getAdapter().getItem(0)).getId());
        assertEquals(2, series.getAdapter().getCount());

        // A second ENPC group of fifteen ids, the only held ENPC group in this test, so it sits in
        // the centre. The reglementaire grid counts 14 themes, and the evaluation button goes to
        // the player configuration with EXAM as the item to play.
        for (String id : "S1 S2 S3 S4 S5 P1 P2 C1 C2 A1 A2 R1 R2 V EXAM".split(" ")) TestContent.seriesFolder("ENPC", "ETG", "DVD R", id);
        TestContent.grant(context, "ENPC", "ETG", "DVD R", "key");
        activity = open("ENPC").get();
        click(activity, R.id.cover_central_image);
        assertTrue(shown(activity) instanceof ReglementaireFragment);
        assertEquals(14, ((GridView) activity.findViewById(R.id.gridview_themes)).getCount());
        click(activity, R.id.button_evaluation);
        assertTrue(shown(activity) instanceof PlayerConfigFragment);
        assertEquals("EXAM", activity.getItemToPlay().getId());
    }

    @Test
    public void showModeResultOpensTheAnswersWithoutPlayingAndBackSkipsTheConfiguration() throws Exception {
        // Taps the second regular series. The result show mode then goes straight to its two
        // answers without starting any activity.
        enpcGroup("DVD 4.01");
        VirtuelTestsActivity activity = openSeries(1);
        click(activity, R.id.tib_show_mode_result);
        click(activity, R.id.btnContinue);
        assertTrue(shown(activity) instanceof AnswersFragment);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(2, ((GridView) activity.findViewById(R.id.gvResults)).getCount());

        // Back from those answers returns to the series screen, so the player configuration is not
        // shown again.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof SeriesFragment);
    }

    @Test
    public void aSeriesPlayedAtLaunchShowsItsAnswersAndBackReturnsToTheLibrary() throws Exception {
        enpcGroup("DVD 4.01");
        // The group and element extras start series 1 at launch with no click. After its OK result
        // the answers appear, and back from them leads to the library rather than the series
        // screen.
        VirtuelTestsActivity activity = Robolectric.buildActivity(VirtuelTestsActivity.class, new Intent(context, VirtuelTestsActivity.class)
                .putExtra("publisher_filter", "ENPC").putExtra("group", "DVD 4.01").putExtra("element", "1")).setup().get();
        idle();
        Intent play = nextPlay(activity, PlayActivity.class, 1);
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, null);
        idle();
        assertTrue(shown(activity) instanceof AnswersFragment);

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof LibraryFragment);
    }
}
