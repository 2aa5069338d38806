package fr.zennofen.mediaplayer;

import android.content.Context;

/**
 * This class is meant to provide access to properties of virtual tests, when
 * dealing with common view classes (e.g. questions, answers, and so on) Notice
 * this is not thread safe (hey; call it a hack if you will)..
 */
abstract public class VirtualTestsContext {

	/**
	 * Stays 0 until set. getIdentifier also yields 0 when no "bg_top_<title lowercased>" drawable
	 * exists.
	 */
	private static int bgResource = 0;

	/**
	 * Sets the background resource component of the layouts.
	 * 
	 * @param title
	 */
	static public void setBackgroundResource(Context context, String title) {
		// Shared static state: the last caller wins for every view that reads it.
		bgResource = context.getResources().getIdentifier(
				"bg_top_" + title.toLowerCase(), "drawable",
				context.getPackageName());
	}

	/**
	 * Gets the current background resource
	 * 
	 * @return a drawable resource
	 */
	static public int getBackgroundResource() {
		return bgResource;
	}
}
