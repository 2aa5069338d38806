package fr.zennofen.mediaplayer;

import android.util.Log;

import fr.zennofen.mediaplayer.util.Volume;

import java.io.File;

/**
 * Represents a "volume" on which series can be stored (i.e. internal memory, USB drives, etc).
 */
public class SeriesVolume {

	private static final String TAG = SeriesVolume.class.getSimpleName();

	private Volume mVolume;
	private File mRoot;
	
	public SeriesVolume(Volume volume) {
		mVolume = volume;
		// Everything this app stores lives under "ENPC" on the volume, with series under
		// ENPC/series.
		mRoot = new File(mVolume.getRoot(), "ENPC");
	}

	public Volume getVolume() {
		return mVolume;
	}

	/**
	 * @return folder ENPC root directory 
	 */
	public File getRoot() {
		return mRoot;
	}
	
	/**
	 * @return folder where series can be stored
	 */
	public File getSeriesRoot() {
		return new File(mRoot, "series");
	}

	/**
	 * Build the full path of a series.
	 * 
	 * @param pathPrefix
	 *            the directories
	 * @return the folder file, or null if directory can't be created.
	 */
	public File makeSeries(String pathPrefix) {
		File folder = new File(getSeriesRoot(), pathPrefix);

		// mkdirs returns false for an existing folder, so the exists check makes an existing
		// folder a success.
		if (folder.mkdirs() || folder.exists()) {
			return folder;
		} else {
			Log.w(TAG, "Failed to create directory " + folder.getAbsolutePath());
			return null;
		}
	}

}
