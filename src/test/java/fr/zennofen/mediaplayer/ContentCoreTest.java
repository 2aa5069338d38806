/*
 * Tests the content model against a series tree that TestContent writes under the emulated
 * external storage before each test. setUp lays out one DVD with eight series folders, each
 * holding the same two-line catalog, plus a second DVD and a second publisher. Each test then
 * grants rights through TestContent or RightsManager and checks what SeriesManager, SeriesGroup,
 * Series and RightsManager return. heldGroup is the shared entry point: it grants a single DVD, so
 * exactly one group comes back.
 */
package fr.zennofen.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;
import fr.zennofen.mediaplayer.util.VolumeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;


/**
 * The content model on a small content tree: storage root, groups held by the rights, series
 * order, playlists and the rights store.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCoreTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Ids are written out of order, mixing digits, the extra series "0", theme letters and
        // "Z", so the order asserted later cannot come from creation order.
        for (String id : new String[]{"2", "10", "1", "0", "E", "L", "Z", "C"}) {
            TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", id), "catalog.txt"), "1\tA\n2\tBC\n");
        }
        // Question and response videos are created shuffled, so the playlist order checked below
        // must come from the code and not from the folder.
        for (String name : new String[]{"r_s_02.mp4", "q_s_01.mp4", "r_s_01.mp4", "q_s_02.mp4"}) {
            TestContent.write(new File(TestContent.seriesFolder("ENPC", "ETG", "DVD 4.07", "1"), name), "video");
        }
        // DVD 4.08 and the MOTO folder exist but have no right here, so they must stay out of the
        // listed groups.
        TestContent.seriesFolder("ENPC", "ETG", "DVD 4.08", "1");
        TestContent.seriesFolder("MOTO", "ETM", "DVD 1", "1");
    }

    private SeriesGroup heldGroup() {
        TestContent.grant(context, "ENPC", "ETG", "DVD 4.07", "key");
        // Only DVD 4.07 is granted, so a size of one shows both that ungranted DVD 4.08 is dropped
        // and that MOTO content is filtered out by the publisher.
        List<SeriesGroup> groups = new SeriesManager(context).getSeriesGroups("ENPC", null, new RightsManager(context).getRights(), false);
        assertEquals(1, groups.size());
        return groups.get(0);
    }

    @Test
    public void storageRootIsFoundAndOnlyHeldGroupsOfThePublisherAreListed() {
        SeriesGroup group = heldGroup();
        assertEquals("DVD 4.07", group.getTitle());
        assertEquals("ETG", group.getCategory());
        assertEquals(TestContent.storageRoot().getPath(), VolumeManager.getInstance(context).mPathToStorage);

        // Four levels down, the deeper pass of the storage search finds it.
        File deep = new File(Environment.getExternalStorageDirectory(), "a/b/c/d");
        deep.getParentFile().mkdirs();
        // Moving the whole root four folders deep forces the search past its first pass; the
        // interface's default method is called directly rather than through the VolumeManager
        // instance checked above.
        assertTrue(TestContent.storageRoot().renameTo(deep));
        assertEquals(deep.getPath(), new IAccessFile() {}.getStorageFolderPath(context));
    }

    @Test
    public void eachSeriesGetsTheMobileCodeOfItsOwnCategory() throws Exception {
        File codes = new File(TestContent.storageRoot(), "ENPC/res/category");
        // Each code file is named after publisher and category and maps "title/series id" to a
        // code, so the two series named "1" must get different codes.
        TestContent.write(new File(codes, "ENPC_ETG_codemobile.txt"), "DVD 4.07/1:ABC12\n");
        TestContent.write(new File(codes, "MOTO_ETM_codemobile.txt"), "DVD 1/1:XYZ34\n");
        TestContent.grant(context, "MOTO", "ETM", "DVD 1", "key");
        SeriesManager manager = new SeriesManager(context);
        assertEquals("ABC12", manager.getCodeMobile(heldGroup().findByName("1")));
        SeriesGroup moto = manager.getSeriesGroups("MOTO", null, new RightsManager(context).getRights(), false).get(0);
        assertEquals("XYZ34", manager.getCodeMobile(moto.findByName("1")));
    }

    @Test
    public void groupSplitsRegularAndThemeSeriesInTheirOrders() {
        SeriesGroup group = heldGroup();
        List<String> regular = new ArrayList<>();
        for (Series s : group.getRegularSeriesList()) regular.add(s.getId());
        List<String> themes = new ArrayList<>();
        for (Series s : group.getThemeSeriesList()) themes.add(s.getId());
        // "0" is the extra series and Z is left out; themes follow "LCRUDAPMSE".
        assertEquals(Arrays.asList("1", "2", "10"), regular);
        assertEquals(Arrays.asList("L", "C", "E"), themes);
        // findNext wraps around: the third regular series, "10", is followed by "1" again.
        assertEquals("2", group.findNext(group.findByName("1")).getId());
        assertEquals("1", group.findNext(group.getRegularSeriesList().get(2)).getId());
        // Regular series read their answers in the catalog's second column, themes in the first.
        assertEquals(Arrays.asList("A", "BC"), group.findByName("1").getAnswerStringList());
        assertEquals(Arrays.asList("1", "2"), group.findByName("E").getAnswerStringList());
    }

    @Test
    public void playlistFollowsTheSequenceMode() {
        Series first = heldGroup().findByName("1");
        String dir = first.getFolder().getAbsolutePath() + File.separator;
        // Examination mode plays every question, in q_s order, before every response.
        assertEquals(Arrays.asList(dir + "q_s_01.mp4", dir + "q_s_02.mp4", dir + "r_s_01.mp4", dir + "r_s_02.mp4"),
                first.getPlaylist(Series.SEQUENCE_MODE_EXAMINATION));
        // Two questions give a last index of 1, so the index is zero-based.
        assertEquals(1, first.getLastQuestionIndex());
        // Mode 1 interleaves each question with its response; mode 2 below keeps only the
        // responses.
        assertEquals(Arrays.asList(dir + "q_s_01.mp4", dir + "r_s_01.mp4", dir + "q_s_02.mp4", dir + "r_s_02.mp4"),
                first.getPlaylist(1));
        assertEquals(Arrays.asList(dir + "r_s_01.mp4", dir + "r_s_02.mp4"), first.getPlaylist(2));
        // Response index 1 is the second response, r_s_02.
        assertEquals(dir + "r_s_02.mp4", first.getResponseAt(1));
    }

    @Test
    public void rightsAreKeptDeletedAndClearedAndTheirCipherDecryptsRc4() throws Exception {
        RightsManager rights = new RightsManager(context);
        HashMap<String, String> added = new HashMap<>();
        added.put("ENPC_ETG_DVD 4.07", "secret-key");
        added.put("MOTO_ETM_DVD 1", "other");
        rights.addRightsMap(added);

        RightsManager reread = new RightsManager(context);
        assertTrue(reread.hasRight("ENPC", "ETG", "DVD 4.07"));
        assertFalse(reread.hasRight("ENPC", "ETG", "DVD 4.08"));
        assertNull(reread.getCipher("ENPC_ETG_DVD 4.08"));

        byte[] plain = "question 1".getBytes("UTF-8");
        // Data encrypted with TestContent.rc4 under the granted key must come back unchanged
        // through the cipher RightsManager builds from that right.
        assertArrayEquals(plain, reread.getCipher("ENPC_ETG_DVD 4.07").doFinal(TestContent.rc4(plain, "secret-key")));

        reread.deleteRightList(new ArrayList<>(Collections.singletonList("MOTO_ETM_DVD 1")));
        // Rights are keyed as publisher_category_title, and a deletion made through one instance
        // is seen by a new one, so the list is persisted.
        assertEquals(Collections.singleton("ENPC_ETG_DVD 4.07"), new RightsManager(context).getRights());
        reread.clearRights();
        assertTrue(new RightsManager(context).getRights().isEmpty());
    }
}
