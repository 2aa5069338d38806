/*
 * Scans the series volumes for course modules and groups them into themes, families, sessions,
 * test sessions and playlists for display. The constructor loads every matching module into one
 * shared list. Each grouping getter sorts that list in place with its own comparator on its first
 * call, then walks it once and caches the groups it builds. Each group name gets the group's total
 * duration in minutes. Playlists come from JSON files and are filtered by the manager's category;
 * savePlaylist overwrites the app's playlist file and clears the playlist cache.
 */
package fr.zennofen.mediaplayer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads and manages modules.
 */
public class ModulesManager extends SeriesManager {

    private static final String TAG = "ModulesManager";
    /**
     * JSON keys read from playlist files: each entry of the "playlists" array needs "titre" and
     * "modules", and "categorie" is optional.
     */
    private static final String TAG_CATEGORY = "categorie";
    private static final String TAG_MODULES = "modules";
    private static final String TAG_PLAYLISTS = "playlists";
    private static final String TAG_TITRE = "titre";
    private static final String PLAYLISTS_FILE_NAME = "playlists.txt";

    /**
     * Holds every module loaded at construction. Its order is not stable, because each grouping
     * getter re-sorts it in place on its first call.
     */
    private List<Series.Module> mModules;
    /**
     * The group caches stay null until their getter first runs; after that the getter returns the
     * same list.
     */
    private List<ModulesGroup> mThemes;
    private List<ModulesGroup> mFamilies;
    private List<ModulesGroup> mSessions;
    private List<ModulesGroup> mSessionsTests;
    private List<ModulesGroup> mPlaylist;
    /**
     * Compared with each playlist's category, so a null category here matches no playlist.
     */
    private String mCategory;
    /**
     * Optional extra playlist file, read before the app's own playlist file.
     */
    private String mPlaylistsPath;

    /**
     * publisher, category and selection each narrow the scan when non-null, and a null value
     * accepts everything at that level.
     */
    public ModulesManager(Context context, String publisher, String category, String playlistsPath, Set<String> selection) {
        super(context);
        mCategory = category;
        mPlaylistsPath = playlistsPath;
        populateModules(publisher, category, selection);
    }

    private void populateModules(String publisher, String category, Set<String> selection) {
        mModules = new ArrayList<>();
        // When the preference is off, the scan is skipped and the manager holds no modules, so
        // every getter returns empty groups. If the preference is unset, the scan runs.
        boolean useUSBKey = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(mContext.getString(R.string.pref_key_useUSBKey), true);
        if (! useUSBKey) {
            return;
        }
        // The layout walked here is volume root, then publisher directory, then category
        // directory, then module directory.
        for (SeriesVolume vol : mSeriesVolumeList) {
            File seriesRoot = vol.getSeriesRoot();
            File[] allPublishers = seriesRoot.listFiles(sDirFilter);
            if (allPublishers == null) {
                Log.w(TAG, "Empty publishers directory");
            } else {
                for (File pub : allPublishers) {
                    if (publisher != null && ! pub.getName().equals(publisher)) {
                        continue;
                    }
                    File[] allCategories = pub.listFiles(sDirFilter);
                    if (allCategories != null) {
                        for (File cat : allCategories) {
                            if (category != null && ! cat.getName().equals(category)) {
                                continue;
                            }
                            File[] allModules = cat.listFiles(sDirFilter);
                            if (allModules != null) {
                                for (File module : allModules) {
                                    // The selection is matched against this combined
                                    // publisher/category/module name, not against the bare
                                    // directory name.
                                    String mName = SeriesGroup.buildName(pub.getName(), cat.getName(), module.getName()); 
                                    if (selection != null && !selection.contains(mName)) {
                                        continue;
                                    }
                                    // Only module directories whose names start with "MDL" are
                                    // loaded; other directories that pass the filters are ignored.
                                    if (module.getName().startsWith("MDL")) {
                                        SeriesGroup seriesGroup = new SeriesGroup(mContext, pub.getName(), cat.getName(), module);
                                        for (Series series : seriesGroup.getModuleSeries()) {
                                            // A series whose module fails to load is left out of
                                            // mModules and is reported with a toast, so the scan
                                            // still continues.
                                            Series.Module m = series.loadModule();
                                            if (m != null) {
                                                m.series = series;
                                                // The duration is in seconds and is shown rounded to
                                                // minutes. A non-breaking space keeps the number and
                                                // "min" together, and a zero duration adds no
                                                // suffix.
                                                String dur = m.duration > 0 ? " (" + getDurationAsMin(m.duration) + "\u00a0min)" : "";
                                                series.setDescription(m.name + dur);
                                                mModules.add(m);
                                            } else {
                                                Toast.makeText(mContext, "Erreur de lecture du cours " + series.getName(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Display order: [S, P, C, A, R, V, E, T, N, U, X, AU]
     * All other modules are displayed last.
     */
    private final static String sOrderedThemes = "SPCARVETNUXAU";
    /**
     * Maps theme codes to display labels. A code missing here gives a null label for its group.
     */
    private final static HashMap<String, String> sThemes = new HashMap<String, String>(); 
    private final static HashMap<String, String> sFamilies = new HashMap<String, String>(); 
    private final static HashMap<String, String> sSessions = new HashMap<String, String>(); 
    /**
     * Keys are padded to two characters with a leading space. Plain string order then matches
     * numeric order: " 9" sorts before "10" because a space sorts before '1'.
     */
    private final static HashMap<String, String> sSessionsTests = new HashMap<String, String>(); 
    static {
        sThemes.put("S", "Signalisation");
        sThemes.put("P", "Priorités - Intersections");
        sThemes.put("C", "Croisements - Dépassements");
        sThemes.put("A", "Arrêts - Stationnements");
        sThemes.put("R", "Règles de circulation");
        sThemes.put("V", "Visibilité - éclairage");
        sThemes.put("E", "Conduite pratique");
        sThemes.put("T", "Tunnels");
        sThemes.put("N", "Conduite économique");
        sThemes.put("U", "Usagers");
        sThemes.put("X", "Risques");
        sThemes.put("AU", "Autoroute");

        sFamilies.put("1", "Circulation routière");
        sFamilies.put("2", "Le conducteur");
        sFamilies.put("3", "La route");
        sFamilies.put("4", "Les autres usagers");
        sFamilies.put("5", "Règlementation générale");
        sFamilies.put("6", "Précautions en prenant et quittant le véhicule");
        sFamilies.put("7", "Mécanique et équipements : détecter les dysfonctionnements");
        sFamilies.put("8", "Equipements de sécurité des véhicules");
        sFamilies.put("9", "Utilisation du véhicule et environnement");

        sSessions.put("1", "Signalisation");
        sSessions.put("2", "Priorités et arrêts - stationnements");
        sSessions.put("3", "Règles de circulation et croisements - dépassements");
        sSessions.put("4", "Evaluation des distances et déficiences du conducteur");
        sSessions.put("5", "Aménagements particuliers et autoroutes");
        sSessions.put("6", "Autres usagers, visibilité et communication");
        sSessions.put("7", "Règlementation générale et porter secours");
        sSessions.put("8", "Installation et sécurité dans le véhicule");
        sSessions.put("9", "Mécanique et environnement");

        sSessionsTests.put(" 1", "Signalisation");
        sSessionsTests.put(" 2", "Règles de circulation");
        sSessionsTests.put(" 3", "Priorités et arrêts - stationnements");
        sSessionsTests.put(" 4", "Croisements - dépassements et évaluation des distances");
        sSessionsTests.put(" 5", "Communication et visibilité");
        sSessionsTests.put(" 6", "Déficiences du conducteur");
        sSessionsTests.put(" 7", "Tunnels, passages à niveau et autoroutes");
        sSessionsTests.put(" 8", "Autres usagers");
        sSessionsTests.put(" 9", "Règlementation générale");
        sSessionsTests.put("10", "Porter secours et prendre - quitter le véhicule");
        sSessionsTests.put("11", "Eléments mécaniques");
        sSessionsTests.put("12", "Equipements de sécurité et environnement");
    }
    
    /**
     * Orders modules by the position of their theme in sOrderedThemes, then by index within the
     * theme, so getThemes sees each theme as one contiguous run.
     */
    private final static Comparator<Series.Module> sThemeComparator = new Comparator<Series.Module>() {
        @Override
        public int compare(Series.Module lhs, Series.Module rhs) {
            // Modules without a theme (scenario modules, short mdl headers) go last; getThemes
            // skips them.
            if (lhs.theme == null || rhs.theme == null) {
                // Example: lhs null and rhs set gives 1 - 0 = 1, so lhs sorts after. Two nulls
                // compare equal.
                return (lhs.theme == null ? 1 : 0) - (rhs.theme == null ? 1 : 0);
            }
            if (! lhs.theme.equals(rhs.theme)) {
                // Example: "S" against "P" gives l = 0 and r = 1, so the result is -1. A theme not
                // in the list gives -1 from indexOf, and the next lines send it after every listed
                // theme.
                int l = sOrderedThemes.indexOf(lhs.theme);
                int r = sOrderedThemes.indexOf(rhs.theme);
                // Two different themes that are both missing from the list are ordered by name, so
                // that each one's modules stay together.
                return l == r ? lhs.theme.compareTo(rhs.theme) 
                        : l == -1 || (l > r && r != -1) ? 1 
                        : -1;
            }
            // indexTheme is an int, so the two modules' positions within the theme are compared by
            // subtraction.
            return lhs.indexTheme - rhs.indexTheme;
        }
    };
    private final static Comparator<Series.Module> sFamilyComparator = new Comparator<Series.Module>() {
        @Override
        public int compare(Series.Module lhs, Series.Module rhs) {
            // Modules without a family go last; getFamilies skips them, so they never form a
            // group.
            if (lhs.family == null || rhs.family == null) {
                return (lhs.family == null ? 1 : 0) - (rhs.family == null ? 1 : 0);
            }
            if (! lhs.family.equals(rhs.family)) {
                // Families are compared as strings, which matches numeric order for the
                // single-digit codes "1" to "9".
                return lhs.family.compareTo(rhs.family);
            }
            return lhs.indexFamily.compareTo(rhs.indexFamily);
        }
    };
    /**
     * Unlike the other comparators, this one has no null check, so every module's session must be
     * non-null. Empty sessions sort first under compareTo.
     */
    private final static Comparator<Series.Module> sSessionComparator = new Comparator<Series.Module>() {
        @Override
        public int compare(Series.Module lhs, Series.Module rhs) {
            if (! lhs.session.equals(rhs.session)) {
                return lhs.session.compareTo(rhs.session);
            }
            return lhs.indexSession.compareTo(rhs.indexSession);
        }
    };
    private final static Comparator<Series.Module> sSessionTestComparator = new Comparator<Series.Module>() {
        @Override
        public int compare(Series.Module lhs, Series.Module rhs) {
            // Modules without a test session (headers under ten fields) go last; getSessionsTests
            // skips them.
            if (lhs.sessionTest == null || rhs.sessionTest == null) {
                return (lhs.sessionTest == null ? 1 : 0) - (rhs.sessionTest == null ? 1 : 0);
            }
            if (! lhs.sessionTest.equals(rhs.sessionTest)) {
                // Test-session codes are compared as strings; the padded keys in sSessionsTests
                // keep this in numeric order.
                return lhs.sessionTest.compareTo(rhs.sessionTest);
            }
            return lhs.indexSessionTest.compareTo(rhs.indexSessionTest);
        }
    };

    /**
     * Returns ModulesGroup, each representing a theme and containing the list of modules.
     * Always returns the same ModulesGroup instances.
     * @return List Of ModulesGroup
     */
    public List<ModulesGroup> getThemes() {
        // The grouping is built once. Later calls skip the sort and return the cached groups even
        // if mModules was re-sorted by another getter.
        if (mThemes == null) {
            // The sort must come first: the loop below opens a new group whenever the theme
            // changes, so unsorted modules would split one theme into several groups.
            Collections.sort(mModules, sThemeComparator);
            mThemes = new ArrayList<ModulesGroup>();
            // Starts empty so that the first module with a theme opens the first group.
            String t = "";
            ModulesGroup g = null;
            int dur = 0;
            for (Series.Module m : mModules) {
                if (m.theme == null) {
                    continue;
                }
                if (! t.equals(m.theme)) {
                    if (g != null) { // new theme
                        // The previous group is complete once the theme changes, so its total
                        // duration is appended now, before dur is reset.
                        g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
                    }
                    t = m.theme;
                    // The group is named by the theme's label, not by its code.
                    g = new ModulesGroup(sThemes.get(m.theme));
                    mThemes.add(g);
                    dur = 0;
                }
                dur += m.duration;
                g.add(m.series);
            }
            // The loop only finishes a group when a new one starts, so the last group gets its
            // duration suffix here.
            if (g != null) { // last theme
                g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
            }
        }
        return mThemes;
    }
    
    /**
     * Returns ModulesGroup, each representing a family and containing the list of modules.
     * Always returns the same ModulesGroup instances.
     * @return List Of ModulesGroup
     */
    public List<ModulesGroup> getFamilies() {
        if (mFamilies == null) {
            Collections.sort(mModules, sFamilyComparator);
            mFamilies = new ArrayList<ModulesGroup>();
            String f = "";
            ModulesGroup g = null;
            int dur = 0;
            for (Series.Module m : mModules) {
                if (m.family == null) {
                    continue;
                }
                if (! f.equals(m.family)) {
                    if (g != null) { // new family
                        g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
                    }
                    f = m.family;
                    // The visible name is "Famille " plus the code, and the family label is passed
                    // as the second argument.
                    g = new ModulesGroup("Famille " + m.family, sFamilies.get(m.family));
                    mFamilies.add(g);
                    dur = 0;
                }
                dur += m.duration;
                g.add(m.series);
            }
            if (g != null) { // last family
                g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
            }
        }
        return mFamilies;
    }

    /**
     * Returns ModulesGroup, each representing a session and containing the list of modules.
     * Always returns the same ModulesGroup instances.
     * @return List Of ModulesGroup
     */
    public List<ModulesGroup> getSessions() {
        if (mSessions == null) {
            Collections.sort(mModules, sSessionComparator);
            mSessions = new ArrayList<ModulesGroup>();
            String s = "";
            ModulesGroup g = null;
            int dur = 0;
            for (Series.Module m : mModules) {
                // Modules with an empty session join no group. Since "" sorts first under
                // sSessionComparator, they all sit at the front of the list.
                if (m.session.equals("")) {
                    continue;
                }
                if (! s.equals(m.session)) {
                    if (g != null) { // new session
                        g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
                    }
                    s = m.session;
                    // A known session code gets "Séance N" and its label; any other code uses the
                    // raw code as the group name.
                    if (sSessions.get(m.session) != null) {
                        g = new ModulesGroup("Séance " + m.session, sSessions.get(m.session));
                    } else {
                        g = new ModulesGroup(m.session);
                    }
                    mSessions.add(g);
                    dur = 0;
                }
                dur += m.duration;
                g.add(m.series);
            }
            if (g != null) { // last session
                g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
            }
        }
        return mSessions;
    }

    /**
     * Returns ModulesGroup, each representing a session and containing the list of sessions-test modules.
     * Always returns the same ModulesGroup instances.
     * @return List Of ModulesGroup
     */
    public List<ModulesGroup> getSessionsTests() {
        if (mSessionsTests == null) {
            Collections.sort(mModules, sSessionTestComparator);
            mSessionsTests = new ArrayList<ModulesGroup>();
            String s = "";
            ModulesGroup g = null;
            int dur = 0;
            for (Series.Module m : mModules) {
                // Modules with no or an empty test session belong to no session-test group.
                if (m.sessionTest == null || m.sessionTest.equals("")) {
                    continue;
                }
                if (! s.equals(m.sessionTest)) {
                    if (g != null) { // new session
                        g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
                    }
                    s = m.sessionTest;
                    // The code keeps its padding, so test session 1 is named "Séance  1", with two
                    // spaces.
                    g = new ModulesGroup("Séance " + m.sessionTest, sSessionsTests.get(m.sessionTest));
                    mSessionsTests.add(g);
                    dur = 0;
                }
                dur += m.duration;
                g.add(m.series);
            }
            if (g != null) { // last session
                g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
            }
        }
        return mSessionsTests;
    }

    /**
     * Returns ModulesGroup, each representing a playlist and containing the list of series.
     * Always returns the same ModulesGroup instances.
     * @return List Of ModulesGroup
     */
    public List<ModulesGroup> getPlaylist() {
        if (mPlaylist == null) {
            mPlaylist = new ArrayList<ModulesGroup>();
            // Groups from the extra path are added first, so they appear before those from the
            // app's own file.
            if (mPlaylistsPath != null) {
                File playlist = new File(mPlaylistsPath);
                readPlaylist(playlist);
            }
            // Both files append to the same list. When both exist, the result contains the groups
            // from both.
            File playlist = new File(mContext.getExternalFilesDir(null), PLAYLISTS_FILE_NAME);
            readPlaylist(playlist);
        }
        return mPlaylist;
    }

    /**
     * Appends one group to mPlaylist for each playlist of the manager's category in the file. A
     * missing file adds nothing.
     */
    private void readPlaylist(File playlist) {
        try {
            JSONObject json = null;
            if (playlist.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(playlist));
                StringBuilder sb = new StringBuilder();
                String str;
                while ((str = reader.readLine()) != null) {
                    sb.append(str).append("\n");
                }
                reader.close();
                String data = sb.toString();
                // A file that lacks the outer braces, such as one holding only "playlists": [...],
                // is wrapped so it still parses as an object.
                if (data.startsWith("{")) {
                    json = new JSONObject(data);
                } else {
                    data = "{" + data + "}";
                    json = new JSONObject(data);
                }
            }
            if (json != null) {
                // A missing "playlists" array, or a playlist with no "titre" or "modules", throws
                // JSONException. That stops reading the rest of this file, but groups already
                // added stay in mPlaylist.
                JSONArray ary = json.getJSONArray(TAG_PLAYLISTS);
                for (int i = 0; i < ary.length(); i++) {
                    JSONObject plist = ary.getJSONObject(i);
                    String titre = plist.getString(TAG_TITRE);
                    // Playlists without a category default to "ETG", so they only show for a
                    // manager built with that category.
                    String cat = plist.optString(TAG_CATEGORY, "ETG");
                    if (cat.equals(mCategory)) {
                        JSONArray modules = plist.getJSONArray(TAG_MODULES);
                        ModulesGroup g = new ModulesGroup(titre);
                        mPlaylist.add(g);
                        int dur = 0;
                        for (int j = 0; j < modules.length(); j++) {
                            String modCode = modules.getString(j);
                            for (Series.Module m : mModules) {
                                // A code matches a module either by its series group title alone
                                // or by the group title plus "/" and the series id. Only the first
                                // match in mModules is added for each listed code.
                                if (modCode.equals(m.series.getGroupTitle()) || modCode.equals(m.series.getGroupTitle() + "/" + m.series.getId())) {
                                    dur += m.duration;
                                    g.add(m.series);
                                    // Codes that match no loaded module are skipped silently, so a
                                    // playlist can end up empty but is still listed.
                                    break;
                                }
                            }
                        }
                        // Unlike the grouping getters, each playlist group gets its duration
                        // suffix right after its own modules are collected.
                        g.setName(g.getName() + (dur > 0 ? " (" + getDurationAsMin(dur) + "\u00a0min)" : ""));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        } catch (IOException e) {
            Log.e(TAG, "I/O error", e);
        }
    }

    /**
     * Rounds to the nearest minute with halves rounding up: 89 s gives (89 + 30) / 60 = 1, and 90
     * s gives 2.
     */
    private static int getDurationAsMin(int durationInSec) {
        return (durationInSec + 30) / 60;
    }

    /**
     * Overwrites the app's playlist file with the given JSON, which is read back through
     * readPlaylist, so it needs the "playlists" array layout.
     */
    public void savePlaylist(JSONObject json) {
        final File playlist = new File(mContext.getExternalFilesDir(null), PLAYLISTS_FILE_NAME);
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(playlist));
            writer.write(json.toString());
            writer.close();
            // Cleared only after a successful write, so the next getPlaylist call re-reads both
            // files and picks up the saved content.
            mPlaylist = null;
        } catch (IOException e) {
            Log.e(TAG, "I/O error", e);
        }
    }
}
