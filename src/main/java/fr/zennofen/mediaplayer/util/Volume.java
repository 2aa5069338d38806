package fr.zennofen.mediaplayer.util;

import java.io.File;

/**
 * Storage volume identified by its root directory
 *
 */
public class Volume {

	private File mRoot;

	Volume(File path) {
		mRoot = path;
	}
	
	public File getRoot() {
		return mRoot;
	}
	
	public String getLabel() {
		return mRoot.getName();
	}

}
