/*
 * Fetches a URL with an HTTP GET and returns its body as an array of lines, for use as a Callable.
 * The status code is not checked, so an error page comes back as lines too. On any exception the
 * trace is printed and the lines read so far are returned.
 */
package fr.zennofen.mediaplayer.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Callable used for read a remote file
 */
public class ReadRemoteFile implements Callable<String[]> {
	
	String mRemoteFile;
	
	public ReadRemoteFile(String remoteFile) {
		mRemoteFile = remoteFile;
		
	}

	/**
	 * Read the remote file and return an array of string with this content
	 * @return result
	 */
	@Override
	public String[] call() {

			ArrayList<String> lines = new ArrayList<String>();
			try {
				// Only spaces are escaped, e.g. "a b.txt" becomes "a%20b.txt".
				String fileURL = mRemoteFile.replaceAll(" ", "%20");
				HttpGet httpReq = new HttpGet(fileURL);

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpReq);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line;
				while ((line = in.readLine()) != null) {
						lines.add(line);
				}
				in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Never null; empty when nothing could be read.
			return lines.toArray(new String[lines.size()]);
	}
	
	

}
