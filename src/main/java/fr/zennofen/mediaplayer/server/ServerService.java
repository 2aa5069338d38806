/*
 * Runs the media server as a started service whose static entry points turn calls into intents
 * carrying a START or STOP action. startServer and pauseServer go through
 * launchActionStartToServer, using a foreground start from API 26. onStartCommand lazily creates
 * the notification manager and the server-thread holder in static fields shared by every instance
 * and by the static helpers. It then starts or stops the thread according to the action, network
 * and preferences. onDestroy and onTaskRemoved clear those fields and, unless stopServer cleared
 * needRestart, set an alarm that relaunches the service with the START action.
 */
package fr.zennofen.mediaplayer.server;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.server.core.NotifServerManager;
import fr.zennofen.mediaplayer.server.core.VirtuelTabServerThread;
import fr.zennofen.mediaplayer.util.Utils;

public class ServerService extends Service {

    private static final String TAG = "HttpServerService";
    /**
     * Null until the first onStartCommand and again after closeSafely; while null,
     * updateNotifServerManager and setActionNotifServerManager do nothing, and the next start
     * recreates it and calls startForeground again.
     */
    private static NotifServerManager notifServerManager;
    /**
     * Created lazily by onStartCommand and released through its onDestroy in closeSafely, so each
     * service lifetime gets a fresh holder.
     */
    private static VirtuelTabServerThread virtuelTabServerThread;
    /**
     * Read by restartServicePendingIntent during destruction. It defaults to true, so any stop
     * that does not pass through stopServer schedules a relaunch. startServer sets it back.
     */
    private static boolean needRestart = true;

    public static void startServer(Context context) {
        // Resetting here means a previous stopServer(context, false) only suppresses the relaunch
        // of that one destruction.
        needRestart = true;
        launchActionStartToServer(context, NotifServerManager.ACTION_START_SERVER_LOCAL);
    }

    public static void pauseServer(Context context) {
        // The STOP action keeps the service and its notification alive and only stops the thread;
        // needRestart is left as it is.
        launchActionStartToServer(context, NotifServerManager.ACTION_STOP_SERVER_LOCAL);
    }

    private static void launchActionStartToServer(Context context, String action) {
        Intent serverServiceIntent = new Intent(context, ServerService.class);
        serverServiceIntent.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background start must use startForegroundService, which onStartCommand
            // pairs with startForeground on the first start.
            context.startForegroundService(serverServiceIntent);
        } else {
            context.startService(serverServiceIntent);
        }
    }

    public static void stopServer(Context context, boolean autoRestart) {
        needRestart = autoRestart;
        Intent serverServiceIntent = new Intent(context, ServerService.class);
        // stopService leads to onDestroy, where the needRestart value set just above decides
        // whether the relaunch alarm is scheduled.
        context.stopService(serverServiceIntent);
    }

    public static void updateNotifServerManager(Context context) {
        if (notifServerManager != null) {
            notifServerManager.updateViews(context, true);
        }
    }

    public static void setActionNotifServerManager(Context context) {
        if (notifServerManager != null) {
            notifServerManager.setAction(context);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; binding fails with this exception.
        throw new UnsupportedOperationException("Non implémenté pour l'instant");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //notification
        if (notifServerManager == null) {
            notifServerManager = new NotifServerManager(ServerService.this);
            // The first start promotes the service to the foreground with the shared
            // NOTIFICATION_ID; later starts only refresh the views and re-notify under that same
            // id.
            startForeground(NotifServerManager.NOTIFICATION_ID, notifServerManager.getNotification());
        } else {
            //Updater la notification
            updateNotifServerManager(ServerService.this);
        }

        //Objet qui lance et arête le serveur par lancement du thread
        if (virtuelTabServerThread == null) {
            virtuelTabServerThread = new VirtuelTabServerThread();
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags default to false, so on unset preferences a START request ends in stopServer.
        boolean initialized = sharedPreferences.getBoolean(getString(R.string.pref_key_initialized), false);
        boolean isConfig = sharedPreferences.getBoolean(getString(R.string.pref_key_is_config), false);

        //Lancement du thread si demandé ou si première fois
        if(intent != null && intent.getAction() != null) {
            // A null intent, which the system passes when it recreates a sticky service, skips
            // thread control; only the notification and holder are set up.
            if (intent.getAction().equals(NotifServerManager.ACTION_START_SERVER_LOCAL)) {
                //Lancer si réseau disponible, init et config
                if (Utils.checkInternetConnection(this) && isConfig && initialized) {
                    // All three conditions are needed; otherwise the thread is stopped so a server
                    // started earlier does not keep running, for example after the network was
                    // lost.
                    virtuelTabServerThread.startServer(this);
                } else {
                    //sinon s'assurer de l'arrêt
                    virtuelTabServerThread.stopServer();
                }
            } else if (intent.getAction().equals(NotifServerManager.ACTION_STOP_SERVER_LOCAL)) {
                //Arrêter le serveur
                virtuelTabServerThread.stopServer();
            } else {
                // Any other non-null action starts the thread without the network, init and config
                // checks.
                virtuelTabServerThread.startServer(this);
            }
        }

        // The default implementation returns START_STICKY, so the system may recreate the service
        // with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Clearing the static fields first means the relaunched instance rebuilds the notification
        // manager and thread holder from scratch.
        this.closeSafely();
        //Appeler le service pour le relancer
        this.restartServicePendingIntent();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        {
            // stopSelf triggers onDestroy, which repeats closeSafely and the relaunch scheduling;
            // the null checks in closeSafely make the second pass skip the already cleared fields.
            this.closeSafely();
            this.stopSelf();
            //Appeler le service pour le relancer
            this.restartServicePendingIntent();
        }
    }

    private void restartServicePendingIntent() {
        if (needRestart) {
            Intent restartService = new Intent(getApplicationContext(), this.getClass());
            restartService.setAction(NotifServerManager.ACTION_START_SERVER_LOCAL);
            restartService.setPackage(getPackageName());

            // Request code 1 with FLAG_ONE_SHOT. The relaunch uses the START action, so it still
            // goes through the network, init and config checks. From API 26 it is, like
            // launchActionStartToServer, a foreground service start.
            PendingIntent restartServicePI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT)
                    : PendingIntent.getService(
                            getApplicationContext(), 1,
                            restartService,
                            PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            if(alarmService != null) {
                // ELAPSED_REALTIME does not wake the device; with elapsedRealtime at 100000 ms the
                // relaunch is due at 102000 ms. Without an AlarmManager nothing is scheduled.
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 2000,
                        restartServicePI);
            }
        }
    }

    private void closeSafely() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancelling by id removes the notification that pushNotifServer and startForeground
            // posted.
            notificationManager.cancel(NotifServerManager.NOTIFICATION_ID);
        }
        if (notifServerManager != null) {
            notifServerManager = null;
        }
        if (virtuelTabServerThread != null) {
            // The holder's onDestroy runs before the reference is dropped, so its own shutdown
            // happens first.
            virtuelTabServerThread.onDestroy();
            virtuelTabServerThread = null;
        }
    }
}
