/*
 * Serves files over HTTP on a loopback-only port, so a local player can fetch them by URL, either
 * from local storage or relayed from a remote host, optionally passed through a Cipher. run
 * accepts one connection at a time on the thread that start creates. getRequest parses the GET
 * line and a byte Range header, getDataSource picks a file or a remote path according to a
 * preference read in the constructor, and processRequest writes a 200 or 206 header and streams
 * the body. stop ends the loop by clearing mKeepRunning and closing the sockets the thread may be
 * blocked on.
 */
package fr.zennofen.mediaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import fr.zennofen.mediaplayer.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

public class HttpServer implements Runnable {
	private static final String TAG = "HttpServer";
	private static final String CRLF = "\r\n";
	/**
	 * Length of the last remote response, shared by every instance: getInputStreamFromUrl sets it
	 * and getSourceLength reads it for non-local sources.
	 */
	private static long mlFileSize;
	
	private ServerSocket mServerSocket;
	private Socket mClient;
	private boolean mKeepRunning;
	private Thread mThread;
	/**
	 * When set, every served stream is read through this same Cipher object, one request after
	 * another.
	 */
	private Cipher mCipher;
	private Context mContext;
	private boolean mbUseUSB;

	
	public HttpServer(Context ctx) throws IOException {
		mServerSocket = new ServerSocket(0, 1, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		this.mContext = ctx;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read once here, so a later change to the preference only applies to a new server.
		mbUseUSB = prefs.getBoolean(mContext.getString(R.string.pref_key_useUSBKey), true); 
	}
	
	public String getURL(String path) {
		String sURL = null;
		
		try {
			if (mServerSocket != null) {
				URI uri = new URI(
					"http",
					null,
					mServerSocket.getInetAddress().getHostAddress(),
					mServerSocket.getLocalPort(),
				    path,
				    null,
				    null
				);
				
				sURL = uri.toASCIIString();
			}
		} catch (URISyntaxException use) {
			Log.e(TAG, "Unsupported URI syntax", use);
		}
		
		return sURL;
	}
	
	public void setCipher(Cipher cipher) {
		this.mCipher = cipher;
	}
	
	public void start() {
		this.mThread = new Thread(this);
		this.mThread.start();
	}
	
	public void stop() {
		this.mKeepRunning = false;
		
		if (this.mThread == null) {
			Log.w(TAG, "Server was stopped without being started");
			return;
		}
		
		// Interrupting does not unblock socket I/O, so the client socket is closed to break a
		// blocked read or write, and the server socket to break accept.
		this.mThread.interrupt();

		if (this.mThread.isAlive()) {
			if (this.mClient != null && !this.mClient.isClosed()) {
				try {
					this.mClient.close();
				} catch (IOException ioe) {
					Log.e(TAG, "Error while closing the client socket", ioe);
				}
				
				try {
					this.mThread.join(100L);
				} catch (InterruptedException ie) {
					Log.w(TAG, "Interrupted while waiting for server stopping");
				}
			}

			if (this.mServerSocket != null && !this.mServerSocket.isClosed()) {
				try {
					this.mServerSocket.close();
				} catch (IOException ioe) {
					Log.e(TAG, "Error while closing the server socket", ioe);
				}
			}
		}
		
		try {
			// Waits up to five seconds and only logs if the thread is still running; the reference
			// is dropped either way.
			this.mThread.join(5000L);
		} catch (InterruptedException ie) {
			Log.w(TAG, "Interrupted while waiting for server stopping");
		}
		
		if (this.mThread.isAlive())
			Log.e(TAG, "Server still alive");
		
		this.mThread = null;
	}
	
	public void run() {
		if (mServerSocket == null) {
			Log.w(TAG, "Server not initialized");
			return;
		}
		
		this.mKeepRunning = true;
		
		while (mKeepRunning && !mServerSocket.isClosed()) {
			try {
				this.mClient = mServerSocket.accept();
				
				// A connection accepted while stopping is closed without a reply.
				if (mKeepRunning && !this.mClient.isClosed()) {
					try {
						Request request = getRequest();
						
						if (request != null) {
							DataSource dataSource = getDataSource(request);
						
							// A missing or non-GET request, or a file outside the media folder,
							// gets a 500 with an empty body.
							if (dataSource != null)
								processRequest(dataSource);
							else
								respondServerError();
						} else
							respondServerError();
					} catch (IOException ioe) {
						Log.e(TAG, "Error while processing connection", ioe);
					}
				}
				
				if (!this.mClient.isClosed()) {
					try {
						this.mClient.close();
					} catch (IOException ioe) {
						Log.e(TAG, "Error while closing the client socket", ioe);
					}
				}
			} catch (IOException ioe) {
				// Once stop closes the server socket, accept throws and lands here, and the loop
				// condition then ends the loop.
				Log.e(TAG, "Error while waiting for client connection", ioe);
			}
		}
		
		if (!mServerSocket.isClosed()) {
			try {
				mServerSocket.close();
			} catch (IOException ioe) {
				Log.e(TAG, "Error while closing the server socket", ioe);
			}			
		}
	}
	
	private void processRequest(DataSource dataSource) throws IOException {
		InputStream in = dataSource.getInputStream();
		// getInputStream must run first: for remote sources it sets mlFileSize, which
		// getSourceLength returns.
		long lLengthTotal = dataSource.getSourceLength();
		long lOffset = dataSource.getOffset();
		long lLengthToSend = lLengthTotal - lOffset;

		StringBuilder sbHeader = new StringBuilder();
		// For a 5000-byte file at offset 1000 this sends 206 with Content-Range bytes
		// 1000-4999/5000 and Content-Length 4000; offset 0 gives 200 with Content-Length 5000.
		sbHeader.append(new BasicStatusLine(HttpVersion.HTTP_1_1, lOffset == 0L ? HttpStatus.SC_OK : HttpStatus.SC_PARTIAL_CONTENT, lOffset == 0L ? "OK" : "Partial content")).append(CRLF);    
		sbHeader.append(new BasicHeader("Content-Type", dataSource.getContentType())).append(CRLF);
		
		if (lOffset != 0L)	 
			sbHeader.append(new BasicHeader("Content-Range", "bytes " + String.valueOf(lOffset) + "-" + String.valueOf(lLengthTotal - 1) + "/" + String.valueOf(lLengthTotal))).append(CRLF);

		sbHeader.append(new BasicHeader("Content-Length", String.valueOf(lLengthToSend))).append(CRLF);
		sbHeader.append(CRLF);
		 
		BufferedOutputStream bos = new BufferedOutputStream(mClient.getOutputStream());
		bos.write(sbHeader.toString().getBytes());
		bos.flush();
		 
		int total = 0;
		try {
			BufferedInputStream bis = new BufferedInputStream(in);
			OutputStream ostream = mClient.getOutputStream();
			byte[] byteBuffer = new byte[8192];
			int read = 0;
			
			read = bis.read(byteBuffer);
			
			// Clearing mKeepRunning stops the copy after the current chunk.
			while (mKeepRunning && read != -1) {
				ostream.write(byteBuffer, 0, read);
				ostream.flush();
				total += read;
				read = bis.read(byteBuffer);
			}
		} catch (IOException ioe) {
			// On a read or write failure the source is closed before the error goes up to run,
			// which logs it.
			in.close();
			throw ioe;
		}
		
		if (mKeepRunning || total > 0)
			in.close();
	}
	
	private DataSource getDataSource(Request request) {
		String sPath = request.getPath();
		
		// With local storage the request path is a device file path, which must exist inside the
		// ENPC folder; otherwise it is used unchecked as the path on the remote host.
		if (mbUseUSB) {
			File f = new File(sPath);
			
			if (!f.exists() || !isInMediaFolder(f)) {
				Log.e(TAG, "File does not exist in the media folder: " + sPath);
				return null;
			}
			return new DataSource(f, request.getOffset(), mbUseUSB);
		} else
			return new DataSource(sPath, request.getOffset(), mbUseUSB);
	}
	
	private boolean isInMediaFolder(File f) {
		try {
			// Canonical paths, so that ".." or a link cannot lead out of the storage's ENPC folder.
			String sFolder = new File(VolumeManager.getInstance(mContext).mPathToStorage, "ENPC").getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(sFolder);
		} catch (IOException ioe) {
			return false;
		}
	}
	
	private Request getRequest() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(mClient.getInputStream()), 2048);
		String sLine = in.readLine();
		Log.d(TAG, "getRequest readLine : " + sLine);
		
		if (sLine == null) {
			Log.e(TAG, "EOS or timeout waiting for request");
			return null;
		}
		
		StringTokenizer tokenizer = new StringTokenizer(sLine);
		// A request line with fewer than two tokens, such as a bare "GET", is rejected.
		if (tokenizer.countTokens() < 2)
			return null;
		String sMethod = tokenizer.nextToken();
		
		if (!sMethod.toUpperCase(Locale.US).equals("GET")) {
			Log.e(TAG, "Unsupported method: " + sMethod);
			return null;
		}
		
		String sPath;
		
		try {
			// The target is percent-decoded as UTF-8, so "%20" becomes a space before it is used
			// as a file or remote path.
			sPath = URLDecoder.decode(tokenizer.nextToken(), "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "Unsupported encoding", uee);
			return null;
		}
		
		long lOffset = 0L;
		
		// Headers are read up to the empty line that ends them, or to end of stream. Only a
		// "Range: bytes=" header is used, and a later one replaces an earlier offset.
		while (sLine != null && !sLine.isEmpty()) {
			sLine = in.readLine();
			Log.d(TAG, "getRequest readLine : " + sLine);
			
			if (sLine == null || !sLine.toLowerCase(Locale.US).startsWith("range: bytes="))
				continue;
			
			// Drops the 13 characters of "range: bytes=", so "Range: bytes=1000-1999" leaves
			// "1000-1999", which is cut at the dash to "1000"; the end of the range is ignored.
			sLine = sLine.substring(13);
			
			// A dash at index 0 leaves the text whole. The 18-digit limit below means parseLong
			// always fits a long.
			int iDivMark = sLine.indexOf('-');
			
			if (iDivMark > 0)
				sLine = sLine.substring(0, iDivMark);
			
			// A suffix range ("-500") or one that is no number is left out: the whole file is sent.
			if (sLine.matches("\\d{1,18}"))
				lOffset = Long.parseLong(sLine);
		}
		
		return new Request(sPath, lOffset);
	}
	
	private void respondServerError() throws IOException {
		String sStatusLine = new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, "").toString();
		String sContentLength = new BasicHeader("Content-Length", "0").toString();
		OutputStream out = mClient.getOutputStream();

		out.write((sStatusLine + CRLF + sContentLength + CRLF + CRLF).getBytes());
		out.flush();
	}
	
	/**
	 * Holds either a local file or a remote path, depending on which constructor ran; mbUseUSB
	 * tells which field is set.
	 */
	private class DataSource {
		private File mFile;
		private String mURL;
		private long mOffset;
		private boolean mbUseUSB;

		public DataSource(File file, long offset, boolean bUseUSB) {
			mFile = file;
			mOffset = offset;
			mbUseUSB = bUseUSB;
		}
		
		public DataSource(String sURL, long offset, boolean bUseUSB) {
			mURL = sURL;
			mOffset = offset;
			mbUseUSB = bUseUSB;
		}
		
		long getSourceLength() {
			if (mbUseUSB)
				return mFile.length();
			else
				return mlFileSize;
		}
		
		long getOffset() {
			return mOffset;
		}
		
		/**
		 * Taken from the extension of the file or path, so an unknown extension gives null.
		 */
		String getContentType() {
			String sType = null;
			if (mbUseUSB) {
				String sURL = mFile.toURI().toString();
				String sExtension = MimeTypeMap.getFileExtensionFromUrl(sURL);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				sType = mime.getMimeTypeFromExtension(sExtension);
			} else {
				String sExtension = MimeTypeMap.getFileExtensionFromUrl(mURL);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				sType = mime.getMimeTypeFromExtension(sExtension);				
			}
			return sType;
		}
		
		/**
		 * Opens a fresh stream for each request and wraps it in the cipher if one is set. It then
		 * discards bytes up to the offset, so the offset counts bytes after the cipher.
		 */
		InputStream getInputStream() throws IOException {
			InputStream is = null;
			if (mbUseUSB) 
				is = new FileInputStream(mFile);
			else
				is = getInputStreamFromUrl(mURL);
			
			if (is == null)
				throw new IOException("No stream for " + mURL);
			
			if (mCipher != null)
				is = new CipherInputStream(is, mCipher);
			
			// CipherInputStream.skip only skips what is already decrypted (often nothing), so the
			// stream is read through to the offset.
			byte[] skipped = new byte[8192];
			// For offset 20000 this reads 8192, 8192, then 3616 bytes; an earlier end of stream
			// stops the loop with the stream left at its end.
			for (long left = mOffset, n; left > 0 && (n = is.read(skipped, 0, (int) Math.min(skipped.length, left))) != -1; left -= n)
				;
			
			return is;
		}
	}
	
	private class Request {
		private String mPath;
		private long mOffset;
		
		public Request(String path, long offset) {
			mPath = path;
			mOffset = offset;
		}
		
		String getPath() {
			return mPath;
		}
		
		long getOffset() {
			return mOffset;
		}
	}

	/**
	 * Fetches the path from port 80 of the host stored in the IP address preference, and records
	 * the reported length in mlFileSize.
	 */
	public InputStream getInputStreamFromUrl(String sPath) {
		InputStream is = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String sIPAddress = prefs.getString(mContext.getString(R.string.pref_key_IPAddress), null); 
		String sURL1 = null;
		String sURL2 = null;
		
		try {
			URI uri1 = new URI(
				"http",
				null,
				sIPAddress,
				80,
			    sPath,
			    null,
			    null
			);
			
			sURL1 = uri1.toASCIIString();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		
		// getContentLength gives -1 when the length is unknown, which does not start the retry;
		// only a reported 0 or a failed first request does.
		long lContentLength = 0;
		long lRetryContentLength = 0;
		
		try {
			HttpGet req = new HttpGet(sURL1);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(req);
			lContentLength = resp.getEntity().getContentLength();
			is = resp.getEntity().getContent(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Second attempt when the first response reported no content
		if (lContentLength == 0) {
			try {
				URI uri2 = new URI(
						"http",
						null,
						sIPAddress,
						80,
					    sPath,
					    null,
					    null
					);
				sURL2 = uri2.toASCIIString();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			try {
				HttpGet req = new HttpGet(sURL2);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse resp = client.execute(req);
				lRetryContentLength = resp.getEntity().getContentLength();
				if (is != null)
					is.close();
				is = resp.getEntity().getContent(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A nonzero retry length wins; otherwise the first length is kept, even when that is 0 or
		// -1.
		if (lRetryContentLength != 0)
			mlFileSize = lRetryContentLength;
		else
			mlFileSize = lContentLength;
		
		// Null when both requests fail, in which case getInputStream throws.
		return is;
		
	}
}
