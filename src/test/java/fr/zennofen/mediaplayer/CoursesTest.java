/*
 * Drives the bonus, course and module screens the way a user would: each test writes encrypted
 * content through TestContent, opens an activity with its intent, clicks grid or list items and
 * follows the intent each click starts. Playback is checked end to end by taking the URL handed to
 * the shadow media player, or the URL loaded in the course WebView, and fetching it over HTTP to
 * compare with the plaintext written. The ShadowMediaPlayer listeners set in setUp record every
 * player created, so playedUrl can read the latest one; courseContent builds the shared course and
 * module tree.
 */
package fr.zennofen.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bonus videos, courses and modules, each opened with the intent its caller sends, their media
 * served decrypted by the app's local HttpServer.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    private Application app;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source is reported as 1000 ms long with no preparation delay, so players can
        // prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are collected in creation order; playedUrl reads the last one, the one the
        // activity just created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private Intent nextStarted() {
        // Pops the oldest started intent not yet read, or null when none is left, so each call
        // checks the next navigation step.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, and idling the main looper
        // then runs what it posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> items(AdapterView<?> view) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Items are compared in their string form, so the grid adapters must return items
            // whose string form is the shown label.
            items.add(String.valueOf(view.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void click(AdapterView<?> view, String item) {
        // The item must be listed; its index is used as both position and id.
        int position = items(view).indexOf(item);
        view.performItemClick(((ListAdapter) view.getAdapter()).getView(position, null, view), position, position);
    }

    /** Makes the player's surface, as the window does, and answers what the player was given. */
    private String playedUrl(Activity player) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) player.findViewById(R.id.surface))).getFakeSurfaceHolder();
        // Callbacks are copied first so one that adds or removes callbacks while handling
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        DataSource source = players.get(players.size() - 1).getDataSource();
        // The URL the player was given is read by reflection from the private dataSource field of
        // Robolectric's DataSource.
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(source);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five-second timeouts make a local server that does not answer fail the test instead of
        // hanging it.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void bonusOfEachHeldDvdIsListedAndPlaysDecrypted() throws Exception {
        TestContent.grant(app, "ENPC", "ETG", "DVD 4.07", "k407");
        // Both bonus files are written under their own key, but only DVD 4.07 is granted, so the
        // grid lists just "4.07", the DVD title without its "DVD " prefix.
        TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "Z"), "BONUS4.07.enpc"), "bonus 4.07".getBytes(), "k407");
        TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.08", "Z"), "BONUS4.08.enpc"), "bonus 4.08".getBytes(), "k408");

        BrowseBonusActivity bonus = open(BrowseBonusActivity.class, new Intent(app, BrowseBonusActivity.class)
                .putExtra("publisher_filter", "ENPC").putExtra("category_filter", "ETG"));
        GridView grid = bonus.findViewById(R.id.gvBrowseBonus);
        assertEquals(List.of("4.07"), items(grid));

        click(grid, "4.07");
        Intent play = nextStarted();
        assertEquals(PlayOneVideoActivity.class.getName(), play.getComponent().getClassName());
        PlayOneVideoActivity player = open(PlayOneVideoActivity.class, play);
        // The played URL is fetched as is, so the local server must return the decrypted text, not
        // the stored bytes.
        assertEquals("bonus 4.07", fetch(playedUrl(player)));
    }

    private void courseContent() throws Exception {
        for (String course : new String[]{"COURS 1", "COURS 2 A", "COURS 2 B", "COURS 3"}) {
            // Each course is written under key "key " plus its title; COURS 3 gets a page but no
            // right, so it must never be listed.
            String key = "key " + course;
            if (!course.equals("COURS 3")) {
                TestContent.grant(app, "ENPC", "ETG", course, key);
            }
            File page = new File(TestContent.storageRoot(), "ENPC/series/ENPC/ETG/" + course + "/COURS/index.html");
            TestContent.write(page, ("<html>" + course + "</html>").getBytes(), key);
        }
        TestContent.grant(app, "ENPC", "ETG", "MDL 1", "kmdl");
        File module = TestContent.seriesFolder("ENPC", "ETG", "MDL 1", "1");
        // A module folder holds a pipe-separated header followed by its video names; the scenario
        // folder holds its own header followed by a choice line.
        TestContent.write(new File(module, "mdl1.txt"), "Panneaux|S|1|1|1|1|1| 1|1|90\nv1.mp4\n");
        TestContent.write(new File(module, "v1.mp4"), "module video".getBytes(), "kmdl");
        File scenario = TestContent.seriesFolder("ENPC", "ETG", "MDL 1", "2");
        TestContent.write(new File(scenario, "sce1.txt"), "Choisir|2|1|60\nv1|Freiner|v2\n");
        TestContent.write(new File(scenario, "v1.mp4"), "scenario".getBytes(), "kmdl");
        // The category properties file supplies the title the module screen receives, checked as
        // "Le code" below.
        TestContent.write(new File(TestContent.storageRoot(), "ENPC/res/category/ENPC_ETG_prps.txt"), "titre:Le code\n");
    }

    @Test
    public void coursesListByCategoryAndLevelAndACourseIsServedDecrypted() throws Exception {
        courseContent();
        BrowseCoursActivity top = open(BrowseCoursActivity.class, new Intent(app, BrowseCoursActivity.class).putExtra("publisher_filter", "ENPC"));
        GridView grid = top.findViewById(R.id.gvBrowseCours);
        // The top level shows one entry per category and kind, courses and modules, named
        // category_kind.
        assertEquals(List.of("ETG_COURS", "ETG_MDL"), items(grid));
        // One header: the Virtuel'Cours logo, with no text of the layout's written over it.
        TextView header = top.findViewById(R.id.tvBreadcrumb1);
        assertNotNull(header.getBackground());
        assertEquals("", header.getText().toString());

        click(grid, "ETG_COURS");
        BrowseCoursActivity level1 = open(BrowseCoursActivity.class, nextStarted());
        grid = level1.findViewById(R.id.gvBrowseCours);
        // COURS 2 A and COURS 2 B share the prefix COURS 2, which becomes one entry with its own
        // level; COURS 3 is absent for lack of a right.
        assertEquals(List.of("COURS 1", "COURS 2"), items(grid));

        click(grid, "COURS 2");
        BrowseCoursActivity level2 = open(BrowseCoursActivity.class, nextStarted());
        grid = level2.findViewById(R.id.gvBrowseCours);
        assertEquals(List.of("COURS 2 A", "COURS 2 B"), items(grid));

        click(grid, "COURS 2 B");
        Intent course = nextStarted();
        assertEquals(CoursActivity.class.getName(), course.getComponent().getClassName());
        CoursActivity cours = open(CoursActivity.class, course);
        // The course page is the first child of the content view, and the URL it last loaded must
        // serve the decrypted page.
        WebView page = (WebView) ((android.view.ViewGroup) cours.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("<html>COURS 2 B</html>", fetch(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void aTopEntryWhoseFolderIsACourseOpensItDecrypted() throws Exception {
        courseContent();
        // Granting a folder named COURS makes the category entry itself a course, so one click
        // opens CoursActivity instead of another level.
        TestContent.grant(app, "ENPC", "ETG", "COURS", "kcours");
        TestContent.write(new File(TestContent.storageRoot(), "ENPC/series/ENPC/ETG/COURS/COURS/index.html"), "<html>COURS</html>".getBytes(), "kcours");
        BrowseCoursActivity top = open(BrowseCoursActivity.class, new Intent(app, BrowseCoursActivity.class).putExtra("publisher_filter", "ENPC"));
        click(top.findViewById(R.id.gvBrowseCours), "ETG_COURS");
        CoursActivity cours = open(CoursActivity.class, nextStarted());
        WebView page = (WebView) ((android.view.ViewGroup) cours.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("<html>COURS</html>", fetch(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void aSingleCourseCategoryIsShownAndASingleModuleCategoryOpensItsModules() throws Exception {
        TestContent.grant(app, "ENPC", "ETG", "COURS 1", "k1");
        TestContent.seriesFolder("ENPC", "ETG", "COURS 1", "COURS");
        BrowseCoursActivity courses = open(BrowseCoursActivity.class, new Intent(app, BrowseCoursActivity.class).putExtra("publisher_filter", "ENPC"));
        assertEquals(List.of("COURS"), items(courses.findViewById(R.id.gvBrowseCours)));
        // A publisher with a single course still gets the grid, and the activity stays open.
        assertFalse(courses.isFinishing());

        TestContent.grant(app, "MOTO", "ETM", "MDL 1", "k2");
        TestContent.seriesFolder("MOTO", "ETM", "MDL 1", "1");
        BrowseCoursActivity modules = open(BrowseCoursActivity.class, new Intent(app, BrowseCoursActivity.class).putExtra("publisher_filter", "MOTO"));
        // A publisher with only modules skips the grid: the browser starts BrowseModulesActivity
        // and finishes itself.
        assertEquals(BrowseModulesActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(modules.isFinishing());
    }

    @Test
    public void moduleEntryOpensTheModulesAndAModulePlaysDecrypted() throws Exception {
        courseContent();
        BrowseCoursActivity top = open(BrowseCoursActivity.class, new Intent(app, BrowseCoursActivity.class).putExtra("publisher_filter", "ENPC"));
        click(top.findViewById(R.id.gvBrowseCours), "ETG_MDL");
        Intent modules = nextStarted();
        assertEquals(BrowseModulesActivity.class.getName(), modules.getComponent().getClassName());
        // The title extra comes from the titre entry of the category properties file.
        assertEquals("Le code", modules.getStringExtra("title"));

        BrowseModulesActivity browse = open(BrowseModulesActivity.class, modules);
        ExpandableListView list = browse.findViewById(R.id.lvModules);
        // Group names end with a duration set off by a non-breaking space.
        assertEquals("Séance 1 (2\u00a0min)", groupName(list.getExpandableListAdapter(), 0));
        list.expandGroup(0);
        // With group 0 expanded, flat position 1 is its first child, the module row.
        list.performItemClick(null, 1, 0);
        Intent play = nextStarted();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // A plain module sends no scenario, unlike the scenario module checked in the next test.
        assertNull(play.getSerializableExtra(PlayActivity.EXTRA_SCENARIO));
        PlayActivity player = open(PlayActivity.class, play);
        assertEquals("module video", fetch(playedUrl(player)));
    }

    @Test
    public void themesAndSessionTestsLeaveOutModulesWithoutThemOrSessionTest() throws Exception {
        courseContent();
        BrowseModulesActivity browse = open(BrowseModulesActivity.class, new Intent(app, BrowseModulesActivity.class)
                .putExtra("publisher_filter", "ENPC").putExtra("category_filter", "ETG"));
        ExpandableListView list = browse.findViewById(R.id.lvModules);

        browse.findViewById(R.id.tab_themes).performClick();
        // The themes tab lists one group, leaving out the module without a theme.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Signalisation (2\u00a0min)", groupName(list.getExpandableListAdapter(), 0));
        browse.findViewById(R.id.tab_sessions_tests).performClick();
        // The session tests tab likewise keeps one group; its name, with two spaces, is compared
        // exactly as the adapter builds it.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Séance  1 (2\u00a0min)", groupName(list.getExpandableListAdapter(), 0));

        // The scenario module is in its session, and hands its choices to the player.
        browse.findViewById(R.id.tab_sessions).performClick();
        // The sessions tab has two groups, and the scenario module is child 0 of group 1.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(1);
        // getFlatListPosition turns the packed group 1, child 0 position into the row index
        // performItemClick expects.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertNotNull(nextStarted().getSerializableExtra(PlayActivity.EXTRA_SCENARIO));
    }

    @Test
    public void familiesStayTogetherAndAnEmptySessionTestFormsNoGroup() throws Exception {
        TestContent.grant(app, "ENPC", "ETG", "MDL 1", "kmdl");
        // Families 1 and 2, three modules each, among three short headers without a family.
        for (int i = 1; i <= 9; i++) {
            // Worked layout: i = 3, 6, 9 get the short four-field header; the others get the long
            // header with family i % 3, so 1, 4, 7 form family 1 and 2, 5, 8 family 2, and every
            // long header but i = 1 carries " 1" in the field that i = 1 leaves empty.
            String header = i % 3 == 0 ? "Court|1|" + i + "|60" : "Module|S|" + i + "|" + i % 3 + "|" + i + "|1|" + i + "|" + (i == 1 ? "" : " 1") + "|" + i + "|60";
            TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "MDL 1", "" + i), "mdl.txt"), header + "\nv.mp4\n");
        }
        BrowseModulesActivity browse = open(BrowseModulesActivity.class, new Intent(app, BrowseModulesActivity.class)
                .putExtra("publisher_filter", "ENPC").putExtra("category_filter", "ETG"));
        ExpandableListView list = browse.findViewById(R.id.lvModules);

        browse.findViewById(R.id.tab_families).performClick();
        // Short headers have no family, so the families tab shows just families 1 and 2.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        browse.findViewById(R.id.tab_sessions_tests).performClick();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // Of the six long headers only i = 1 has the empty field, so the single session test group
        // holds five modules.
        assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @SuppressWarnings("unchecked")
    private static String groupName(ExpandableListAdapter adapter, int group) {
        // Each group is a map whose "name" entry holds the shown label.
        return ((Map<String, String>) adapter.getGroup(group)).get("name");
    }
}
