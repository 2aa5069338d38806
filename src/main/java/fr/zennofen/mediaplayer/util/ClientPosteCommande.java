/*
 * Sends one text line over TCP to the host and port stored in the default shared preferences, then
 * waits for one reply line and only logs it. The preferences are read on the caller's thread, and
 * the socket work runs on a new background thread, so the call returns at once. Nothing is
 * reported back to the caller: a missing setting skips the send, and errors are only logged.
 */
package fr.zennofen.mediaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zennofen.mediaplayer.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class ClientPosteCommande {

    public static void sendMessage(final String messageToSend, final Context context) {
        final String IP;
        final String Port;

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values are stored as strings and are null when the preference has never been set;
        // the port is parsed later, inside the thread.
        IP = sharedPref.getString(context.getString(R.string.pref_key_IPAddress), null);
        Port = sharedPref.getString(context.getString(R.string.pref_key_IPPort), null);
        // Android does not allow network calls on the main thread, so the connect, write and
        // blocking read all run on this separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Declaration
                    int portSocket;
                    Socket socketClient;
                    OutputStream streamOutput;
                    OutputStreamWriter ecrivain;
                    BufferedWriter tamponEcriture;
                    PrintWriter sortie;
                    InputStream streamInput;
                    InputStreamReader lecteur;
                    BufferedReader texteRecu;
                    String messageRecu;

                    // Initialisation des paramètres
                    Log.i("sendMessage", "IP : "+IP);
                    // A missing value or "0" for either setting means no server is configured, so
                    // nothing is sent and only the end-of-method log is written.
                    if (IP != null && !IP.equals("0") && Port != null && !Port.equals("0")) {
                        // Trimming lets a stored " 8080 " parse to 8080; text such as "abc" throws
                        // NumberFormatException, which the last catch logs.
                        portSocket = Integer.parseInt(Port.trim());

                        // Ouverture de la socket
                        socketClient = new Socket(IP, portSocket);

                        // Initialisation des objets outils
                        streamOutput = socketClient.getOutputStream(); //recup stream OutputStream
                        ecrivain = new OutputStreamWriter(streamOutput); //recup stream OutputStreamWriter
                        tamponEcriture = new BufferedWriter(ecrivain); //recup stream BufferedWriter
                        // Autoflush makes println push the line through the BufferedWriter at
                        // once; without it the message could sit in the buffer while readLine
                        // below waits for a reply.
                        sortie = new PrintWriter(tamponEcriture, true); // ecrire une ligne dans le flux de sortie
                        streamInput = socketClient.getInputStream();
                        lecteur = new InputStreamReader(streamInput);
                        texteRecu = new BufferedReader(lecteur);

                        // envoie message
                        Log.i("sendMessage", "Message : " + messageToSend);
                        sortie.println(messageToSend);

                        // attend reponse du serveur
                        Log.i("sendMessage", "Waiting for response...");
                        // This blocks until the server sends a newline or closes the connection;
                        // on close with no data it returns null, which the trim below skips.
                        messageRecu = texteRecu.readLine();
                        if (messageRecu != null)
                            messageRecu = messageRecu.trim();
                        Log.i("sendMessage", "Réponse serveur : " + messageRecu);

                        // fermeture socket
                        sortie.close();
                        // Closing the reader after the writer, then the socket, releases both
                        // streams and the connection on the normal path.
                        texteRecu.close();
                        socketClient.close();
                    }
                    Log.i("sendMessage", "fin sendMessage");
                } catch (UnknownHostException ex) {
                    // Each failure, whether host lookup, I/O or port parsing, is only logged.
                    Log.e("Erreur", "ClientPosteCommande UnknownHostException : " + ex.getMessage());
                } catch (IOException ex) {
                    Log.e("Erreur", "ClientPosteCommande IOException : " + ex.getMessage());
                } catch (NumberFormatException ex) {
                    Log.e("Erreur", "ClientPosteCommande NumberFormatException : " + ex.getMessage());
                }
            }
        }).start();

    }

}
