package fr.zennofen.mediaplayer.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the list files (.dta) kept in the app's private files folder.
 */
public class ReadLocalFile {

	/**
	 * The lines of the file, null when it is absent or cannot be read.
	 */
	public static String[] getFileContent(Context context, String name) {
		File file = new File(context.getFilesDir(), name);
		if (!file.isFile()) {
			return null;
		}
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			return null;
		}
		return lines.toArray(new String[0]);
	}
}
