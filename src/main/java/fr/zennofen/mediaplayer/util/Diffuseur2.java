package fr.zennofen.mediaplayer.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Petit serveur HTTP de diffusion d'un cours : il écoute sur le port donné dès sa construction et
 * répond sur "/" une page qui renvoie vers l'encodeur vidéo et vers le poste des diapositives.
 * Toute autre adresse reçoit 404.
 */
public class Diffuseur2 implements Runnable {
	private static final String TAG = Diffuseur2.class.getSimpleName();
	private static final String CRLF = "\r\n";

	protected final String mEncoderIP;
	protected final String mSlidesIP;

	private final ServerSocket mServerSocket;

	public Diffuseur2(int port, String encoderIP, String slidesIP) throws IOException {
		mEncoderIP = encoderIP;
		mSlidesIP = slidesIP;
		mServerSocket = new ServerSocket(port);

		Thread thread = new Thread(this, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!mServerSocket.isClosed()) {
			try (Socket client = mServerSocket.accept()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String line = reader.readLine();
				if (line == null) {
					continue;
				}

				StringTokenizer st = new StringTokenizer(line);
				String method = st.hasMoreTokens() ? st.nextToken() : "";
				String uri = st.hasMoreTokens() ? st.nextToken() : "";

				String status;
				String body;
				if ("GET".equals(method) && "/".equals(uri)) {
					status = "200 OK";
					body = "<html><body>"
							+ "<a href=\"http://" + mEncoderIP + "/\">Vid\u00e9o</a><br/>"
							+ "<a href=\"http://" + mSlidesIP + "/\">Diapositives</a>"
							+ "</body></html>";
				} else {
					status = "404 Not Found";
					body = "";
				}

				byte[] bytes = body.getBytes("UTF-8");
				String header = "HTTP/1.1 " + status + CRLF
						+ "Content-Type: text/html; charset=UTF-8" + CRLF
						+ "Content-Length: " + bytes.length + CRLF
						+ "Connection: close" + CRLF + CRLF;
				OutputStream output = client.getOutputStream();
				output.write(header.getBytes("UTF-8"));
				output.write(bytes);
				output.flush();
			} catch (IOException e) {
				Log.e(TAG, "Error while serving a request", e);
			}
		}
	}
}
