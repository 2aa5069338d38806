/*
 * Runs a blocking TCP server that accepts client connections and hands each one to a worker pool
 * running a ClientSocketHandler. Every handler gets the same RightsManager and media folder path.
 * The constructor binds the socket, builds the pool and then the rights manager. run() blocks in
 * the accept loop until stop() clears the running flag and closes the socket, then calls stop()
 * again to release what is left.
 */
package fr.zennofen.mediaplayer.server.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.modules.config.TokenRequest;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VirtuelTabServer implements Runnable, IAccessFile {

    private static final String TAG = "VirtuelTabServer";

    private ThreadPoolExecutor socketThreadPool;
    private ServerSocket serverSocket;
    /**
     * Volatile, so the accept loop sees on its next check the false written by stop() on another
     * thread.
     */
    private volatile boolean isRunning = false;
    private RightsManager rightsManager;
    private String mediaFolderPath;

    public VirtuelTabServer(Context context) throws IOException {
        initServerSocket(context);
        initThreadPool();
        initRightManager(context);
    }

    private void start() throws IOException {
        isRunning = true;
        loopSocketClient();
    }

    private void initRightManager(Context context) {
        rightsManager = new RightsManager(context);
        mediaFolderPath = getMediaFolderPath(context);
    }

    private void initServerSocket(Context context) throws IOException {
        if (serverSocket == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to 7576 when no port has been saved yet.
            int port = pref.getInt(context.getString(R.string.pref_key_port_server), 7576);
            try {
                serverSocket = new ServerSocket(port);
            } catch(Exception e) {
                // Saved port unavailable: take any free port, save it and notify the API
                serverSocket = new ServerSocket(0);

                // Port 0 asks the system for any free port, and reading it back gives the real
                // number. That number is saved, so the next start tries it first.
                port = serverSocket.getLocalPort();
                pref.edit().putInt(context.getString(R.string.pref_key_port_server), port).apply();
                ApiInterface.launchRequest(new TokenRequest(),context);

            }
        }
    }

    private void initThreadPool() {
        if (socketThreadPool == null) {
            int nbrCoeur = Runtime.getRuntime().availableProcessors();
            // With an unbounded queue, threads are only created up to the core size. With 4
            // processors, four handlers run at once and further connections wait in the queue.
            socketThreadPool = new ThreadPoolExecutor(nbrCoeur, nbrCoeur * 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
    }

    private void loopSocketClient() throws IOException {
        while (isRunning) {
            try {
                // Blocks until a client connects. When stop() closes the socket, this throws a
                // SocketException, which is logged, and the loop then sees isRunning false and
                // ends. Any other IOException leaves the loop and reaches run().
                Socket socket = serverSocket.accept();
                if (socket != null) {
                    socketThreadPool.submit(new ClientSocketHandler(socket, rightsManager, mediaFolderPath));
                }
            } catch (SocketException e) {
                Log.e(TAG, "SocketException", e);
            }
        }
    }

    public synchronized void stop() throws IOException {
        // Cleared before the socket is closed, so the accept loop exits once it is woken instead
        // of calling accept again. Synchronized: the switch's thread and the server thread, once
        // its loop ends, both call it.
        isRunning = false;
        if (serverSocket != null) {
            if (!serverSocket.isClosed()) {
                serverSocket.close();
            }
            serverSocket = null;
        }
        if (socketThreadPool != null) {
            // shutdown() refuses new submissions but lets queued and running handlers finish.
            socketThreadPool.shutdown();
            socketThreadPool = null;
        }
        if (rightsManager != null) {
            rightsManager = null;
        }
    }

    @Override
    public void run() {
        try {
            // start() returns only after the accept loop ends. The null checks in stop() make this
            // second call harmless when stop() already ran from outside.
            start();
            stop();
        } catch (IOException e) {
            Log.e(TAG, "Erreur serveur start : IOException :", e);
            try {
                stop();
            } catch (IOException e2) {
                Log.e(TAG, "Erreur serveur  stop : IOException :", e2);
            }
        }
    }
}
