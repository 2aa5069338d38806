package fr.zennofen.mediaplayer.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.server.core.NotifServerManager;
import fr.zennofen.mediaplayer.util.Utils;

/**
 * Receives the notification button, connectivity changes and any other action this receiver is
 * registered for, and forwards them to ServerService as start or pause requests.
 */
public class ServerReceiver extends BroadcastReceiver {

    private static final String TAG = "ServerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once per broadcast. The connectivity branch and the fallback branch depend on it;
        // the notification button branch toggles it instead.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isServerActivated = sharedPreferences.getBoolean(context.getString(R.string.pref_key_is_server_activated), false);

        if (intent.getAction() != null) {
            if (intent.getAction().equals(NotifServerManager.ACTION_NOTIF_CLICK_BUTTON_SERVER_GLOBAL)) {
                //Appui sur le bouton ON/OFF du serveur, lancer l'action
                ServerService.setActionNotifServerManager(context);
                //Mettre à jour la notification du serveur
                ServerService.updateNotifServerManager(context);
            }
            //En cas de changement de réseau
            else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                //Mettre à jour la notification du serveur
                if (isServerActivated) {
                    // Only done when the server is enabled. When it is disabled, a network change
                    // leaves the notification and the service untouched.
                    ServerService.updateNotifServerManager(context);
                    //Si pas de connection réseau, il faut intérompre le serveur
                    if (!Utils.checkInternetConnection(context)) {
                        ServerService.pauseServer(context);
                    }
                    //Si réseau state ON, il faut lancer le serveur
                    else {
                        ServerService.startServer(context);
                    }
                }
            }
            //Autres actions : relancer le serveur si activé et planifier la mise à jour
            else {
                //Si le serveur est activé dans les préférences
                if (isServerActivated) {
                    ServerService.startServer(context);
                }
                // Runs for every action not matched above, whether or not the server is enabled.
                UpdaterService.schedule(context);

            }
        }
    }
}
