/*
 * Downloads the URL given as the first task argument into the file passed to the constructor, on a
 * background thread, and reports success as a Boolean. The class is abstract, so subclasses handle
 * the result. The URL is re-encoded only when it contains a space. Bytes are copied one at a time
 * through buffered streams. Success needs both a finished copy and a file whose length equals the
 * server's Content-Length.
 */
package fr.zennofen.mediaplayer.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public abstract class FileDownloader extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "FileDownloader";
	protected File mFile;

	protected FileDownloader(File file) {
		this.mFile = file; 
	}
	
	/**
	 * The multi-argument URI constructor quotes illegal characters, so "a b.mp4" becomes
	 * "a%20b.mp4". A URL without spaces is returned as given, since that constructor would also
	 * quote any existing "%" signs.
	 */
	private URL encodeUrl(String src) throws IOException, URISyntaxException {
		final URL url = new URL(src);
		
		/* Encode la chaine que si elle contient un espace */
		if (src.contains(" ")) {
			URI uri = new URI(
				url.getProtocol(),
				url.getAuthority(),
				url.getPath(),
				url.getQuery(),
				url.getRef());
			
			return uri.toURL();
		} else
			return url;
	}
	
	@Override
	protected Boolean doInBackground(String... srcUrl) {
		boolean bOk = false;
		boolean bDownloaded = false;
		
		URLConnection connection = null;
		int iDownloadSize = -1;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			connection = encodeUrl(srcUrl[0]).openConnection();
			connection.connect();
			iDownloadSize = connection.getContentLength();

			in = new BufferedInputStream(connection.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(mFile));

			int iData;

			while ((iData = in.read()) != -1)
				out.write(iData);

			out.flush();
			bDownloaded = true;
		} catch (IOException ioe) {
			Log.w(TAG, "I/O error while downloading: ", ioe);
		} catch (URISyntaxException urise) {
			Log.w(TAG, "Syntax error while downloading: ", urise);
		} finally {
			try {
				if (out != null)
					out.close();

				if (in != null)
					in.close();
			} catch (IOException ioec) {
				Log.w(TAG, "I/O error while closing streams: ", ioec);
				bDownloaded = false;
			}
		}

		// A failure while closing clears bDownloaded. When the server sends no length,
		// getContentLength gives -1, which no file length can equal, so the result is false.
		if (mFile.exists()) {
			if (mFile.length() != iDownloadSize) {
				Log.w(TAG, "Longueur incorrecte : " + mFile.getAbsolutePath());
				Log.w(TAG, "Longueur fichier = " + String.valueOf(mFile.length()));
				Log.w(TAG, "Longueur attendue = " + String.valueOf(iDownloadSize));
			} else
				bOk = bDownloaded;
		} else {
			Log.w(TAG, "Fichier non enregistre : " + mFile.getAbsolutePath());
		}

		return Boolean.valueOf(bOk);
	}
}
