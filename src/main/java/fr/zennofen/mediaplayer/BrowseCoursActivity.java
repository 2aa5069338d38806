/*
 * Browses the courses of one publisher as a grid, one screen per level. Without a category filter,
 * selectCategory lists each category folder as name_COURS or name_MDL entries according to the
 * rights RightsManager returns, and moves on at once when only one entry exists. With a category,
 * setDirList lists the folders whose names start with a prefix, cut to their first mLevel + 1
 * words. onItemClick then does one of three things: it opens the module browser, starts another
 * instance of this activity one level deeper with the tapped text as prefix, or, when the tapped
 * path is a real folder and the Flash check passes, opens CoursActivity on it. mDirList is shared
 * by the listing, the adapter, the click handler and onResume.
 */
package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import fr.zennofen.mediaplayer.util.Constantes;
import fr.zennofen.mediaplayer.util.FlashUpdater;
import fr.zennofen.mediaplayer.util.VolumeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BrowseCoursActivity extends Activity implements AdapterView.OnItemClickListener{

    public ArrayList<String> mDirList;
    public String mCategory;
    public String mPublisher;
    private String mRootPath;

    private static final String TAG = "BrowseCoursActivity";
    private static final String RESOURCE_PATH = "/ENPC/res";
    private static final String RESOURCE_MEDIA_PATH = RESOURCE_PATH + File.separator + "media";
    private static final String RESOURCE_CATEGORY_PATH = RESOURCE_PATH + File.separator + "category";
    /** Intent extra for the output handout name. */
    public static final String EXTRA_COURS_DIR_NAME = "cours_dir_name";
    /** Intent extra for the cours directory level. */
    public static final String EXTRA_COURS_LEVEL = "cours_level";

    private static final String COURS = "COURS";
    private static final String MODULE = "MDL";

    /**
     * Number of extra space-separated words kept after the first one; 0 when the intent carries
     * none.
     */
    public int mLevel;
    /**
     * Prefix a folder name must start with to be listed; onCreate forces COURS on the top-level
     * screen.
     */
    public String mCurrentDirectoryBeginsWith;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_cours);
        Intent intent = getIntent();
        mLevel = intent.getIntExtra(EXTRA_COURS_LEVEL, 0);
        mCurrentDirectoryBeginsWith = intent.getStringExtra(EXTRA_COURS_DIR_NAME);
        mPublisher = intent.getStringExtra("publisher_filter");
        mCategory = intent.getStringExtra("category_filter");
        mRootPath = VolumeManager.getInstance(this).mPathToStorage;
        RightsManager rights = new RightsManager(this);
        // One set of rights feeds both listing paths, so rights are read once per screen.
        Set<String> rightsSet = rights.getRights(); // Get matchable rights

        mDirList = new ArrayList<>();

        // A null category means the publisher's top-level screen, whose list holds category
        // entries rather than course folders.
        if (mCategory == null) {
            mCurrentDirectoryBeginsWith = COURS;
            selectCategory(rightsSet);
        } else {
            setDirList(rightsSet);
        }

        updateBreadcrumbs();

        View contentView = findViewById(R.id.container);
        contentView.setBackgroundResource(VirtualTestsContext.getBackgroundResource());

        ArrayAdapter<String> courseAdapter = new CoursAdapter(this, R.layout.cell_cours, R.id.title);
        courseAdapter.addAll(mDirList);

        GridView gvDirList = findViewById(R.id.gvBrowseCours);
        gvDirList.setAdapter(courseAdapter);
        gvDirList.setOnItemClickListener(this);
        // Columns follow the entry count up to five: 3 entries give 3 columns, and 8 give 5
        // columns over two rows.
        gvDirList.setNumColumns(mDirList.size() < 5 ? mDirList.size() : 5);
    }

    /**
     * Rights are matched by substring, so any right containing the key built from the category and
     * COURS or MDL enables that entry. One folder can add both entries, MDL first.
     */
    public void selectCategory(Set<String> rightsSet) {
        String libTopDVDPath = mRootPath + Constantes.SERIES_DVD_PATH + File.separator + mPublisher;
        File folderDir = new File(libTopDVDPath);
        File[] dirs = folderDir.listFiles();

        if (dirs == null) {
            return;
        }

        String category = null;
        String selectedCategory = null;
        boolean fileExist;
        boolean filePlaylist;
        for (File dir : dirs) {
            fileExist = false;
            filePlaylist = false;
            String categorieName = dir.getName();

            String keyCategory = SeriesGroup.buildName(mPublisher, categorieName, COURS);
            String keyPlaylist = SeriesGroup.buildName(mPublisher,categorieName,MODULE);

            for (String rightName : rightsSet) {
                if (rightName.contains(keyCategory)) {
                    fileExist = true;
                }
                if (rightName.contains(keyPlaylist)) {
                    filePlaylist = true;
                }
            }

            if (filePlaylist) {
                mDirList.add(categorieName + "_" + MODULE);
                category = MODULE;
                selectedCategory = categorieName;
            }

            if (fileExist) {
                mDirList.add(categorieName + "_" + COURS);
                category = COURS;
                selectedCategory = categorieName;
            }
        }

        // category and selectedCategory hold the last entry added, which is the only one when the
        // list has one entry. A lone COURS entry is replaced by that category's own listing, so
        // the user skips a screen. A lone MDL entry starts the module browser and is left in the
        // list.
        if (mDirList.size() == 1) {
            if (MODULE.equals(category)) {
                // Display the playlist only if the user has one single category with playlist.
                playModule(selectedCategory);
            } else if (COURS.equals(category)) {
                mCategory = selectedCategory;
                mDirList.clear();
                setDirList(rightsSet);
            }
        } else {
            Collections.sort(mDirList);
        }
    }

    /**
     * Passes the category's title and playlist file path, both read from ENPC/res/category; the
     * playlist path is null when that file is missing.
     */
    private void playModule(String category) {
        startActivity(new Intent(this, BrowseModulesActivity.class)
                .putExtra("publisher_filter", mPublisher)
                .putExtra("category_filter", category)
                .putExtra("title", getCoursTitle(category))
                .putExtra("playlists_path", getPlaylistsPath(category)));
    }

    /**
     * Unlike selectCategory, a folder needs an exact right for its publisher, category and folder
     * name. Example with mLevel 1: folders COURS A 1 and COURS A 2 both become COURS A, kept once
     * after deduplication, while COURS alone has too few words and is dropped. An unlistable
     * folder leaves the list unchanged.
     */
    private void setDirList(Set<String> rightsSet) {
        String libTitreDVDPath = mRootPath + Constantes.SERIES_DVD_PATH + File.separator + mPublisher + File.separator + mCategory;
        File folder = new File(libTitreDVDPath);
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles == null) {
            return;
        }
        if (listOfFiles.length == 0) {
            mDirList.clear();
        } else {

            for (File file : listOfFiles) {
                // On the top-level screen the prefix is COURS, so only course folders show when a
                // single category is entered automatically.
                if (file.isDirectory() && file.getName().startsWith(mCurrentDirectoryBeginsWith)) {
                    String keyDir = SeriesGroup.buildName(mPublisher, mCategory, file.getName());
                    if (rightsSet.contains(keyDir)) {
                        // Keep only the first mLevel + 1 space-separated parts of the directory name
                        String[] split = file.getName().split(" ");

                        if (split.length > mLevel) {
                            String dirToShow = split[0];
                            for (int i = 1; i <= mLevel; i++) {
                                dirToShow += " " + split[i];
                            }
                            mDirList.add(dirToShow);
                        }
                    }
                }
            }
            // On s'assure de supprimer tous les doublons
            if (!mDirList.isEmpty()) {
                HashSet<String> hs = new HashSet<String>(mDirList);
                mDirList.clear();
                mDirList.addAll(hs);
                Collections.sort(mDirList);
            }
        }
    }

    private class CoursAdapter extends ArrayAdapter<String> {

        CoursAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            String category = getItem(position);
            ImageView imageView = view.findViewById(R.id.button);
            // A missing jacket falls back to the bundled default image; the casts assume both are
            // bitmaps.
            File jacketFile = getCoursJacketFile(category);
            BitmapDrawable drawable;

            if (jacketFile != null) {
                drawable = (BitmapDrawable) Drawable.createFromPath(jacketFile.getPath());
            } else {
                drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.default_jacket);
            }

            if (drawable != null) {
                /*
                 * On spécifie que les images sont en haute résolution pour pas
                 * qu'elles soient réduites lors de leur affichage
                 */
                drawable.getBitmap().setDensity(DisplayMetrics.DENSITY_XHIGH);
                // Declaring xhigh density and targeting the display metrics makes Android scale
                // the bitmap from 320 dpi to the screen.
                drawable.setTargetDensity(getResources().getDisplayMetrics());
            } else {
                Log.w(TAG, "Corrupted file: " + jacketFile.getPath());
            }

            imageView.setImageDrawable(drawable);
            imageView.setAdjustViewBounds(true);

            return view;
        }
    }

    /**
     * On the top-level screen the item is a category entry such as name_COURS, and the jacket
     * comes from ENPC/res/category as publisher_name_COURS_jacket.png. Inside a category it comes
     * from ENPC/res/media as publisher_category_item_jacket.png. When the use-USB-key preference,
     * on by default, is off, the app files directory is searched with the category form only. Null
     * means none was found.
     */
    private File getCoursJacketFile(String category) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useUSBKey = preferences.getBoolean(getString(R.string.pref_key_useUSBKey), true);

        if (useUSBKey) {
            String resName;
            String fileName;

            if (mCategory == null) {
                resName =  mPublisher + "_" + category + "_jacket.png";
                fileName = RESOURCE_CATEGORY_PATH + File.separator + resName;
            } else {
                resName =  mPublisher + "_" + mCategory + "_" + category + "_jacket.png";
                fileName = RESOURCE_MEDIA_PATH + File.separator + resName;
            }

            File file = new File(mRootPath, fileName);

            if (file.exists()) {
                return file;
            }
        } else {
            String resName = mPublisher + "_" + mCategory + "_" + category + "_jacket.png";

            File filesDir = getFilesDir();
            File newFile = new File(filesDir, resName);

            if (newFile.exists()) {
                return newFile;
            }
        }
        return null;
    }

    /**
     * Reads only the first line of publisher_category_prps.txt and keeps the text after its first
     * colon, so Titre:Signalisation gives Signalisation. A line without a colon is kept whole,
     * because indexOf returns -1. A missing file, an empty file or a read error yields an empty
     * title.
     */
    private String getCoursTitle(String category) {
        BufferedReader br = null;
        String title = "";

        String resName = mPublisher + "_" + category + "_prps.txt";
        String fileName = RESOURCE_CATEGORY_PATH + File.separator + resName;
        File file = new File(mRootPath, fileName);

        if (file.exists()) {
            try {
                br = new BufferedReader(new FileReader(file));
                String line = br.readLine();
                // The title follows the first ':' of the line
                if (line != null) {
                    line = line.substring(line.indexOf(':')+1);
                    title = line;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return title;
    }

    private String getPlaylistsPath(String category) {
        String resName = mPublisher + "_" + category + "_playlists.txt";
        String fileName = RESOURCE_CATEGORY_PATH + File.separator + resName;
        File file = new File(mRootPath, fileName);

        if (file.exists()) {
            return file.getPath();
        }

        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The order of mDirList matches the adapter, since the adapter was filled from it.
        String category = mDirList.get(position);
        String categoryName = mCategory;

        if (categoryName == null) {
            // Top-level items are split at the last underscore, into category name and COURS or
            // MDL.
            int cut = category.lastIndexOf('_');
            // Example: Code_de_route_COURS splits into the category name Code_de_route and the
            // item COURS, so underscores inside the name survive.
            categoryName = category.substring(0, cut);
            category = category.substring(cut + 1);

            if (MODULE.equals(category)) {
                playModule(categoryName);
                return;
            }
        }

        String dirPath = mRootPath + Constantes.SERIES_DVD_PATH + File.separator + mPublisher + File.separator
                + categoryName  + File.separator + category;
        File dir = new File(dirPath);

        // A listed entry that is not itself a folder is a prefix made of the first words of longer
        // folder names, such as COURS A for COURS A 1. The next screen lists those folders one
        // word deeper.
        if (!dir.isDirectory()) {
            startActivity(new Intent(this, BrowseCoursActivity.class)
                    .putExtra(EXTRA_COURS_LEVEL, mLevel +1)
                    .putExtra(EXTRA_COURS_DIR_NAME, category)
                    .putExtra("publisher_filter", mPublisher)
                    .putExtra("category_filter", categoryName));

        } else if (isFlashPLayerVersionOK()) {
            // Reaching a real folder opens its COURS subfolder; the group name joins publisher,
            // category and item with underscores.
            dirPath += File.separator + COURS;
            startActivity(new Intent(this, CoursActivity.class)
                    .putExtra("share_dir_name", dirPath)
                    .putExtra("group_name", mPublisher + "_" + categoryName
                            + "_" + category));
        }
    }

    /**
     * Only sets the logo as the background of the first breadcrumb view.
     */
    private void updateBreadcrumbs() {
        View tvBreadcrumb1 = findViewById(R.id.tvBreadcrumb1);
        tvBreadcrumb1.setBackgroundResource(R.drawable.logo_virtuelcours);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate: the top screen of a box whose only category
        // holds modules closes at once, behind the modules screen selectCategory started. A
        // screen of courses with one entry stays, so that its entry can be opened.
        if (mDirList.size() == 1 && mCategory == null) {
            finish();
        }
        super.onResume();
    }

    private FlashUpdater mFlashUpdater;
    /**
     * When FlashUpdater reports an old Flash Player, a non-cancelable dialog with a do-nothing OK
     * button tells the user, and returning false keeps onItemClick from opening the course. A new
     * FlashUpdater is created on every call.
     */
    private boolean isFlashPLayerVersionOK() {
        mFlashUpdater = new FlashUpdater(this);
        if(mFlashUpdater.bIsOldFlashPresent()){
            AlertDialog.Builder builder = new AlertDialog.Builder(BrowseCoursActivity.this);
            builder.setMessage("La version de Adobe Flash Player ne permet pas de lancer ce contenu.")
                    .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //ne fait rien
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return true;
    }

    private BroadcastReceiver mMessageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //rien
        }
    };
}
