/*
 * Models one group of series under a publisher and category. Its series come either from the
 * subdirectories of its folder or from a local list file, depending on the useUSBKey preference,
 * which defaults to true when unset. getAllSeries builds a fresh, unsorted list on each call.
 * populateSeries splits that list into regular and theme lists and sorts them. The getters fill
 * both lists lazily on first use, and findNext and findByName then search them.
 */
package fr.zennofen.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.zennofen.mediaplayer.util.ReadLocalFile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SeriesGroup implements Comparable<SeriesGroup> {

	private static final String TAG = SeriesGroup.class.getSimpleName();
	
	/**
	 * Only directories pass, so each subfolder of the group folder becomes one Series.
	 */
	private static final FileFilter sDirFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};
	
	private String mPublisher;
	private String mCategory;
	private String mTitle;
	private String mFolderLocal;

	private File mFolder;
	private Context mContext;
	private List<Series> mRegularSeriesList;
	private List<Series> mThemeSeriesList;
	private List<Series> mModuleSeries;


	/**
	 * Creates a group backed by local persistent storage.
	 */
	public SeriesGroup(Context context, String publisher, String category, String title) {
		mPublisher = publisher;
		mCategory = category;
		mTitle = title;
		// In local mode this name forms the list file name, for example publisher "A", category
		// "B", title "C" reads "A_B_C.dta".
		mFolderLocal = title;
		mContext = context;
	}

	public SeriesGroup(Context context, String publisher, String category, File folder) {
		mPublisher = publisher;
		mCategory = category;
		mTitle = folder.getName();
		mFolder = folder;
		mContext = context;
	}

	public String getPublisher() {
		return mPublisher;
	}

	public String getCategory() {
		return mCategory;
	}

	public String getTitle() {
		return mTitle;
	}

	public static String buildName(String publisher, String category, String title) {
		return publisher + "_" + category + "_" + title;
	}


	/**
	 * Returns null when the folder cannot be listed or the local file yields null, and callers
	 * such as populateSeries must handle that case.
	 */
	public List<Series> getAllSeries() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean useUSBKey = prefs.getBoolean(mContext.getString(R.string.pref_key_useUSBKey), true);
		List<Series> list = null;
		if (useUSBKey) {
			File[] list_local = mFolder.listFiles(sDirFilter);
			if (list_local != null) {
				list = new ArrayList<Series>();
				for(File seriesFolder: list_local) {
					list.add(new Series(mContext, mPublisher, mCategory, mTitle, seriesFolder));
				}
			}
		}
		else {
			String[] list_local = ReadLocalFile.getFileContent(mContext, mPublisher + "_" + mCategory + "_" + mFolderLocal + ".dta");
			if (list_local != null) {
				list = new ArrayList<Series>();
				for(String seriesName: list_local) {
					list.add(new Series(mContext, mPublisher, mCategory, mTitle, seriesName));
				}
			}
		}
		return list;
	}

	/**
	 * Populates the lists of regular and theme series from the folder content.
	 */
	private void populateSeries() {
		// New lists are built on every call, and the capacities are only initial sizes.
		mRegularSeriesList = new ArrayList<Series>(6);
		mThemeSeriesList = new ArrayList<Series>(11);

		List<Series> list = getAllSeries();
		if (list != null) {
			for (Series s : list) {
				// Extras go into neither list, so findNext and findByName never reach them.
				if (s.isExtra()) {
					/* ignore */
				} else if (s.isRegular()) {
					mRegularSeriesList.add(s);
				} else {
					// Exclude series Z
					if (!s.getId().equalsIgnoreCase("Z")) {
						mThemeSeriesList.add(s);
					}
				}
			}
		}

		Collections.sort(mRegularSeriesList, Series.comparatorRegulars);

		// First, detect specific publisher types that have own sorting
		if("PRO".equals(mPublisher)) {
			Collections.sort(mThemeSeriesList, Series.comparatorProThemes);
		}
		else if ("GL".equals(mPublisher)) {
			Collections.sort(mThemeSeriesList, Series.comparatorGlThemes);
		}
		else if ("SR".equals(mPublisher)) {
			Collections.sort(mThemeSeriesList, Series.comparatorRegulars);
		}
		// Then, comes the guesswork: can't spot the difference, so it's a
		// heuristic
		else {
			// This check runs only for publishers other than PRO, GL and SR. A count of 15 themes
			// selects the reglementaire order. A count of 9 selects the legacy order unless the
			// title contains "ED" or the publisher is "MOTO". For example, 9 themes with title "B
			// ED" fall through to the new-themes order.
			if (mThemeSeriesList.size() == 15) {
				Collections.sort(mThemeSeriesList,
						Series.comparatorReglementaireThemes);
			} else if (mThemeSeriesList.size() == 9 
					&& !mTitle.contains("ED")
					&& !"MOTO".equals(mPublisher)) {
				// Legacy
				Collections.sort(mThemeSeriesList, Series.comparatorThemes);
			} else {
				// New themes
				Collections.sort(mThemeSeriesList,
						Series.comparatorNewThemes);
			}
		}
	}

	public List<Series> getRegularSeriesList() {
		// populateSeries fills both lists at once, so calling one getter also prepares the other.
		if (mRegularSeriesList == null) populateSeries();
		return mRegularSeriesList;
	}

	public List<Series> getThemeSeriesList() {
		if (mThemeSeriesList == null) populateSeries();
		return mThemeSeriesList;
	}

	public List<Series> getModuleSeries() {
		if (mModuleSeries == null) {
			// This cache holds the unfiltered list, extras included, and stays null if
			// getAllSeries returned null, so the next call retries.
			mModuleSeries = getAllSeries();
		}
		return mModuleSeries;
	}

	public Series findNext(Series series) {
		if (series.isExtra()) {
			/* extra series don't have a "next" one */
			return null;
		}

		List<Series> seriesList;
		if (series.isRegular()) {
			seriesList = getRegularSeriesList();
		} else {
			seriesList = getThemeSeriesList();
		}

		// The lookup depends on Series equality matching the instance built by populateSeries.
		int pos = seriesList.indexOf(series);
		if (pos == -1) {
			// spooky stuff (Series doesn't match), cannot find the next series..
			return null;
		} else {
			// return next series
			return seriesList.get((pos + 1) % seriesList.size());
		}
	}

	/**
	 * Finds a series from its ID.
	 * 
	 * @param name the series ID to look for
	 * @return the found series object, or null if none
	 */
	public Series findByName(String name) {
		// Regular series are searched first, so a regular series wins over a theme series with a
		// matching id.
		for (Series eachSeries : getRegularSeriesList()) {
			if (eachSeries.matchId(name)) {
				return eachSeries;
			}
		}
		for (Series eachSeries : getThemeSeriesList()) {
			if (eachSeries.matchId(name)) {
				return eachSeries;
			}
		}
		return null;
	}

	@Override
	public int compareTo(SeriesGroup seriesGroup) {
		// Orders groups by title using case-sensitive String comparison.
		return this.getTitle().compareTo(seriesGroup.getTitle());
	}
}
