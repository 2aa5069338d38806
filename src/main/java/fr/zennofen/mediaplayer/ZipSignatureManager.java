/*
 * Saves and reads a signature string in a fixed file inside a folder. Reading returns the file's
 * first line, or null when the file is missing or unreadable.
 */
package fr.zennofen.mediaplayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ZipSignatureManager {

	private static final String FILENAME_SIGNATURE = "sgre.dta";

	public void updateZipSignature(String destFolderPath, String zipSignature) {
		// Without the append flag, FileWriter replaces any earlier signature.
		try (FileWriter writer = new FileWriter(destFolderPath + "/" + FILENAME_SIGNATURE)) {
			writer.write(zipSignature);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getZipSignature(String folderPath) {
		File signatureFile = new File(folderPath + "/" + FILENAME_SIGNATURE);
		String signature = null;
		if (signatureFile.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(signatureFile))) {
				signature = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return signature;
	}

}
