/*
 * Listens for connectivity changes and turns them into an app-local broadcast that asks for the
 * UPnP server to be started or stopped. Start is sent when any active network exists, and stop is
 * sent when there is none. Both messages use the same action string and differ only in the
 * "MessageUpnp" extra, so a receiver must read that extra to tell them apart.
 */
package fr.zennofen.mediaplayer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConnectionChangeReceiver  extends BroadcastReceiver {

        private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();

        public ConnectionChangeReceiver() {
                super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // This returns null when no default network is connected, and that case selects
                // the stop message.
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

                // Any network type counts as active, not only wifi.
                if (activeNetInfo != null) {
                        Log.w(TAG, "Active Network Type : "+activeNetInfo.getTypeName() );
                        sendMessageStartUPNP(context);
                } else {
                        Log.w(TAG, "ActiveNetInfo = null");
                        sendMessageStoptUPNP(context);
                }
        }

        // lance le serveur UPnP apres un changement d'etat de la connexion wifi
        private void sendMessageStartUPNP(Context context) {
                Intent intent = new Intent("Message To Restart UPNP");
                // add data
                intent.putExtra("MessageUpnp", "start UPNP");
                // LocalBroadcastManager delivers only to receivers registered in this app's
                // process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }

        // arrête le serveur UPnP apres un changement d'etat de la connexion wifi
        private void sendMessageStoptUPNP(Context context) {
                // This reuses the start message's action, so the "stop UPNP" extra is the only
                // difference between the two.
                Intent intent = new Intent("Message To Restart UPNP");
                // add data afin de filtrer le message
                intent.putExtra("MessageUpnp", "stop UPNP");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


}
