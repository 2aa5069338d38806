/*
 * Builds and keeps up to date the server's ongoing notification: a custom RemoteViews with a
 * title, status text, a toggle button and a logo. The button sends a broadcast to ServerReceiver,
 * which calls setAction through ServerService; setAction flips the activation preference and
 * starts or pauses the server, or opens setup, settings or Wi-Fi screens when the server cannot
 * run. updateViews picks one of four display states from the network check and three preferences
 * and can re-post the notification. The layout and builder are created once and then changed in
 * place, so getNotification and pushNotifServer always show the latest state.
 */
package fr.zennofen.mediaplayer.server.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.administration.ManagementActivity;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessIp;
import fr.zennofen.mediaplayer.server.ServerReceiver;
import fr.zennofen.mediaplayer.server.ServerService;
import fr.zennofen.mediaplayer.settings.SettingsActivity;
import fr.zennofen.mediaplayer.util.Utils;

public class NotifServerManager implements IAccessIp {

    private static final String TAG = "NotifServerManager";
    /**
     * The same id names the channel created below and the builder's channel; from API 26 a
     * notification is only shown on an existing channel.
     */
    public static final String CHANNEL_ID = "ServerServiceChannel";
    /**
     * Shared with ServerService for startForeground and cancel, so notify here replaces the
     * foreground notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1234123489;
    /**
     * Fully qualified action that ServerReceiver compares with to recognise a click on the
     * notification button.
     */
    public static final String ACTION_NOTIF_CLICK_BUTTON_SERVER_GLOBAL = "fr.zennofen.mediaplayer.server.core.ACTION_NOTIF_CLICK_BUTTON_SERVER_GLOBAL";
    /**
     * These two actions travel in intents to ServerService and select start or stop in its
     * onStartCommand.
     */
    public static final String ACTION_START_SERVER_LOCAL = "ACTION_START_SERVER_LOCAL";
    public static final String ACTION_STOP_SERVER_LOCAL = "ACTION_STOP_SERVER_LOCAL";

    private static final String NOTIF_TITLE = "Serveur Virtuel'Tab";
    private static final String NOTIF_MSG_INACTIF = "Inactif";
    private static final String NOTIF_MSG_ACTIF = "Actif : ";
    private static final String NOTIF_MSG_NETWORK_OFF = "Pas de réseau";
    private static final String NOTIF_MSG_NOT_CONFIG = "Non Configuré";

    /**
     * Built once and mutated by setNotificationLayout; the builder holds this same instance as its
     * content view.
     */
    private RemoteViews notificationLayout = null;
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * The channel is created before any notification is built; updateViews is called with false
     * because the service posts the first notification itself through startForeground.
     */
    public NotifServerManager(Context context) {
        createNotificationChannel(context);
        updateViews(context, false);
    }

    public Notification getNotification() {
        // Builds a fresh Notification from the builder's current state on each call.
        return this.notificationBuilder.build();
    }

    private void initNotificationLayout(Context context) {
        notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_http_service);
        //Message description
        notificationLayout.setTextViewText(R.id.notifServerTitle, NOTIF_TITLE);
        //Interaction sur le bouton
        notificationLayout.setOnClickPendingIntent(R.id.notifServerAction,
                getPendingSelfIntent(context, ACTION_NOTIF_CLICK_BUTTON_SERVER_GLOBAL, ServerReceiver.class));
    }

    private void initNotificationBuilder(Context context) {
        // Makes the builder safe to create first; updateViews creates the layout before the
        // builder anyway.
        if (notificationLayout == null) {
            initNotificationLayout(context);
        }
        //Notification
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.virtuel_box_server_stop2_48dp)
                .setShowWhen(false)
                .setUsesChronometer(false)
                .setCustomContentView(notificationLayout);
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every construction is harmless.
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Server Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private PendingIntent getPendingSelfIntent(Context context, String action, Class<?> receiverClass) {
        Intent intent = new Intent(context, receiverClass);
        intent.setAction(action);
        // Request code 0 and no flags; each call describes the same broadcast to ServerReceiver.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public void setAction(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Si réseau accessible
        if (Utils.checkInternetConnection(context)) {
            boolean initialized = sharedPreferences.getBoolean(context.getString(R.string.pref_key_initialized), false);
            boolean isConfig = sharedPreferences.getBoolean(context.getString(R.string.pref_key_is_config), false);
            //Et que l'application est configuré et initiée
            if (initialized && isConfig) {
                //Allumer / Eteindre le serveur
                boolean isServerActivated = sharedPreferences.getBoolean(context.getString(R.string.pref_key_is_server_activated), false);
                // The new value is saved before start or pause so a following updateViews shows
                // it; ServerReceiver calls updateNotifServerManager right after this method.
                sharedPreferences.edit().putBoolean(context.getString(R.string.pref_key_is_server_activated), !isServerActivated).apply();
                //Lancer le service
                //Si le serveur était actif, on le met en pause, sinon on le lance
                if (isServerActivated) {
                    ServerService.pauseServer(context);
                } else {
                    ServerService.startServer(context);
                }
            }
            //Si l'application n'est pas configuré
            else {
                Intent settingsIntent = null;
                //Si l'application est déjà initiée mais non configurée
                if (initialized) {
                    //alors on se redirige vers la configuration
                    settingsIntent = new Intent(context, SettingsActivity.class);
                }
                //Si l'application n'est pas encore initiée
                else {
                    //alors redirection vers setup
                    settingsIntent = new Intent(context, ManagementActivity.class);
                }
                //Lancer l'activité
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(settingsIntent);
                // The server is paused in every path that cannot run it, so the thread does not
                // keep running in those states.
                ServerService.pauseServer(context);
            }
        }
        //Si réseau non disponible, alors injonction de l'activer
        else {
            // Opens the system Wi-Fi settings so the user can restore the network.
            Intent viewIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
            ServerService.pauseServer(context);
        }
    }

    /**
     * Creates the layout and builder if needed, then shows one of four states: no network, not
     * configured, inactive, or active with the address. The network check comes first, so with no
     * network the preferences are not read.
     */
    public void updateViews(Context context, boolean pushNotification) {
        if (notificationLayout == null) {
            initNotificationLayout(context);
        }
        if (notificationBuilder == null) {
            initNotificationBuilder(context);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        //Si réseau accessible
        if (Utils.checkInternetConnection(context)) {
            //tester que c'est bien initialisé
            boolean initialized = sharedPreferences.getBoolean(context.getString(R.string.pref_key_initialized), false);
            boolean isConfig = sharedPreferences.getBoolean(context.getString(R.string.pref_key_is_config), false);
            if (initialized && isConfig) {
                boolean isServerActivated = sharedPreferences.getBoolean(context.getString(R.string.pref_key_is_server_activated), false);
                //Si serveur allumé
                if (isServerActivated) {
                    //Afficher l'adresse
                    enableServer(getLocalIpAddress(context) + ":" + sharedPreferences.getInt(context.getString(R.string.pref_key_port_server), 7576));
                }
                //Si serveur inactif
                else {
                    disableServer();
                }
            }
            //Si pas configuré,
            else {
                unconfigAction();
            }
        }
        //Si réseau non disponible, afficher le symbole "no wifi"
        else {
            connectiviyOff();
        }

        //Notifier
        if (pushNotification) {
            // Only re-posts when asked; the constructor passes false so nothing is shown before
            // startForeground.
            pushNotifServer(context);
        }
    }

    public void pushNotifServer(Context context) {
        // notificationId est un entier unique défini pour chaque notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // notify with the shared id replaces the displayed notification with one built from the
        // current views.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void enableServer(String serverUrl) {
        setNotificationLayout(R.drawable.toggle_green_48dp, NOTIF_MSG_ACTIF + serverUrl, R.drawable.virtuel_box_server_start_48dp);
    }

    private void disableServer() {
        setNotificationLayout(R.drawable.toggle_red_48dp, NOTIF_MSG_INACTIF, R.drawable.virtuel_box_server_pause_48dp);
    }

    private void unconfigAction() {
        setNotificationLayout(R.drawable.not_config_48dp, NOTIF_MSG_NOT_CONFIG, R.drawable.virtuel_box_server_stop2_48dp);
    }

    private void connectiviyOff() {
        setNotificationLayout(R.drawable.network_off_48dp, NOTIF_MSG_NETWORK_OFF, R.drawable.virtuel_box_server_stop2_48dp);
    }

    //Changer l'image, le message et le logo
    private void setNotificationLayout(int actionRes, String message, int logoRes) {
        //Icône du bouton
        notificationLayout.setImageViewResource(R.id.notifServerAction, actionRes);
        //Message
        notificationLayout.setTextViewText(R.id.notifServerMessage, message);
        //Logo du serveur
        notificationLayout.setImageViewResource(R.id.notifServerLogo, logoRes);
        // The status bar icon follows the logo, so it also reflects the current state.
        notificationBuilder.setSmallIcon(logoRes);
    }
}
