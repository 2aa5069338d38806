/*
 * Owns a background-priority looper thread on which one VirtuelTabServer runs at a time.
 * startServer starts the thread once, creates its handler, builds the server on the calling thread
 * and posts it. The server's blocking accept loop then occupies this looper until stopServer stops
 * it. onDestroy stops the server and then quits the looper.
 */
package fr.zennofen.mediaplayer.server.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.IOException;

public class VirtuelTabServerThread extends HandlerThread {

    private static final String TAG = "ServerThread";
    private VirtuelTabServer virtuelTabServer;

    private Handler handler;

    public VirtuelTabServerThread() {
        super(TAG,Process.THREAD_PRIORITY_BACKGROUND);
    }

    public synchronized void startServer(Context context) {
        if(!isAlive()) {
            try {
                // A thread that has already finished cannot be started again. That case throws
                // IllegalThreadStateException, which is only logged.
                start();
            }
            catch (IllegalThreadStateException e) {
                Log.e(TAG,"erreur this.start();", e);
            }
        }
        if(handler==null) {
            // getLooper() waits until the started thread has prepared its looper.
            handler = new Handler(getLooper());
        }
        if(virtuelTabServer == null) {
            try {
                virtuelTabServer = new VirtuelTabServer(context);

                handler.post(virtuelTabServer);
            }
            catch (IOException e) {
                Log.e(TAG, "IOException : ", e);
            }
        }
    }

    public void stopServer(){
        try {
            if(handler !=null) {
                if(virtuelTabServer!=null) {
                    virtuelTabServer.stop();

                    // Removes the posted server if it has not begun running yet.
                    handler.removeCallbacks(virtuelTabServer);
                    virtuelTabServer=null;
                }
                handler = null;
            }
        }
        catch (IOException e) {
            Log.e(TAG, "IOException : ", e);
        }
    }

    public void onDestroy() {
        stopServer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            quitSafely();
        }
        else {
            quit();
        }
    }
}
