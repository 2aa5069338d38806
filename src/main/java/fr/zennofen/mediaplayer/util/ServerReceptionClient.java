package fr.zennofen.mediaplayer.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import fr.zennofen.mediaplayer.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Classe qui gère la communication du postecommande vers le client Les
 * communications passent par de simples socket
 */
public class ServerReceptionClient implements Runnable {

	/**
	 * Socket Server
	 */
	private ServerSocket serverSocket = null;
	/**
	 * indique si l'écoute est lancée
	 */
	private volatile boolean isStarted;
	/**
	 * context du main Activity
	 */
	private Context context;
	private static final String TAG = ServerReceptionClient.class.getSimpleName();
	private Thread mThread;

	/**
	 * @param activity activité principale
	 */
	public ServerReceptionClient(Context activity) {
		context = activity;
	}

	/**
	 * démarre le thread pour écouter les messages du poste commande
	 */
	public void start() {
		mThread = new Thread(this);
		mThread.start();
	}

	public void run() {
		//pas de connexion : on prévient l'utilisateur
		if (!Utils.checkInternetConnection(context)) {
			((Activity) context).runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(context, "Pas de wifi", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			try {
				serverSocket = new ServerSocket(4445);
				Log.i("Server", "Server listen on port: 4445 ");
				if (serverSocket != null) {
					isStarted = true;
					receptionMessage();
				}
			} catch (IOException e) {
				Log.e("Server", "Could not listen on port: 4445 " + e.getMessage());
			}
		}
	}

	/**
	 * méthode qui appelle la méthode Decodemessage
	 */
	private void receptionMessage() {
		do {
            Log.i("Server", "Server listen ");
			try {
                Log.i("Server", "avant serverSocket.accept()");
                Socket client = serverSocket.accept();
                Log.i("Server", "Apres serverSocket.accept()");

				BufferedReader receve = new BufferedReader(
						new InputStreamReader(client.getInputStream(), Charset.forName("ISO-8859-1"))
				);
                String value = receve.readLine();
                // One line per connection: closing the reader closes the client socket.
                receve.close();
                Log.i("Server", "Message : " + value);
                decodeMessage(value);
			} catch (IOException e) {
				Log.e("Server", "IOException : " + e.getMessage());
			}
		} while (isStarted);
	}

	/**
	 * decodage du message reçu
	 *
	 * @param theMessage message reçu
	 * @return compte rendu du décodage
	 */
	private String decodeMessage(String theMessage) {
		String result = null;
		final String message;

		if (theMessage == null) {
			return "Erreur de communication";
		} else if (theMessage.startsWith("IP") && theMessage.length() >= 7) {//message commence par IP
			String version = theMessage.substring(2, 7);
			String IPserver = theMessage.substring(7);
			((MainActivity) context).updateIpParameters(IPserver, version);
			result = "OK";
		} else if (theMessage.startsWith("Affiche")) {
			message = theMessage.substring(7); //message commence par affiche,
			((MainActivity) context).displayMessagefromPC(message);
			result = "erreur dans la commande";
		} else {//commande non connue
			result = "erreur dans la commande";
		}
		return result;
	}

	/**
	 * Stop the server and all his socket
	 */
	public void stop() {
		isStarted = false;

		if (mThread == null) {
			return;
		}

		/* Block on accept */
		mThread.interrupt();

		if (mThread.isAlive()) {
			/* Block on read */
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "Error while closing the server socket", e);
				}
			}
		}

		try {
			mThread.join(5000);
		} catch (InterruptedException e) {
			Log.w(TAG, "Interrupted while waiting for server stopping");
		}

		if (mThread.isAlive()) {
			Log.e(TAG, "Server still alive");
		}

		mThread = null;

	}
}
