/*
 * Sends each publisher and box request through ApiInterface.launchRequest to a running HTTP
 * service, then checks what its callbacks leave in preferences, under the storage root and in
 * local broadcasts. Every test gets a fresh random ANDROID_ID, so its requests and log lines carry
 * an id no other test uses. A receiver stores the latest intent for each watched action in a map
 * keyed by action. The await helper idles the main looper between polls so posted callbacks and
 * broadcasts are delivered. Files a test publishes into the service's content folder are tracked
 * and removed in tearDown, along with any folders they leave empty.
 */
package fr.zennofen.mediaplayer.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.TestContent;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.modules.config.BoxConfigRequest;
import fr.zennofen.mediaplayer.apis.modules.config.BoxConnectRequest;
import fr.zennofen.mediaplayer.apis.modules.config.InitRequest;
import fr.zennofen.mediaplayer.apis.modules.config.TokenRequest;
import fr.zennofen.mediaplayer.apis.modules.update.CheckRightsRequest;
import fr.zennofen.mediaplayer.apis.modules.update.CheckSeriesRequest;
import fr.zennofen.mediaplayer.apis.modules.update.CheckUpdatesRequest;
import fr.zennofen.mediaplayer.apis.modules.update.CheckVersionRequest;
import fr.zennofen.mediaplayer.apis.modules.update.DownloadMediasRequest;
import fr.zennofen.mediaplayer.util.RLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Each publisher request sent through ApiInterface.launchRequest to the running publisher
 * stand-in (stubs/publisher, content folder target/stubs/publisher-content), and what its
 * callbacks leave: preferences, files under the storage root, local broadcasts. Requests chain
 * into the next ones (CheckVersion -> CheckUpdates -> ... -> CheckRights); each test asserts what
 * its own request leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    /**
     * Made absolute so the parent chain of every published file, built from this File, ends at an
     * equal File, which is what tearDown's loop compares against.
     */
    private static final File PUBLISHER = new File("target/stubs/publisher-content").getAbsoluteFile();
    /**
     * Group name matching the PUB/CAT/DVD 1 folders used below; series names append an underscore
     * and the series, as in GROUP + "_S1".
     */
    private static final String GROUP = "PUB_CAT_DVD 1";

    private Context context;
    private SharedPreferences prefs;
    private String uid;
    /**
     * Holds only the latest intent per action, so a repeat of an action overwrites the earlier
     * one; tests check presence with containsKey and read the result and detail extras.
     */
    private final Map<String, Intent> broadcasts = Collections.synchronizedMap(new HashMap<>());
    /**
     * Every file publish created, deleted in tearDown so the content folder does not carry one
     * test's files into the next.
     */
    private final ArrayList<File> published = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A UUID has 32 hex digits once its dashes are removed; the first 16 are kept and set as
        // ANDROID_ID.
        uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, uid);
        TestContent.storageRoot();
        TestContent.initialized(context);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{InitRequest.ACTION_INTENT_INIT, TokenRequest.ACTION_INTENT_TOKEN,
                BoxConfigRequest.ACTION_INTENT_BOX_CONFIG, BoxConnectRequest.ACTION_INTENT_BOX_CONNECT,
                CheckRightsRequest.ACTION_INTENT_CHECK_RIGHTS}) {
            filter.addAction(action);
        }
        // Only the five actions added to the filter are recorded; the sync requests are observed
        // through preferences and files instead.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.put(intent.getAction(), intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (File file : published) {
            // Deletes the file, then each parent in turn for as long as delete succeeds, which for
            // a folder happens only when it is empty; it stops at the content folder, which is
            // kept. With S1/a.enpc and S1/b.enpc published, the first pass stops at S1 because it
            // still holds b.enpc, and the second pass removes S1 and the emptied folders above it.
            for (File f = file; !f.getParentFile().equals(PUBLISHER) && f.delete(); f = f.getParentFile()) {
                // the file, then its folders once empty
            }
        }
    }

    /** Puts a file in the stand-in's content folder for this test. */
    private File publish(String path, String text) throws Exception {
        File file = new File(PUBLISHER, path);
        published.add(file);
        return TestContent.write(file, text);
    }

    /**
     * Fails the test once 30 seconds have passed; each round idles the main looper so callbacks
     * and local broadcasts posted there run before the next check, then sleeps 10 ms.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("no " + what + " within 30 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        // Returns the intent that satisfied the wait, or a later one for the same action if it
        // replaced it in the map.
        await(action, () -> broadcasts.containsKey(action));
        return broadcasts.get(action);
    }

    /**
     * Reads the string preference whose key is the given string resource; null when unset.
     */
    private String pref(int key) {
        return prefs.getString(context.getString(key), null);
    }

    /** The sync chain ends on the refused licence check, which leaves its error message. */
    private void awaitRightsRefused() throws InterruptedException {
        // Waits on the stored message rather than on a broadcast, because a refused rights check
        // sends no CHECK_RIGHTS broadcast, as checkRightsIsRefusedAndTheRightsHeldStay asserts.
        await("refused rights check", () -> pref(R.string.pref_key_update_message_error_check_rights) != null);
        assertEquals("Matériel inconnu", pref(R.string.pref_key_update_message_error_check_rights));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * With a body, setDoOutput turns the connection into a POST with a JSON content type; without
     * one it is a GET. The answer is decoded as UTF-8, and an error status makes getInputStream
     * throw, failing the test.
     */
    private static String http(String url, String jsonBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // --- box API ---

    @Test
    public void initIsRefusedAndTheBoxStaysUninitialized() throws Exception {
        // Undoes the initialized flag set in setUp, so the assertions below show that the refused
        // init leaves it false.
        prefs.edit().putBoolean(context.getString(R.string.pref_key_initialized), false).commit();

        ApiInterface.launchRequest(new InitRequest("AE123", "0102030405", true), context);

        Intent result = awaitBroadcast(InitRequest.ACTION_INTENT_INIT);
        assertFalse(result.getBooleanExtra("result", true));
        assertEquals("Code d'initialisation erroné", result.getStringExtra("detail"));
        // Refusal writes nothing: the flag stays false and no name is stored.
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_key_initialized), false));
        assertNull(pref(R.string.pref_key_name));
    }

    @Test
    public void tokenOfAConfiguredBoxGoesStraightToConnectWhichLeavesTheServerFlag() throws Exception {
        // With is_config already true, the token step goes straight to BoxConnect and never sends
        // BoxConfig.
        prefs.edit().putString(context.getString(R.string.pref_key_num_autoecole), "4242")
                .putString(context.getString(R.string.pref_key_id_box), "box-token")
                .putString(context.getString(R.string.pref_key_token_id), "stored-token-id")
                .putBoolean(context.getString(R.string.pref_key_is_config), true)
                .putBoolean(context.getString(R.string.pref_key_is_server_activated), true).commit();

        ApiInterface.launchRequest(new TokenRequest(), context);

        assertTrue(awaitBroadcast(TokenRequest.ACTION_INTENT_TOKEN).getBooleanExtra("result", false));
        Intent connect = awaitBroadcast(BoxConnectRequest.ACTION_INTENT_BOX_CONNECT);
        assertEquals(context.getString(R.string.connect_success), connect.getStringExtra("detail"));
        assertTrue(connect.getBooleanExtra("result", false));
        assertFalse(broadcasts.containsKey(BoxConfigRequest.ACTION_INTENT_BOX_CONFIG));
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_key_is_server_activated), false));
        // The stored token id must survive the connect unchanged.
        assertEquals("stored-token-id", pref(R.string.pref_key_token_id));
    }

    @Test
    public void firstTokenConfiguresTheBoxAndStoresItsTokenId() throws Exception {
        // Without is_config, the token step runs BoxConfig before BoxConnect.
        prefs.edit().putString(context.getString(R.string.pref_key_num_autoecole), "4242")
                .putString(context.getString(R.string.pref_key_id_box), "box-config").commit();

        ApiInterface.launchRequest(new TokenRequest(), context);

        Intent config = awaitBroadcast(BoxConfigRequest.ACTION_INTENT_BOX_CONFIG);
        // The detail extra is the assertion message, so a failed config shows the service's
        // reason.
        assertTrue(config.getStringExtra("detail"), config.getBooleanExtra("result", false));
        // The flag is awaited on its own rather than assumed set when the config broadcast
        // arrives.
        await("config prefs", () -> prefs.getBoolean(context.getString(R.string.pref_key_is_config), false));
        // the box is named by the first 19 characters of its first access token, kept by the service
        assertEquals(19, pref(R.string.pref_key_token_id).length());
        assertTrue(awaitBroadcast(BoxConnectRequest.ACTION_INTENT_BOX_CONNECT).getBooleanExtra("result", false));
    }

    @Test
    public void connectAfterConfigTakesTheServerFlagAndMigrationFromTheAnswer() throws Exception {
        // Set to true first, so reading false afterwards proves the connect answer overwrote it.
        prefs.edit().putBoolean(context.getString(R.string.pref_key_is_server_activated), true).commit();
        // Fetches a real access token with a client_credentials body and parses it as TokenRequest
        // does, so BoxConnect gets a token without running TokenRequest.
        TokenRequest.TokenResponse token = new Gson().fromJson(
                http("https://api.boxservice.example/api/oauth/token", "{\"grant_type\":\"client_credentials\"}"),
                TokenRequest.TokenResponse.class);

        ApiInterface.launchRequest(new BoxConnectRequest(new BoxConnectRequest.BoxConnectParams(
                "4242", "box-connect", "tokenid", "3.1.1", "info", "127.0.0.1:7576", uid, true), token, true), context);

        assertTrue(awaitBroadcast(BoxConnectRequest.ACTION_INTENT_BOX_CONNECT).getBooleanExtra("result", false));
        // has_editab, the Virtuel'Tab server, is a purchase the stand-in answers false
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_key_is_server_activated), true));
        assertTrue(prefs.getBoolean(context.getString(R.string.pref_key_migration_complete), false));
    }

    @Test
    public void emptyBoxApiAnswerIsAFailedStep() throws Exception {
        // Calls the success callback directly with an empty body and no token, so nothing is sent;
        // an empty answer must still end in a failed connect broadcast carrying the connect_error
        // text.
        new BoxConnectRequest(new BoxConnectRequest.BoxConnectParams("4242", "box-connect", "tokenid", "3.1.1",
                "info", "127.0.0.1:7576", uid, true), null, true).successCallBack("", context);

        Intent connect = awaitBroadcast(BoxConnectRequest.ACTION_INTENT_BOX_CONNECT);
        assertFalse(connect.getBooleanExtra("result", true));
        assertEquals(context.getString(R.string.connect_error), connect.getStringExtra("detail"));
    }

    // --- sync ---

    @Test
    public void versionUpdateAndSeriesChecksGoOverHttps() {
        // Only builds the requests and reads their URLs; nothing is sent.
        assertTrue(new CheckVersionRequest(uid, "1.0", new ArrayList<>(), false).getUrl().startsWith("https://"));
        assertTrue(new CheckUpdatesRequest(uid, context).getUrl().startsWith("https://"));
        assertTrue(new CheckSeriesRequest(uid, new ArrayList<>(Arrays.asList(GROUP + "_S1")), context).getUrl().startsWith("https://"));
    }

    @Test
    public void checkVersionWithoutNewerApkDropsStaleApksAndGoesOnWhenRightsChanged() throws Exception {
        // A stored version to install and a leftover apk file stand for an earlier pending
        // install; with 99.0 as the current version no newer apk is offered, so both must go.
        prefs.edit().putString(context.getString(R.string.pref_key_apk_num_version_to_install), "3.0.0").commit();
        File stale = TestContent.write(new File(ApkInstaller.getPathFileDirectoryApk(context), "old.apk"), "apk");

        ApiInterface.launchRequest(new CheckVersionRequest(uid, "99.0", new ArrayList<>(Arrays.asList(GROUP)), false), context);

        await("apk pref and file removed", () -> pref(R.string.pref_key_apk_num_version_to_install) == null && !stale.exists());
        // first rights sent for this box: "c" is true and the chain goes on to CheckUpdates
        awaitRightsRefused();
    }

    @Test
    public void newerApkOfferedByCheckVersionIsDownloaded() throws Exception {
        // Publishing an apk for version 90.1 makes the service offer it to a client that reports
        // 90.0.9.
        publish("apk/fr.zennofen.mediaplayer-90.1.apk", "new apk");

        ApiInterface.launchRequest(new CheckVersionRequest(uid, "90.0.9", new ArrayList<>(), false), context);

        File apk = new File(ApkInstaller.getPathFileDirectoryApk(context), ApkInstaller.getApkFileName(context, "90.1"));
        // Waits for all 7 bytes of the published text, so a file still being written is not read.
        await("apk file", () -> apk.length() == 7);
        assertEquals("new apk", read(apk));
        assertEquals("90.1", pref(R.string.pref_key_apk_num_version_to_install));
        awaitRightsRefused();
    }

    @Test
    public void checkUpdatesDeletesResourcesAndSeriesTheServiceNoLongerHas() throws Exception {
        // Granting the group makes its series part of the update check.
        TestContent.grant(context, "PUB", "CAT", "DVD 1", "key");
        File res = new File(TestContent.storageRoot(), "ENPC/res");
        File staleRes = TestContent.write(new File(res, "img/stale.png"), "x");
        // Series OLD is held locally but not listed by the service.
        File oldSerie = TestContent.write(new File(TestContent.seriesFolder("PUB", "CAT", "DVD 1", "OLD"), "a.enpc"), "x");

        ApiInterface.launchRequest(new CheckUpdatesRequest(uid, context), context);

        await("deletions", () -> !staleRes.exists() && !oldSerie.exists());
        // The series' file is deleted but its folder stays.
        assertTrue(oldSerie.getParentFile().isDirectory());
        awaitRightsRefused();
    }

    @Test
    public void resourcesListedByCheckUpdatesAreDownloadedUnderTheStorageRoot() throws Exception {
        // The space in the name checks that it survives the download URL and the local path.
        publish("res/img/logo 1.png", "logo");
        publish("res/top.txt", "top");
        File res = new File(TestContent.storageRoot(), "ENPC/res");

        ApiInterface.launchRequest(new CheckUpdatesRequest(uid, context), context);

        // 4 and 3 are the byte lengths of "logo" and "top", the complete files.
        await("resources", () -> new File(res, "img/logo 1.png").length() == 4 && new File(res, "top.txt").length() == 3);
        assertEquals("logo", read(new File(res, "img/logo 1.png")));
        // No download error is stored when every resource arrived.
        assertNull(pref(R.string.pref_key_update_message_error_dl_ressources));
        awaitRightsRefused();
    }

    @Test
    public void checkSeriesDeletesTheFilesTheSerieNoLongerHas() throws Exception {
        publish("series/PUB/CAT/DVD 1/S1/a.enpc", "aaaa");
        File serie = TestContent.seriesFolder("PUB", "CAT", "DVD 1", "S1");
        // A local file that the published S1 does not contain.
        File gone = TestContent.write(new File(serie, "gone.enpc"), "x");

        ApiInterface.launchRequest(new CheckSeriesRequest(uid, new ArrayList<>(Arrays.asList(GROUP + "_S1")), context), context);

        await("deleted file", () -> !gone.exists());
        awaitRightsRefused();
    }

    @Test
    public void mediasListedByCheckSeriesAreDownloadedIntoTheirSeries() throws Exception {
        publish("series/PUB/CAT/DVD 1/S1/a.enpc", "aaaa");
        publish("series/PUB/CAT/DVD 1/S1/b.enpc", "bb");
        publish("series/PUB/CAT/DVD 1/S2/c.enpc", "c");
        File group = new File(TestContent.storageRoot(), "ENPC/series/PUB/CAT/DVD 1");
        // b.enpc is already held with the published content; S1 must end with exactly a.enpc and
        // b.enpc.
        TestContent.write(new File(group, "S1/b.enpc"), "bb");

        ApiInterface.launchRequest(new CheckSeriesRequest(uid, new ArrayList<>(Arrays.asList(GROUP + "_S1", GROUP + "_S2")), context), context);

        awaitRightsRefused();
        assertEquals("aaaa", read(new File(group, "S1/a.enpc")));
        assertEquals("c", read(new File(group, "S2/c.enpc")));
        // File.list returns names in no set order, hence the sort.
        assertArrayEquals(new String[]{"a.enpc", "b.enpc"}, sorted(new File(group, "S1").list()));
        assertNull(pref(R.string.pref_key_update_message_error_dl_media));
    }

    @Test
    public void unknownSerieStopsTheCheckWithItsError() throws Exception {
        // The unknown series comes first and its error stops the check.
        ApiInterface.launchRequest(new CheckSeriesRequest(uid, new ArrayList<>(Arrays.asList(GROUP + "_NONE", GROUP + "_S1")), context), context);

        await("series error", () -> pref(R.string.pref_key_update_message_error_check_series) != null);
        assertEquals("Nom de série invalide", pref(R.string.pref_key_update_message_error_check_series));
    }

    @Test
    public void mediaMissingOnTheServiceIsReportedAndTheRestDownloaded() throws Exception {
        publish("series/PUB/CAT/DVD 1/S3/a.enpc", "aaaa");
        // Gets a genuine answer for S3 by sending an empty local file list, then puts a name the
        // service lacks at the front; the download step must report that name and still fetch
        // a.enpc after it.
        CheckSeriesRequest.CheckSeriesResponse answer = new Gson().fromJson(
                http("http://updates.example/check/series/", "{\"uid\":\"" + uid + "\",\"n\":\"" + GROUP + "_S3\",\"f\":[]}"),
                CheckSeriesRequest.CheckSeriesResponse.class);
        answer.getFilesNameToDownload().add(0, "missing.enpc");

        ApiInterface.launchRequest(new DownloadMediasRequest(new ArrayList<>(Collections.singletonList(answer)), false, context), context);

        awaitRightsRefused();
        assertEquals("aaaa", read(new File(TestContent.storageRoot(), "ENPC/series/PUB/CAT/DVD 1/S3/a.enpc")));
        // The error lists each failed file name after a heading and a blank line, one per line.
        assertEquals("Les fichiers suivants n'ont pu être téléchargés :\n\nmissing.enpc\n", pref(R.string.pref_key_update_message_error_dl_media));
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void checkRightsIsRefusedAndTheRightsHeldStay() throws Exception {
        TestContent.grant(context, "PUB", "CAT", "DVD 1", "key");

        // Sends the rights held after the grant; the service refuses them.
        ApiInterface.launchRequest(new CheckRightsRequest(uid, new ArrayList<>(new RightsManager(context).getRights()), true), context);

        awaitRightsRefused();
        // The refusal must not revoke the group's key.
        assertEquals("key", new RightsManager(context).getKey(GROUP));
        assertFalse(broadcasts.containsKey(CheckRightsRequest.ACTION_INTENT_CHECK_RIGHTS));
    }

    // --- logs ---

    @Test
    public void rlogMessageReachesTheLogService() throws Exception {
        // Appending the uid makes the expected line unique to this run.
        String message = "failure " + uid;

        RLog.e(context, "ApiRequestsTest", message);

        String expected = "ApiRequestsTest: " + message;
        // Each poll waits 100 ms, then reads the whole log; exceptions are rethrown as
        // AssertionError because a BooleanSupplier cannot throw checked ones.
        await("logged message", () -> {
            try {
                Thread.sleep(100);
                return http("http://logs.example/log/", null).contains(expected);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The logged entry also carries the device uid as a JSON field.
        assertTrue(http("http://logs.example/log/", null).contains("\"uid\": \"" + uid + "\""));
        // the request's trace stays in the app's private folder
        File publicTrace = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "log.txt");
        // Passes when the public file is absent or does not hold this uid.
        assertFalse(publicTrace.exists() && read(publicTrace).contains(uid));
        assertTrue(read(new File(context.getFilesDir(), "log.txt")).contains(uid));
    }
}
