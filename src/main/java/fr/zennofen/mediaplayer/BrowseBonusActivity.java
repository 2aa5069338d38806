/*
 * Lists the bonus videos of one publisher and category as a grid of jacket images and starts the
 * player on the one tapped. onCreate reads both filters from the intent. setDirList then scans the
 * category folder on the storage volume and keeps each DVD folder that holds a bonus file and for
 * which RightsManager grants a right. The adapter is filled from that list in the same order, each
 * cell loads its jacket through getBonusJacketFile, and onItemClick rebuilds the bonus file path
 * from the tapped name.
 */
package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.content.Context;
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
import fr.zennofen.mediaplayer.util.VolumeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class BrowseBonusActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Bonus names with the DVD prefix removed, deduplicated and sorted; grid positions index into
     * this list.
     */
    public ArrayList<String> mDirList;
    public String mCategory;
    public String mPublisher;
    private String mRootPath;

    private static final String TAG = "BrowseBonusActivity";
    private static final String RESOURCE_PATH = "/ENPC/res";
    private static final String RESOURCE_MEDIA_PATH = RESOURCE_PATH + File.separator + "media";

    /** Intent extra for the handout category filter. */
    public static final String EXTRA_CATEGORY_FILTER = "category_filter";
    /** Intent extra for the handout publisher filter. */
    public static final String EXTRA_PUBLISHER_FILTER = "publisher_filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_bonus);

        Intent intent = getIntent();
        mPublisher = intent.getStringExtra(EXTRA_PUBLISHER_FILTER);
        mCategory = intent.getStringExtra(EXTRA_CATEGORY_FILTER);

        // Root of the storage volume; every media and resource path below is built from it.
        mRootPath = VolumeManager.getInstance(this).mPathToStorage;
        mDirList = new ArrayList<>();

        // mDirList must be filled before the adapter is populated. Clicks index mDirList, so both
        // must keep the same order.
        setDirList();
        ArrayAdapter<String> adapter = new BonusAdapter(this, R.layout.cell_cours, R.id.title);
        for (String dir : mDirList) {
            adapter.add(dir);
        }
        GridView gvDirList = findViewById(R.id.gvBrowseBonus);
        gvDirList.setAdapter(adapter);
        gvDirList.setOnItemClickListener(this);
    }

    private class BonusAdapter extends ArrayAdapter<String> {
        public BonusAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            String dvdName = getItem(position);
            ImageView imageView = view.findViewById(R.id.button);
            File jacketFile = getBonusJacketFile(dvdName);
            Drawable drawable;
            // A missing jacket falls back to the bundled default image.
            if (jacketFile != null) {
                drawable = Drawable.createFromPath(jacketFile.getPath());
            } else {
                drawable = getResources().getDrawable(R.drawable.default_jacket);
            }

            if (drawable != null) {
            /*
             * On spécifie que les images sont en haute résolution pour pas
			 * qu'elles soient réduites lors de leur affichage
			 */
                BitmapDrawable bitmapDraw = (BitmapDrawable) drawable;
                // The cast assumes a bitmap image. Declaring the bitmap at xhigh density and
                // targeting the display metrics makes Android scale it from 320 dpi to the screen
                // density.
                bitmapDraw.getBitmap().setDensity(DisplayMetrics.DENSITY_XHIGH);
                bitmapDraw.setTargetDensity(getResources().getDisplayMetrics());
            }
            else Log.w(TAG, "Corrupted file: " + jacketFile.getPath());
            imageView.setImageDrawable(drawable);
            imageView.setAdjustViewBounds(true);
            return view;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Expects folders named like DVD 12, each holding Z/BONUS12.enpc: for folder DVD 12 the listed
     * name becomes 12, and the file checked is DVD 12/Z/BONUS12.enpc. Folders without that file,
     * or whose path splits into fewer than five slash-separated parts, are skipped. A folder that
     * cannot be listed leaves the list as it is.
     */
    public void setDirList() {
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
                if (file.isDirectory()) {
                    String folderPath = file.getPath() + "/Z";
                    String tabFolderPath[] = file.getPath().split("/");
                    
                    if (tabFolderPath.length >= 5) {
                        folderPath+= File.separator + "BONUS" + tabFolderPath[tabFolderPath.length - 1].replaceAll("DVD ", "")
                                + ".enpc";
                        File dirPath = new File(folderPath);
                        if (dirPath.isFile()) {
                            RightsManager rights = new RightsManager(this);
                            // Rights are checked with the full folder name, DVD prefix included,
                            // while the list keeps the short name.
                            if (rights.hasRight(mPublisher, mCategory, file.getName())) {
                                mDirList.add(tabFolderPath[tabFolderPath.length - 1].replaceAll("DVD ", ""));
                            }
                        }
                    }
                }
            }
            // On s'assure de supprimer tous les doublons
            if (!mDirList.isEmpty()) {
                // Two folders can reduce to the same name once DVD is removed, for example DVD 12
                // and 12; the set keeps one.
                HashSet<String> hs = new HashSet<String>();
                hs.addAll(mDirList);
                mDirList.clear();
                mDirList.addAll(hs);
                // Sorting is by string, so 10 comes before 9.
                Collections.sort(mDirList);
            }
        }
    }

    /**
     * The use-USB-key preference, on by default, picks where jackets live: under ENPC/res/media on
     * the storage volume, or in the app's private files directory. Both places use the name
     * publisher_category_DVD name_BONUS_jacket.png. Null means no jacket was found.
     */
    private File getBonusJacketFile(String dvdName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useUSBKey = preferences.getBoolean(getString(R.string.pref_key_useUSBKey), true);

        if (useUSBKey) {
            String res_name = mPublisher + "_" + mCategory + "_DVD " + dvdName + "_BONUS_jacket.png";
            String fileName = RESOURCE_MEDIA_PATH + File.separator + res_name;
            File file = new File(mRootPath, fileName);

            if (file.exists()) {
                return file;
            }
        } else {
            String res_name = mPublisher + "_" + mCategory + "_DVD " + dvdName + "_BONUS_jacket.png";

            File filesDir = getFilesDir();
            File newFile = new File(filesDir, res_name);

            if (newFile.exists()) {
                return newFile;
            }
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path rebuilt here is the same file setDirList checked, so a listed entry points at
        // an existing bonus file. The group name joins publisher, category and DVD folder name
        // with underscores.
        String dvdName = mDirList.get(position);
        String bonusPath = mRootPath + Constantes.SERIES_DVD_PATH + File.separator + mPublisher + File.separator + mCategory + File.separator + "DVD " + dvdName + "/Z"
                + File.separator + "BONUS" + dvdName + ".enpc";
        String groupName = mPublisher + "_" + mCategory + "_" + "DVD " + dvdName;
        String libelle = "BONUS" + "\n" + "VT " + dvdName;

        // The two-line label reads BONUS, then VT and the name; inform_PP is always false from
        // this screen.
        startActivity(new Intent(this, PlayOneVideoActivity.class)
                .putExtra("path_to_file", bonusPath)
                .putExtra("group_name", groupName)
                .putExtra("libelle_serie", libelle)
                .putExtra("inform_PP", false));

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
