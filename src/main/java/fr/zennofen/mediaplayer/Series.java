/*
 * Loads one series of question and answer videos, either from a local folder or, when the
 * useUSBKey preference is false, over HTTP from a host taken from preferences. Both constructors
 * read the answer catalog at once. getPlaylist, getResponseAt and loadModule read the folder or
 * server listing only when called. getPlaylist stores the mode that the inner Video ordering
 * reads, and records the index that getLastQuestionIndex returns. Static comparators order Series
 * by id, and getResourceTheme maps publisher, group title, category and id to a string-array
 * resource whose first item gives the title.
 */
package fr.zennofen.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import fr.zennofen.mediaplayer.util.ReadRemoteFile;
import fr.zennofen.mediaplayer.util.ScenarioChoiceDescriptor;
import fr.zennofen.mediaplayer.util.ScenarioDescriptor;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Series {
	/**
	 * Mode for getPlaylist that drops every question video and keeps only answers; mode 0 and any
	 * other value keep all videos.
	 */
	private static final int SEQUENCE_MODE_ANSWERS = 2;

	public static final int SEQUENCE_MODE_EXAMINATION = 0;

	private static final String TAG = "Series";

	/**
	 * Each themed comparator ranks a Series by the first occurrence of its id in one of these
	 * strings, so with two-character ids T1 sits at 0 and T2 at 2, and T1 sorts first.
	 */
	private static final String sOrderedGlThemes = "T1T2T3T4S1S2S3C1C2C3";

	private static final String sOrderedNewThemes = "LCRUDAPMSE";

	private static final String sOrderedProThemes = "GTAEBCLNFNCN1N2N3N4N5N6ECE1E2E3E4E5E6E7";

	private static final String sOrderedReglementaireThemes = "S1S2S3S4S5P1P2C1C2A1A2R1R2VEXAM";

	private static final String sOrderedThemes = "SPRCAVETB";

	/**
	 * loadCatalog reads only the first file this filter lets through.
	 */
	private static final FilenameFilter sCatalogFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return (filename.startsWith("catalog") && filename.endsWith(".txt"));
		}

	};

	/**
	 * Orders numeric ids as numbers without parsing them: the shorter id comes first, then ids of
	 * equal length compare as strings, so 2 precedes 10 and 10 precedes 12.
	 */
	public static Comparator<Series> comparatorRegulars = new Comparator<Series>() {

		@Override
		public int compare(Series object1, Series object2) {
			if (object1.getId().length() != object2.getId().length()) {
				return object1.getId().length() - object2.getId().length();
			} else {
				return object1.getId().compareTo(object2.getId());
			}
		}

	};

	/**
	 * An id absent from the order string gets -1 and sorts ahead of every listed id; two absent
	 * ids compare equal.
	 */
	public static Comparator<Series> comparatorThemes = new Comparator<Series>() {

		@Override
		public int compare(Series object1, Series object2) {
			return sOrderedThemes.indexOf(object1.getId())
					- sOrderedThemes.indexOf(object2.getId());
		}

	};

	public static Comparator<Series> comparatorNewThemes = new Comparator<Series>() {

		@Override
		public int compare(Series object1, Series object2) {
			return sOrderedNewThemes.indexOf(object1.getId())
					- sOrderedNewThemes.indexOf(object2.getId());
		}

	};

	public static Comparator<Series> comparatorReglementaireThemes = new Comparator<Series>() {

		@Override
		public int compare(Series object1, Series object2) {
			return sOrderedReglementaireThemes.indexOf(object1.getId())
					- sOrderedReglementaireThemes.indexOf(object2.getId());
		}

	};

	public static Comparator<Series> comparatorProThemes = new Comparator<Series>() {

		@Override
		public int compare(Series object1, Series object2) {
			return sOrderedProThemes.indexOf(object1.getId())
					- sOrderedProThemes.indexOf(object2.getId());
		}

	};

	public static Comparator<Series> comparatorGlThemes = new Comparator<Series>() {

		@Override
		public int compare(Series object1, Series object2) {
			return sOrderedGlThemes.indexOf(object1.getId())
					- sOrderedGlThemes.indexOf(object2.getId());
		}

	};

	/**
	 * Video does not implement Comparable, so this adapter lets Collections.sort use its
	 * compareTo, which also reads the enclosing series' mMode.
	 */
	private static final Comparator<Video> sComparator = new Comparator<Video>() {

		@Override
		public int compare(Video object1, Video object2) {
			return object1.compareTo(object2);
		}

	};

	/**
	 * Any file not ending in .txt counts as a video, so catalogs and module files stay out of
	 * playlists and response lookups.
	 */
	private static final FilenameFilter sFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return (!filename.endsWith(".txt"));
		}

	};

	/**
	 * Group 1 is an optional q or r and group 2 is the two or three digits before a dot. Because
	 * find() may match from anywhere in the name, group 1 can come out empty.
	 */
	private static final Pattern sPatternVideo = Pattern
			.compile("([qr]{0,1}).+?(\\d{2,3})\\.");

	private static final FilenameFilter sModuleFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return (filename.startsWith("mdl") && filename.endsWith(".txt"));
		}

	};

	/**
	 * In loadModule, scenario files matched here take precedence over files matched by
	 * sModuleFilter.
	 */
	private static final FilenameFilter sModuleScenarioFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return (filename.startsWith("sce") && filename.endsWith(".txt"));
		}

	};

	/**
	 * Filled in catalog order by loadCatalog; mAnswersString holds the same cells as plain
	 * strings, index for index.
	 */
	private List<Answer> mAnswers = new ArrayList<Answer>(20);

	private List<String> mAnswersString = new ArrayList<String>(20);

	private String mCategory;

	private Context mContext;

	private String mDescription;

	private String mDVDNumber;

	private File mFolder;

	private String mGroupTitle;

	private String mId;

	/**
	 * Index, in the last playlist from getPlaylist, of its final question video; left unchanged
	 * when that playlist has no question.
	 */
	private int mLastQuestionIndex;

	/**
	 * Set only by the tag constructor; it names the series subfolder in server paths and is part
	 * of the remote catalog name.
	 */
	private String mLocalFolder;

	/**
	 * Written by getPlaylist before sorting, because Video.compareTo reads it.
	 */
	private int mMode;

	private String mPublisher;

	private String[] mResources;

	/**
	 * Replaced by loadModule each time a scenario file has a header line; null until then.
	 */
	private ScenarioDescriptor mScenario;

	/**
	 * Raw lines that follow the header of an mdl module file, set by loadModule.
	 */
	private String[] mVideos;

	public Series(Context context, String publisher, String category,
			String groupTitle, File folder) {
		mPublisher = publisher;
		mCategory = category;
		mGroupTitle = groupTitle;
		mId = folder.getName();
		mFolder = folder;
		mContext = context;
		// Runs last so that publisher, category, folder and id are already set; isRegular, which
		// picks the catalog column, depends on mId.
		loadCatalog();
	}

	public Series(Context context, String publisher, String category,
			String groupTitle, String tag) {
		mPublisher = publisher;
		mCategory = category;
		mGroupTitle = groupTitle;
		mId = tag;
		// The tag serves as both the id and the server subfolder; no File is kept, so mFolder
		// stays null for a series built this way.
		mLocalFolder = tag;
		mContext = context;
		// Drops the first four characters of the group title, so DVD 12 gives 12 for the remote
		// catalog name; a title shorter than four characters throws
		// StringIndexOutOfBoundsException.
		mDVDNumber = groupTitle.substring(4);
		loadCatalog();
	}

	public String getPublisher() {
		return mPublisher;
	}

	public String getCategory() {
		return mCategory;
	}

	public File getFolder() {
		return mFolder;
	}

	public String getId() {
		return mId;
	}

	public String[] getVideos() {
		return mVideos;
	}

	public ScenarioDescriptor getScenario() {
		return mScenario;
	}

	public String getGroupName() {
		// Underscore-joined key: publisher A, category B and group G1 give A_B_G1, and getName
		// appends the id to it.
		return (mPublisher + "_" + mCategory + "_" + mGroupTitle);
	}

	public String getName() {
		return (getGroupName() + "_" + mId);
	}

	public String getTitle() {
		// Numeric ids get a fixed prefix plus the number, other ids use the first item of the
		// theme array, and an id without a matching resource falls back to ???.
		if (isRegular()) {
			return ("S\u00c9RIE " + mId);
		} else if (getResourceTheme() != null) {
			return getResourceTheme()[0];
		} else {
			return "???";
		}
	}

	/**
	 * Builds a resource name from a prefix chosen by publisher, group title and category, plus the
	 * id, and looks it up as a string-array in the app package. The result is cached in
	 * mResources; when getIdentifier returns 0 nothing is cached, so the lookup repeats on the
	 * next call.
	 */
	public String[] getResourceTheme() {
		if (null == mResources) {
			int resourceId;
			String themeId;
			if ("ENPC".equals(mPublisher)) {
				// For this publisher, a six-character group title decides the prefix before any
				// other test.
				if (mGroupTitle.length() == 6) {
					themeId = "etg_theme_";
				} else {
					if (mGroupTitle.startsWith("DVD SR")) {
						themeId = "sr_";
					} else if (mGroupTitle.contains("ED")) {
						themeId = "ed_family_";
					} else if (mGroupTitle.startsWith("DVD 4.")
							&& (mGroupTitle.compareTo("DVD 4.06") > 0)
							&& ((mId.equals("M")) || (mId.equals("E")))) {
						// Reached for group titles starting with DVD 4. that sort above DVD 4.06
						// as strings, such as DVD 4.07 or DVD 4.1 (1 sorts after 0), and only for
						// ids M or E.
						themeId = "family2_";
					} else {
						themeId = "family_";
					}
				}
			} else if ("MOTO".equals(mPublisher)) {
				themeId = "etm_family_";
			} else if ("PRO".equals(mPublisher)) {
				themeId = "pro_theme_";
			} else if ("GL".equals(mPublisher)) {
				themeId = "gl_theme_";
			} else if ("SR".equals(mPublisher)) {
				themeId = "sr_theme_";
			} else {
				// Any other publisher gets a prefix chosen by category, and the last prefix is the
				// default for unknown categories.
				if ("BCO".equals(mCategory)) {
					themeId = "bco_theme_";
				} else if ("BEI".equals(mCategory)) {
					themeId = "bei_theme_";
				} else {
					themeId = "bcr_theme_";
				}
			}
			themeId += mId;
			resourceId = mContext.getResources().getIdentifier(themeId,
					"array", mContext.getPackageName());
			if (resourceId != 0) {
				mResources = mContext.getResources().getStringArray(resourceId);
			}
		}
		return mResources;
	}

	public String getGroupTitle() {
		return mGroupTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public List<Answer> getAnswerList() {
		return mAnswers;
	}

	public List<String> getAnswerStringList() {
		return mAnswersString;
	}

	public boolean matchId(String letter) {
		if (mId == null) {
			return false;
		}
		// Compares the first character only, ignoring case, so id B2 matches b; an empty letter
		// never matches because the one-character region does not fit.
		return mId.regionMatches(true, 0, letter, 0, 1);
	}

	public boolean isExtra() {
		return ("0".equals(mId));
	}

	/**
	 * True when the whole id parses as an int, so 12 and 0 count as regular and T1 does not; 0 is
	 * therefore both regular and extra.
	 */
	public boolean isRegular() {
		try {
			Integer.parseInt(mId);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void loadCatalog() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		LineNumberReader input = null;
		boolean useUSBKey = prefs.getBoolean(
				mContext.getString(R.string.pref_key_useUSBKey), true);
		if (useUSBKey) {
			// Only catalogs[0] is read, and listFiles guarantees no order when several catalogs
			// match.
			File[] catalogs = mFolder.listFiles(sCatalogFilter);
			if ((catalogs == null) || (catalogs.length == 0)) {
				return;
			}
			int answerColumn = isRegular() ? 1 : 0;
			try {
				input = new LineNumberReader(new FileReader(catalogs[0]));
				String line;
				String[] column;
				while ((line = input.readLine()) != null) {
					column = line.split("\t", -1);
					if (column.length > answerColumn) {
						mAnswers.add(new Answer(column[answerColumn]));
						mAnswersString.add(column[answerColumn]);
					}
				}
			} catch (IOException e) {
				// Answers read before the error are kept.
				Log.e(TAG, "I/O error at line " + (input != null ? input.getLineNumber() : 0), e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e(TAG, "I/O error at close ", e);
					}
				}
			}
		} else {
			String ipAddress = prefs.getString(
					mContext.getString(R.string.pref_key_IPAddress),
					null);
			// The server path mirrors the local layout, /publisher/category/groupTitle/tag/, and
			// the catalog name joins the DVD number and the tag, giving catalog-12A.txt for number
			// 12 and tag A.
			String remoteFolder = File.separator + mPublisher + File.separator
					+ mCategory + File.separator + mGroupTitle
					+ File.separator + mLocalFolder + File.separator;
			String remoteFile = remoteFolder + "catalog-" + mDVDNumber
					+ mLocalFolder + ".txt";

			String url = "http://" + ipAddress + remoteFile;

			FutureTask<String[]> readRemoteFileTask = new FutureTask<String[]>(
					new ReadRemoteFile(url));
			// The fetch runs on a one-thread pool, and get() blocks the caller until it ends;
			// shutdown lets that thread finish after the single task.
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(readRemoteFileTask);
			executor.shutdown();
			String[] lines = null;
			try {
				lines = readRemoteFileTask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

			// When the fetch is interrupted or fails, lines stays null and the answer lists stay
			// empty.
			if (lines != null) {
				int answerColumn = isRegular() ? 1 : 0;
				String[] column;
				for (String line : lines) {
					column = line.split("\t", -1);
					if (column.length > answerColumn) {
						mAnswers.add(new Answer(column[answerColumn]));
						mAnswersString.add(column[answerColumn]);
					}
				}
			}
		}
	}

	/**
	 * SHA-1 over the decimal length of each file, taken in sorted path order; contents are not
	 * hashed. An unlistable folder or a missing algorithm returns an empty array.
	 */
	private byte[] getDigest() {
		File[] files = mFolder.listFiles();
		if (files == null) {
			return new byte[0];
		}
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return new byte[0];
		}
		Arrays.sort(files);
		for (File file : files) {
			digest.update(String.valueOf(file.length()).getBytes());
		}
		return digest.digest();
	}

	public String getDigestAsString() {
		return Base64.encodeToString(getDigest(), Base64.NO_WRAP);
	}

	/**
	 * One entry per file in the form name$length, such as q01.mp4$2048; returns null, not an empty
	 * list, when the folder cannot be listed.
	 */
	public List<String> getListing() {
		File[] files = mFolder.listFiles();
		if (files == null) {
			return null;
		}
		List<String> result = new ArrayList<String>(files.length);
		for (File file : files) {
			result.add(file.getName() + "$" + file.length());
		}
		return result;
	}

	public boolean remove(String file) {
		// The name is resolved inside the series folder, and the result is whatever delete
		// returns.
		return new File(mFolder, file).delete();
	}

	/**
	 * Returns the sorted video paths for a mode: absolute paths in local mode, or server-relative
	 * paths without the host in remote mode.
	 */
	public List<String> getPlaylist(int mode) {
		// Must be set before Collections.sort, which reads it through Video.compareTo.
		mMode = mode;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean useUSBKey = prefs.getBoolean(
				mContext.getString(R.string.pref_key_useUSBKey), true);
		if (useUSBKey) {
			String[] filenames = mFolder.list(sFilter);
			Video video;
			List<Video> videos = new ArrayList<Video>();
			for (String filename : filenames) {
				video = new Video(filename);
				// Answers-only mode drops questions before sorting, so no question index is
				// recorded.
				if ((mode == SEQUENCE_MODE_ANSWERS) && video.isQuestion()) {
					continue;
				}
				videos.add(video);
			}
			Collections.sort(videos, sComparator);
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < videos.size(); i++) {
				video = videos.get(i);
				result.add(mFolder.getAbsolutePath() + File.separator
						+ video.filename);
				// Indices follow the sorted order, so in examination mode this stops at the last
				// question, just before the first answer.
				if (video.isQuestion()) {
					mLastQuestionIndex = i;
				}
			}
			return result;
		} else {
			// get file list from server
			String ipAddress = prefs.getString(mContext
					.getString(R.string.pref_key_IPAddress), null);
			String remoteFolder = File.separator + mPublisher + File.separator
					+ mCategory + File.separator + mGroupTitle
					+ File.separator + mLocalFolder + File.separator;
			// The server listing stands in for the folder scan, with each line taken as one file
			// name.
			String remoteFile = remoteFolder + "videoCatalog.dta";

			String url = "http://" + ipAddress + remoteFile;

			FutureTask<String[]> readRemoteFileTask = new FutureTask<String[]>(
					new ReadRemoteFile(url));
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(readRemoteFileTask);
			executor.shutdown();
			// Stays empty if the fetch fails, which yields an empty playlist.
			String[] filenames = new String[0];
			try {
				filenames = readRemoteFileTask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			Video video;
			List<Video> videos = new ArrayList<Video>();
			for (int i = 0; i < filenames.length; i++) {
				video = new Video(filenames[i]);
				if ((mode == SEQUENCE_MODE_ANSWERS) && video.isQuestion()) {
					continue;
				}
				videos.add(video);
			}
			Collections.sort(videos, sComparator);
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < videos.size(); i++) {
				video = videos.get(i);
				result.add(remoteFolder + video.filename);
				if (video.isQuestion()) {
					mLastQuestionIndex = i;
				}
			}
			return result;
		}
	}

	/**
	 * Finds the answer video for a zero-based question index: index 4 builds r.+?05\., which
	 * matches a name like r_clip05.mp4. The first match in listing order wins, and null comes back
	 * when nothing matches.
	 */
	public String getResponseAt(int index) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		boolean useUSBKey = prefs.getBoolean(
				mContext.getString(R.string.pref_key_useUSBKey), true);
		if (useUSBKey) {
			String[] filenames = mFolder.list(sFilter);
			Pattern pattern = Pattern.compile(String.format("r.+?%02d\\.",
					index + 1));
			Matcher matcher;
			for (int i = 0; i < filenames.length; i++) {
				matcher = pattern.matcher(filenames[i]);
				if (matcher.find()) {
					return mFolder.getAbsolutePath() + File.separator
							+ filenames[i];
				}
			}
		} else {
			// get file list from server
			String ipAddress = prefs.getString(
					mContext.getString(R.string.pref_key_IPAddress),
					null);
			String remoteFolder = File.separator + mPublisher + File.separator
					+ mCategory + File.separator + mGroupTitle
					+ File.separator + mLocalFolder + File.separator;
			String remoteFile = remoteFolder + "videoCatalog.dta";

			String url = "http://" + ipAddress + remoteFile;

			FutureTask<String[]> readRemoteFileTask = new FutureTask<String[]>(
					new ReadRemoteFile(url));
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(readRemoteFileTask);
			executor.shutdown();
			String[] filenames = new String[0];
			try {
				filenames = readRemoteFileTask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			Pattern pattern = Pattern.compile(String.format("r.+?%02d\\.",
					index + 1));
			Matcher matcher;
			for (int i = 0; i < filenames.length; i++) {
				matcher = pattern.matcher(filenames[i]);
				if (matcher.find()) {
					// Remote results are server-relative paths, like those from getPlaylist.
					return remoteFolder + filenames[i];
				}
			}
		}
		return null;
	}

	/**
	 * Meaningful only after getPlaylist has run; before that it is 0.
	 */
	public int getLastQuestionIndex() {
		return mLastQuestionIndex;
	}

	/**
	 * Reads a sce scenario file if one exists, otherwise an mdl module file. Returns null when
	 * neither exists or the chosen file is empty.
	 */
	public Module loadModule() {
		File[] moduleFiles = mFolder.listFiles(sModuleScenarioFilter);
		Module module = null;
		if ((moduleFiles != null) && (moduleFiles.length != 0)) {
			LineNumberReader input = null;
			try {
				input = new LineNumberReader(new FileReader(moduleFiles[0]));
				String line = input.readLine();
				if (line != null) {
					mScenario = new ScenarioDescriptor();
					module = new Module();
					// Scenario header fields are taken by position: name, session, indexSession,
					// duration.
					String[] column = line.split("\\|");
					module.name = column[0];
					module.session = column[1];
					module.indexSession = column[2];
					module.duration = Integer.parseInt(column[3]);
					String[] fields;
					// Each further line has three pipe-separated fields; rows sharing a videoId
					// feed one choice descriptor, which is created at that videoId's first row,
					// with its choices added in file order.
					while ((line = input.readLine()) != null) {
						fields = line.split("\\|");
						if (fields.length == 3) {
							String videoId = fields[0];
							ScenarioChoiceDescriptor descriptor = mScenario
									.getChoiceDescriptor(videoId);
							if (descriptor == null) {
								descriptor = new ScenarioChoiceDescriptor();
								mScenario.addChoiceDescriptor(videoId,
										descriptor);
							}
							descriptor.addChoice(fields[1], fields[2]);
						} else {
							Log.e(TAG, "Invalid number of tokens in line : "
									+ line);
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "I/O error at line " + (input != null ? input.getLineNumber() : 0), e);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Number format exception " + input.getLineNumber(),
						e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e(TAG, "I/O error at close ", e);
					}
				}
			}
		} else {
			File[] selectedFiles = mFolder.listFiles(sModuleFilter);
			if ((selectedFiles == null) || selectedFiles.length == 0) {
				return module;
			}
			LineNumberReader input = null;
			try {
				input = new LineNumberReader(new FileReader(selectedFiles[0]));
				String line = input.readLine();
				// The Module is returned even when the header has fewer than four fields; its
				// fields then keep their defaults.
				if (line != null) {
					module = new Module();
					// Header layout depends on the field count. 4 fields give name, session,
					// indexSession, duration. 8 fields add theme, indexTheme, family, indexFamily
					// after name. 10 fields also put sessionTest and indexSessionTest before
					// duration, using indices 0 to 9.
					String[] values = line.split("\\|");
					if (values.length >= 4) {
						int index = 0;
						module.name = values[index++];
						if (values.length > 4) {
							// header also carries theme and family
							module.theme = values[index++];
							module.indexTheme = Integer
									.parseInt(values[index++]);
							module.family = values[index++];
							module.indexFamily = values[index++];
						}
						module.session = values[index++];
						module.indexSession = values[index++];
						if (values.length >= 10) {
							// header also carries the test session
							module.sessionTest = values[index++];
							module.indexSessionTest = values[index++];
						}
						module.duration = Integer.parseInt(values[index++]);
					}
					List<String> videoList = new ArrayList<String>();
					// Every later line is kept verbatim as a video entry, blank lines included.
					while ((line = input.readLine()) != null) {
						videoList.add(line);
					}
					mVideos = videoList.toArray(new String[videoList.size()]);
				}
			} catch (IOException e) {
				Log.e(TAG, "I/O error at line " + (input != null ? input.getLineNumber() : 0), e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e(TAG, "I/O error at close ", e);
					}
				}
			}
		}
		return module;
	}

	/**
	 * Wraps one raw catalog cell; as an inner class, each instance is tied to its Series.
	 */
	public class Answer {

		private String mAnswers;

		public Answer(String answers) {
			mAnswers = answers;
		}

		public String getAnswers() {
			return (mAnswers);
		}
	}

	/**
	 * Plain holder filled by loadModule; fields missing from the header keep their defaults, and
	 * loadModule never sets series.
	 */
	class Module {
		public String family;

		public String indexFamily;

		public String indexSession;

		public String indexSessionTest;

		public int indexTheme;

		public String name;

		public Series series;

		public String session;

		public String sessionTest;

		public String theme;

		public int duration;
	}

	/**
	 * Classifies a file name as question or answer and takes its number; as an inner class,
	 * compareTo can read the series' mMode.
	 */
	private class Video {
		private static final int ANSWER = 2;

		private static final int QUESTION = 1;

		public String filename;

		private int mNumber;

		private int mType;

		Video(String filename) {
			this.filename = filename;
			Matcher matcher = sPatternVideo.matcher(filename);
			if (matcher.find()) {
				// Only a captured q marks a question; r or an empty group gives ANSWER. For
				// example, q_12.mp4 is question 12 and r_07.mp4 is answer 7.
				mType = "q".equals(matcher.group(1)) ? QUESTION : ANSWER;
				mNumber = Integer.parseInt(matcher.group(2));
			} else {
				// A name the pattern cannot parse becomes question 0, so it counts as a question
				// and sorts by number 0.
				Log.e(TAG, "Unable to parse file name: " + filename);
				mType = QUESTION;
				mNumber = 0;
			}
		}

		/**
		 * Orders a playlist. In examination mode (mMode 0), every question comes before every
		 * answer, and each group is ordered by number, so q01,r01,q02,r02 become q01,q02,r01,r02.
		 * In any other mode the number decides first and a question precedes the answer with the
		 * same number, so the result is q01,r01,q02,r02. Equal type and number returns 0.
		 */
		int compareTo(Video object2) {
			// The type decides only when the types differ and either the mode is examination or
			// the numbers are equal; in every other case the numbers decide.
			if ((mType == object2.mType)
					|| ((mMode != SEQUENCE_MODE_EXAMINATION) && (mNumber != object2.mNumber))) {
				return Integer.compare(mNumber, object2.mNumber);
			} else {
				return ((mType != QUESTION) ? 1 : -1);
			}
		}

		boolean isQuestion() {
			return (mType == QUESTION);
		}
	}
}
