/*
 * Finds the base directory holding the REFERENCE_PATH folder and exposes it as the storage path.
 * The constructor tries the path saved in default shared preferences first, then runs getUSBPath,
 * which walks a fixed series of candidate roots through the recursive findReferencePath. If
 * nothing is found it falls back to a read-only match or DEFAULT_PATH. getInstance caches one
 * instance and rebuilds it whenever the cached path has lost its reference folder. getVolumes
 * wraps the chosen directory as a single Volume.
 */
package fr.zennofen.mediaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helper class locating the storage directory that holds the reference folder.
 */
public class VolumeManager {
	private static final String TAG = "VolumeManager";

	/**
	 * Default mount point, used when no storage path could be found.
	 */
	private static final String DEFAULT_PATH = "/mnt/udisk";

	private static final String REFERENCE_PATH = "/ENPC/series";

	private static final String PREF_KEY_STORAGE_PATH = "storage_path";

	private static final int MAX_DEPTH = 5;

	private static final int DEFAULT_MAX_DEPTH = 3;

	private static VolumeManager sInstance;

	public static VolumeManager getInstance(Context context) {
		// After construction mPathToStorage is never null, so this rebuilds whenever the reference
		// folder is missing under it. This includes the DEFAULT_PATH fallback, where every call
		// repeats the full search.
		if (sInstance == null || (sInstance.mPathToStorage != null &&
				!new File(sInstance.mPathToStorage + REFERENCE_PATH).exists())) {
			sInstance = new VolumeManager(context);
		}
		return sInstance;
	}

	private File mMediaStorageDirectory;

	public String mPathToStorage;

	private VolumeManager(Context context) {
		Log.i(TAG, "Initializing from context");

		mPathToStorage = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null) {
			mPathToStorage = prefs.getString(PREF_KEY_STORAGE_PATH, null);
			Log.i(TAG, "Saved storage path : " + mPathToStorage);
		}

		// A saved path whose reference folder has gone, for example after unmounting, is discarded
		// so the search runs.
		if (mPathToStorage != null && !new File(mPathToStorage + REFERENCE_PATH).exists()) {
			mPathToStorage = null;
		}

		String roPathToStorage = null;

		// A saved but non-writable match is kept aside as a fallback, so the search below can
		// still replace it with another match that is then persisted.
		if (mPathToStorage != null && new File(mPathToStorage + REFERENCE_PATH).exists() && !new
				File(mPathToStorage + REFERENCE_PATH).canWrite()) {
			roPathToStorage = mPathToStorage;
			mPathToStorage = null;
		}

		if (mPathToStorage == null) {
			Log.i(TAG, "Searching for storage path");
			// A shallow pass over every root runs before the deeper one, so a match three levels
			// down under a late root beats a five-level match under an early root.
			mPathToStorage = getUSBPath(context, 0, DEFAULT_MAX_DEPTH);
			if (mPathToStorage == null) {
				mPathToStorage = getUSBPath(context, 0, MAX_DEPTH);
			}

			if (mPathToStorage != null) {
				Log.i(TAG, "Storage path found: " + mPathToStorage);
				// Only a path found by the search is saved; the read-only and default fallbacks
				// are never persisted.
				prefs.edit().putString(PREF_KEY_STORAGE_PATH, mPathToStorage).apply();
			}
		}

		if (mPathToStorage == null) {
			mPathToStorage = roPathToStorage != null ? roPathToStorage : DEFAULT_PATH;
		}

		Log.i(TAG, "Storage path used: '" + mPathToStorage + "'");
		mMediaStorageDirectory = new File(mPathToStorage);
	}

	private File getMediaStorageDirectory() {
		return mMediaStorageDirectory;
	}

	public List<Volume> getVolumes() {
		List<Volume> volumes = new ArrayList<>();

		File mediaStorageDirectory = getMediaStorageDirectory();
		Volume storageVolume = new Volume(mediaStorageDirectory);
		volumes.add(storageVolume);

		return volumes;
	}

	/**
	 * min is passed as the starting depth of findReferencePath, so with min 0 and max 3
	 * directories up to three levels below each root are tested.
	 */
	private String getUSBPath(Context context, int min, int max) {
		String path = null;

		path = findReferencePath(Environment.getExternalStorageDirectory().getAbsolutePath(), min, max);

		if (path == null) {
			String externalStoragePath = System.getenv("EXTERNAL_STORAGE");
			path = findReferencePath(externalStoragePath, min, max);
		}

		if (path == null) {
			String varSecondaryStorage = System.getenv("SECONDARY_STORAGE");
			if (varSecondaryStorage != null) {
				// The variable holds colon-separated paths, each searched in turn until one
				// matches.
				String[] paths = varSecondaryStorage.split("\\:");
				if (paths != null) {
					for (String aPath : paths) {
						path = findReferencePath(aPath, min, max);
						if (path != null)
							break;
					}
				}
			}
		}

		if (path == null) {
			path = findReferencePath("/mnt", min, max);
		}

		if (path == null) {
			path = findReferencePath("/storage", min, max);
		}

		if (path == null) {
			path = findReferencePath(context.getFilesDir().getAbsolutePath(), min, max);
		}

		if (path == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			for (File aPath : context.getExternalFilesDirs(null)) {
				if (aPath != null) {

					path = findReferencePath(aPath.getAbsolutePath(), min, max);
					if (path != null)
						break;

					// Cuts the app-specific directory back to its volume root, e.g.
					// "/storage/sdcard1/Android/data/app/files" becomes "/storage/sdcard1/".
					path = findReferencePath(aPath.getAbsolutePath().split("Android")[0], min, max);
					if (path != null)
						break;
				}
			}

			if (path == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Set<String> volumeNames = MediaStore.getExternalVolumeNames(context);

				for (String volumeName : volumeNames) {
					// Each external volume name is uppercased to form the directory name tried
					// under /storage.
					path = findReferencePath("/storage/" + volumeName.toUpperCase(), min, max);
					if (path != null)
						break;
				}
			}
		}


		return path;
	}

	/**
	 * Look for a path where a specific file/folder exists.
	 *
	 * @param aPath a given root path where to look for the file/folder.
	 * @param depth the current search depth.
	 * @param max the maximum search depth.
	 * @return the absolute path that contains the file/folder, or null if not found.
	 */
	private String findReferencePath(String aPath, int depth, int max) {

		// Depth counts directory levels below the starting root and bounds the recursion.
		if (depth > max) {
			return null;
		}

		if (aPath == null)
			return null;

		String refPath = aPath + REFERENCE_PATH;

		File refFile = new File(refPath);

		// Only a directory at the reference path counts as a match; a plain file of that name does
		// not.
		if (refFile.exists() && refFile.isDirectory()) {
			return aPath;
		}

		// listFiles gives null for unreadable paths or non-directories, which ends this branch.
		File[] subFiles = new File(aPath).listFiles();
		if (subFiles == null || subFiles.length == 0) {
			return null;
		}

		String localPath = null;
		// Depth-first search: the first match in listing order wins, and listFiles guarantees no
		// order.
		for (File subFile : subFiles) {
			if (subFile.isDirectory()) {
				localPath = findReferencePath(subFile.getAbsolutePath(), depth + 1, max);
				if (localPath != null) {
					return localPath;
				}
			}
		}

		return null;
	}

}
