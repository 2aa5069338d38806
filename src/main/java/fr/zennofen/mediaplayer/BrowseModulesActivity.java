package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import fr.zennofen.mediaplayer.constants.Constants;
import fr.zennofen.mediaplayer.util.ScenarioDescriptor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the modules of one publisher and category that the rights hold, grouped by theme, family,
 * session, test session or playlist, and plays the module tapped.
 */
public class BrowseModulesActivity extends Activity implements ExpandableListView.OnChildClickListener {
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";

    private static final FilenameFilter sVideoFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // As in Series, every file that is not a .txt is a video.
            return !filename.endsWith(".txt");
        }
    };

    private ModulesManager mModulesManager;
    private List<ModulesGroup> mGroups;
    private ExpandableListView mListView;
    private View mSelectedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_modules);

        Intent intent = getIntent();
        String publisher = intent.getStringExtra(Constants.EXTRA_PUBLISHER_FILTER);
        String category = intent.getStringExtra(Constants.EXTRA_CATEGORY_FILTER);
        String playlistsPath = intent.getStringExtra(Constants.EXTRA_PLAYLISTS_PATH);

        findViewById(R.id.container).setBackgroundResource(VirtualTestsContext.getBackgroundResource());
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra(Constants.EXTRA_TITLE));

        // Only the modules whose right is held are loaded.
        mModulesManager = new ModulesManager(this, publisher, category, playlistsPath, new RightsManager(this).getRights());

        mListView = findViewById(R.id.lvModules);
        mListView.setOnChildClickListener(this);

        // Every module has a session, whatever the form of its description file.
        onClickSessions(findViewById(R.id.tab_sessions));
    }

    public void onClickThemes(View v) {
        showGroups(v, mModulesManager.getThemes());
    }

    public void onClickFamilies(View v) {
        showGroups(v, mModulesManager.getFamilies());
    }

    public void onClickSessions(View v) {
        showGroups(v, mModulesManager.getSessions());
    }

    public void onClickSessionsTests(View v) {
        showGroups(v, mModulesManager.getSessionsTests());
    }

    public void onClickPlaylists(View v) {
        showGroups(v, mModulesManager.getPlaylist());
    }

    /**
     * Shows the groups, each with its description, and under each its modules' descriptions.
     */
    private void showGroups(View tab, List<ModulesGroup> groups) {
        if (mSelectedTab != null) {
            mSelectedTab.setSelected(false);
        }
        mSelectedTab = tab;
        mSelectedTab.setSelected(true);

        mGroups = groups;
        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();
        for (ModulesGroup group : groups) {
            Map<String, String> groupMap = new HashMap<>();
            groupMap.put(KEY_NAME, group.getName());
            groupMap.put(KEY_DESCRIPTION, group.getDescription());
            groupData.add(groupMap);

            List<Map<String, String>> children = new ArrayList<>();
            for (Series series : group.getSeries()) {
                Map<String, String> childMap = new HashMap<>();
                childMap.put(KEY_NAME, series.getDescription());
                children.add(childMap);
            }
            childData.add(children);
        }

        mListView.setAdapter(new SimpleExpandableListAdapter(this,
                groupData, android.R.layout.simple_expandable_list_item_2,
                new String[]{KEY_NAME, KEY_DESCRIPTION}, new int[]{android.R.id.text1, android.R.id.text2},
                childData, android.R.layout.simple_list_item_1,
                new String[]{KEY_NAME}, new int[]{android.R.id.text1}));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        playModule(mGroups.get(groupPosition).get(childPosition));
        return true;
    }

    /**
     * Plays a module with PlayActivity, decrypted with its group's key. A scenario module (sce)
     * also hands over its scenario, whose choices lead from video to video.
     */
    private void playModule(Series series) {
        Intent intent = new Intent(this, PlayActivity.class)
                .putExtra(PlayActivity.EXTRA_PLAYLIST, getModulePlaylist(series))
                .putExtra("group_name", series.getGroupName())
                .putExtra("libelle_serie", series.getDescription());

        ScenarioDescriptor scenario = series.getScenario();
        if (scenario != null) {
            intent.putExtra(PlayActivity.EXTRA_SCENARIO, scenario);
        }

        startActivity(intent);
    }

    /**
     * The module's videos as paths in its folder: those its mdl file lists, in that order, or for a
     * scenario module every video of the folder, by name.
     */
    private String[] getModulePlaylist(Series series) {
        String[] videos = series.getVideos();
        if (videos == null) {
            videos = series.getFolder().list(sVideoFilter);
            if (videos == null) {
                videos = new String[0];
            }
            Arrays.sort(videos);
        }

        String[] playlist = new String[videos.length];
        for (int i = 0; i < videos.length; i++) {
            playlist[i] = new File(series.getFolder(), videos[i]).getPath();
        }
        return playlist;
    }
}
