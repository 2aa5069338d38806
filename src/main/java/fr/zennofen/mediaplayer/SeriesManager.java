package fr.zennofen.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import fr.zennofen.mediaplayer.util.ReadLocalFile;
import fr.zennofen.mediaplayer.util.Volume;
import fr.zennofen.mediaplayer.util.VolumeManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * This class implements convenient methods to acquire, store and query
 * information about series groups, series and their sub-files.
 */
public class SeriesManager {

	private static final String TAG = SeriesManager.class.getSimpleName();

	/**
	 * The directory containing resources.
	 */
	private static final String RESOURCE_PATH = "res";

	/**
	 * A sub-directory of RESOURCE_PATH, to store media assets.
	 */
	private static final String RESOURCE_MEDIA_PATH = RESOURCE_PATH
			+ File.separator + "media";
	
	/**
	 * Holds the per-category instruction videos and mobile code files.
	 */
	private static final String RESOURCE_CATEGORY_PATH = RESOURCE_PATH
			+ File.separator + "category";

	/**
	 * Use this to filter directories Java-style.
	 */
	protected static final FileFilter sDirFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};
	
	protected static final String PUBLISHERS_FILE = "publishers.dta";

	protected Context mContext;

	/**
	 * All the volumes appropriate for storing data.
	 */
	protected List<SeriesVolume> mSeriesVolumeList;
	
	private HashMap<String, String> mCodeMobileMap;

	/**
	 * The mobile code file mCodeMobileMap was read from, null when there was none.
	 */
	private File mCodeMobileFile;

	/**
	 * The volume list is built once here and is not refreshed afterwards.
	 */
	public SeriesManager(Context context) {
		mContext = context;
		
		final VolumeManager volumeManager = VolumeManager.getInstance(context);
		final List<Volume> volumes = volumeManager.getVolumes();
		mSeriesVolumeList = new ArrayList<SeriesVolume>(volumes.size());
		for (Volume volume : volumes) {
			mSeriesVolumeList.add(new SeriesVolume(volume));
		}
	}

	public int getNumberOfVolumes() {
		return mSeriesVolumeList.size();
	}

	/**
	 * Series are concatenated in group order and are not cached.
	 */
	public List<Series> collectSeries(List<SeriesGroup> groupList) {
		final List<Series> ret = new ArrayList<Series>();
		for (SeriesGroup group : groupList) {
			ret.addAll(group.getAllSeries());
		}
		return ret;
	}

	/**
	 * Lists all the resources available in resource directory
	 * 
	 * @return the list of all resources, also marking their size
	 */
	public List<String> getResourcesListing() {
		// Every volume's res tree is added, so a file present on two volumes is listed twice.
		final List<String> result = new ArrayList<String>();

		for (SeriesVolume volume : mSeriesVolumeList) {
			walkResources(result, new File(volume.getRoot(), RESOURCE_PATH),
					"");
		}
		return result;
	}

	/**
	 * @return the resources directory
	 */
	public File getResourcesDirectory() {
		// Returns the first volume's res directory that exists, or null if none does.
		for (SeriesVolume volume : mSeriesVolumeList) {
			final File f = new File(volume.getRoot(), RESOURCE_PATH);
			if (f.exists()) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Deletes a resource with the given name.
	 * 
	 * @param resourceName
	 *            a relative filename
	 */
	public void deleteResource(String resourceName) {
		// Only the first existing match is deleted. Copies on later volumes remain.
		for (SeriesVolume volume : mSeriesVolumeList) {
			File f = new File(volume.getRoot(), RESOURCE_PATH + File.separator + resourceName);
			if (f.exists()) {
				f.delete();
				break;
			}
		}
	}

	/**
	 * Walks the given resources path recursively.
	 * 
	 * @param result
	 *            where list entries should get added
	 * @param root
	 *            the root directory
	 * @param path
	 *            the relative path of the current entry
	 */
	private void walkResources(List<String> result, File root, String path) {
		// Entries look like "media/a.png$1234": the relative path with '/' separators, '$', then
		// the length in bytes. Empty directories add nothing.
		File current = new File(root, path);
		if (current.isDirectory()) {
			File[] list = current.listFiles();
			if (list != null) {
				for (File child : list) {
					// Top-level children get no leading '/'.
					walkResources(result, root, (path.isEmpty() ? "" : path
							+ "/")
							+ child.getName());
				}
			}
		} else if (current.isFile()) {
			result.add(path + "$" + current.length());
		}
	}

	/**
	 * Attempts to find a series suiting the given name
	 * 
	 * @param allSeries
	 * @param name
	 * @return the series which name matches, or null if none
	 */
	public static Series findSeriesByName(final List<Series> allSeries,
			final String name) {
		// Matches on getName, not on the ID. The first match wins.
		for (Series s: allSeries) {
			if (name.equals(s.getName())) {
				return s;
			}
		}
		return null;
	}

	public static int findPosition(final List<SeriesGroup> groupList, final String groupTitle) {
		// Returns -1 for a null title or no match. Later matches overwrite earlier ones, so the
		// last matching index is returned.
		int retPos = -1;

		// Do iterative search
		if (groupTitle != null) {
			for (int pos = 0; pos < groupList.size(); pos++) {
				SeriesGroup next = groupList.get(pos);
				if (groupTitle.equals(next.getTitle())) {
					retPos = pos;
				}
			}
		}

		return retPos;
	}
	
	/**
	 * Gets the groups corresponding to the set of groups names given as input.
	 * 
	 * @param groupNameSet
	 */
	public List<SeriesGroup> getSeriesGroups(final Set<String> groupNameSet) {
		// No publisher or category filter, and extras are kept.
		return getSeriesGroups(null, null, groupNameSet, false);
	}

	/**
	 * Gets the groups corresponding to the set of groups names given as input.
	 * 
	 * @param filterPublisher If specified, only series of that publisher are traversed.
	 * @param filterCategory If specified, only series of that category are traversed.
	 * @param groupNameSet
	 * @param removeExtras if true, extra groups such as COURS will be removed.
	 */
	public List<SeriesGroup> getSeriesGroups(final String filterPublisher, final String filterCategory, final Set<String> groupNameSet,
			boolean removeExtras) {

		/* The result we will return */
		final List<SeriesGroup> groups = new ArrayList<SeriesGroup>();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean useUSBKey = prefs.getBoolean(mContext.getString(R.string.pref_key_useUSBKey), true);
		if (useUSBKey) {
			for (SeriesVolume volume : mSeriesVolumeList) {
				// Expected layout: series/<publisher>/<category>/<group>, with only directories
				// counted at each level.
				File pubDirs[] = volume.getSeriesRoot().listFiles(sDirFilter);
				if (pubDirs == null) {
					Log.w(TAG, "Empty publishers directory"
							+ volume.getSeriesRoot().getPath());
					continue;
				}

				for (final File publisher : pubDirs) {
					if (filterPublisher != null && !publisher.getName().equals(filterPublisher)) {
						/* filtered out */
						continue;
					}

					/* category sub-directories */
					File[] categoryDirs = publisher.listFiles(sDirFilter);
					if (categoryDirs == null) {
						/* empty publisher */
						continue;
					}

					for (final File category : categoryDirs) {
						if (filterCategory != null && !category.getName().equals(filterCategory)) {
							/* filtered out */
							continue;
						}

						/* group title sub-directories */
						File[] groupDirs = category.listFiles(sDirFilter);
						if (groupDirs == null) {
							/* empty category */
							continue;
						}

						for (final File group : groupDirs) {

							if (groupNameSet != null) {
								/* check group name */
								final String name = SeriesGroup.buildName(
										publisher.getName(), category.getName(),
										group.getName());
								if (!groupNameSet.contains(name)) continue;
							}
							if (removeExtras) {
								// In this mode MDL groups are also dropped. Local mode drops only
								// COURS and BONUS.
								if(group.getName().startsWith("COURS") || group.getName().startsWith("BONUS") || group.getName().startsWith("MDL"))
									continue;
							}

							/* Add the matching group */
							groups.add(new SeriesGroup(mContext, publisher
									.getName(), category.getName(), group));
						}
					}
				}
			}
		}
		else {
			// publishers.dta lists publishers, "<publisher>.dta" lists their categories, and
			// "<publisher>_<category>.dta" lists groups. The publisher and category filters are
			// not applied in this branch.
			String[] pubDirs = ReadLocalFile.getFileContent(mContext, PUBLISHERS_FILE);
			if (pubDirs == null) {
				Log.w(TAG, "Empty publishers file");
			}
			else {
				for (final String publisher : pubDirs) {
					String[] categoryDirs = ReadLocalFile.getFileContent(mContext, publisher + ".dta");
					if (categoryDirs == null) {
						/* empty publisher */
						continue;
					}

					for (final String category : categoryDirs) {

						String[] groupDirs = ReadLocalFile.getFileContent(mContext, publisher + "_" + category + ".dta");
						if (groupDirs == null) {
							/* empty category */
							continue;
						}

						for (final String group : groupDirs) {

							if (groupNameSet != null) {
								/* check group name */
								final String name = SeriesGroup.buildName(
										publisher, category,
										group);
								if (!groupNameSet.contains(name)) continue;
							}
							if (removeExtras) {
								if(group.startsWith("COURS") || group.startsWith("BONUS"))
									continue;
							}

							/* Add the matching group */
							groups.add(new SeriesGroup(mContext, publisher, category, group));
						}
					}
				}
			}
		}

		// Sorted by title across all volumes. The same group found on two volumes appears twice.
		Collections.sort(groups);
		return groups;
	}
	
	/**
	 * Compares titles only among groups left after the publisher and category filters.
	 */
	public boolean isSeriesGroupAvailable(String publisher, String category, String title) {
		List<SeriesGroup> groups = this.getSeriesGroups(publisher, category, null, false);
	
		for(SeriesGroup group : groups) {
			if(title.equals(group.getTitle()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the video file containing the instructions associated to the given series
	 * @param series 
	 * @return null if not available
	 */
	public String getInstructions(Series series) {
		// USB mode returns the first volume holding the file. Local mode returns a path from the
		// filesystem root without checking that it exists.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean useUSBKey = prefs.getBoolean(mContext.getString(R.string.pref_key_useUSBKey), true);
		if (useUSBKey) {
			final String filename = RESOURCE_CATEGORY_PATH + File.separator + series.getPublisher() + "_" + series.getCategory() + "_consignes.mp4";
			for (SeriesVolume volume : mSeriesVolumeList) {
				File f = new File(volume.getRoot(), filename);
				if (f.exists()) return f.getPath();
			}
			
			return null;
		}
		/* Use local persistent storage */
		return File.separator + RESOURCE_CATEGORY_PATH + File.separator + series.getPublisher() + "_" + series.getCategory() + "_consignes.mp4";
	}
	
	/**
	 * Gets the jacket file matching to a group.
	 * 
	 * @param seriesGroup
	 */
	private File getJacketFile(final SeriesGroup seriesGroup) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean useUSBKey = prefs.getBoolean(mContext.getString(R.string.pref_key_useUSBKey), true);
		if (useUSBKey) {
			final String filename = RESOURCE_MEDIA_PATH + File.separator + seriesGroup.getPublisher() + "_" + seriesGroup.getCategory() + "_" + seriesGroup.getTitle()
					+ "_jacket.png";
			for (SeriesVolume volume : mSeriesVolumeList) {
				File f = new File(volume.getRoot(), filename);
				if (f.exists()) return f;
			}
		}
		else {
			/* Use local persistent storage */
			final String filename = seriesGroup.getPublisher() + "_" + seriesGroup.getCategory() + "_" + seriesGroup.getTitle()
					+ "_jacket.png";
			// Local mode looks in the app's private files directory.
			File fileDir = mContext.getFilesDir();
			File f = new File(fileDir, filename);
			if (f.exists()) return f;
		}
		
		return null;
	}

	/**
	 * Gets the jacket for a given group, prepared for display.
	 * 
	 * @param res
	 *            the resources when the jacket must be reloaded
	 * @param seriesGroup
	 */
	public Drawable getJacket(Resources res, SeriesGroup seriesGroup) {
		File jacketFile = getJacketFile(seriesGroup);
		Drawable drawable;
		if (jacketFile != null) {
			drawable = Drawable.createFromPath(jacketFile.getPath());
		} else {
			// The default jacket is used when no jacket file exists on any volume.
			drawable = res.getDrawable(R.drawable.default_jacket);
		}

		if (drawable != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			// Bitmaps are treated as 320 dpi and scaled to the screen density, so jackets show at
			// the same physical size on every display.
			bitmapDrawable.getBitmap().setDensity(DisplayMetrics.DENSITY_XHIGH);
			bitmapDrawable.setTargetDensity(res.getDisplayMetrics().densityDpi);
		} else {
			// Reached when the jacket file exists but cannot be decoded.
			Log.w(TAG, "Corrupted file: " + jacketFile.getPath());
		}
		return drawable;
	}
	
	/**
	 * Gets the mobile code matching to a series.
	 * 
	 * @param series
	 */
	public String getCodeMobile(Series series) {
		// The map is filled from the file of the series' publisher and category, and is reused
		// while later series have the same file.
		File file = getCodeMobileFile(series);
		if (mCodeMobileMap == null || !Objects.equals(file, mCodeMobileFile)) /* Cache the map */ {
			mCodeMobileMap = new HashMap<String, String>();
			mCodeMobileFile = file;
			if (file != null) {
				LineNumberReader reader = null;
				try {
					reader = new LineNumberReader(new FileReader(file));
					for (String line; (line = reader.readLine()) != null; ) {
						// Lines are "key:value", with the key as "<groupTitle>/<id>". Lines
						// without exactly one colon are skipped.
						String[] entry = line.split(":");
						if(entry.length == 2)
							mCodeMobileMap.put(entry[0], entry[1]);
					}
				} catch (IOException e) {
					Log.e(TAG, "I/O error at line " + (reader != null ? reader.getLineNumber() : 0),
							e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e(TAG, "I/O error at close ", e);
						}
					}
				}
			}
		}

		String key = series.getGroupTitle() + "/" + series.getId();
		String code = mCodeMobileMap.get(key);
		// Fallback text shown when no code is known for the series.
		if(code == null) code = "non disponible";
		
		return code;
	}
	
	/**
	 * Gets the mobile code file matching to a series.
	 * 
	 * @param series
	 */
	public File getCodeMobileFile(Series series) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean useUSBKey = prefs.getBoolean(mContext.getString(R.string.pref_key_useUSBKey), true);
		if (useUSBKey) {
			final String filename = RESOURCE_CATEGORY_PATH + File.separator + series.getPublisher() + "_" + series.getCategory() + "_codemobile.txt";
			for (SeriesVolume volume : mSeriesVolumeList) {
				final File f = new File(volume.getRoot(), filename);
				if (f.exists()) return f;
			}
		}
		else {
			// Local mode looks in the app's private files directory.
			final String filename = series.getPublisher() + "_" + series.getCategory() + "_codemobile.txt";
			
			final File f = new File(mContext.getFilesDir(), filename);
			if (f.exists()) return f;
		}

		return null;
	}

	/**
	 * Labels follow the same order as the indexes makeSeries accepts.
	 */
	public String[] getVolumeLabels() {
		String[] labels = new String[mSeriesVolumeList.size()];
		for (int i = 0; i < mSeriesVolumeList.size(); i++) {
			labels[i] = mSeriesVolumeList.get(i).getVolume().getLabel();
		}
		return labels;
	}

	/**
	 * Creates a series from the given volume and relative path.
	 * 
	 * @param selectedVolume
	 * @param pathFrom
	 */
	public Series makeSeries(int selectedVolume, String pathFrom) {
		final SeriesVolume newDest = mSeriesVolumeList.get(selectedVolume);
		/* Convert to the local platform separator */
		final String path = pathFrom.replace('_', File.separatorChar);
		final String[] pathElements = path.split(File.separator);
		if (pathElements.length != 4) {
			/* not a correct path */
			return null;
		}

		/* Delegate the volume-specific creation work */
		final File folder = newDest.makeSeries(path);
		if (folder == null) {
			return null;
		}

		// The fourth element only names the folder.
		return new Series(mContext, pathElements[0], pathElements[1],
				pathElements[2], folder);
	}

	/**
	 * Removes the given series.
	 * 
	 * @param toRemove
	 */
	public static void removeSeries(Series toRemove) {
		// Removes the series folder and everything under it.
		deleteRecursive(toRemove.getFolder());
	}

	/**
	 * Children are deleted first because a directory must be empty before it can be deleted.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}
}
