/*
 * Runs the update check as a foreground service and keeps its progress state in static fields that
 * every caller shares. startUpdate launches the service only when a connection exists.
 * onStartCommand creates the shared UpdateStates and the notification manager, links them as state
 * and listener, and sends a CheckVersionRequest once the app is initialized. Other code reports
 * progress through updateState, which forwards only while a run is active. On destroy or task
 * removal the notification is cancelled, and if a run was still active a one-shot alarm restarts
 * the service two seconds later; schedule sets a daily alarm that comes back through
 * UpdaterReceiver.
 */
package fr.zennofen.mediaplayer.apis.modules.update.service;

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
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.modules.update.CheckVersionRequest;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateProgressStates;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.UpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.service.core.NotifUpdaterManager;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;
import fr.zennofen.mediaplayer.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class UpdaterService extends Service implements IAccessFile {

    /**
     * The next onStartCommand that sends a request consumes this flag and then resets it; if
     * startUpdate finds no connection, the flag stays set for a later start.
     */
    private static boolean forceUpdate = false;

    /**
     * Shared across service instances; restartServicePendingIntent nulls it so the next
     * onStartCommand begins with a fresh UpdateStates.
     */
    private static UpdateStates currentState;
    /**
     * Null means the next onStartCommand must build the notification and call startForeground.
     */
    private static NotifUpdaterManager notifUpdaterManager;

    /**
     * Does nothing without a connection. Resetting isAlreadyInProgress makes the next running
     * state redraw the progress bar. From API 26 the service is started as a foreground service,
     * which obliges onStartCommand to call startForeground.
     */
    public static void startUpdate (Context context)
    {
        if (Utils.checkInternetConnection(context))
        {
            Intent serviceIntent = new Intent(context, UpdaterService.class);
            NotifUpdaterManager.isAlreadyInProgress = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(serviceIntent);
            }
            else
            {
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * The flag is set before the start, so the request built in onStartCommand carries it.
     */
    public static void startUpdate (Context context, boolean force)
    {
        forceUpdate = force;
        startUpdate(context);
    }

    public static void stopUpdate (Context context)
    {
        Intent serviceIntent = new Intent(context, UpdaterService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Progress reported while no run is active is dropped silently.
     */
    public static void updateState (Context context, EUpdateProgressStates updateProgressState, EUpdateStates updateStates, String msg)
    {
        if (currentState != null && currentState.getIsRunning())
        {
            currentState.updateProgressState(context, updateProgressState, updateStates, msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (currentState == null)
        {
            currentState = new UpdateStates(this);
        }

        // Only the first start after construction or after closeSafely calls startForeground;
        // later starts just reset the notification to the waiting message and post it.
        if (notifUpdaterManager == null)
        {
            notifUpdaterManager = new NotifUpdaterManager(this);
            startForeground(NotifUpdaterManager.NOTIFICATION_ID, notifUpdaterManager.getNotification());
        }
        else
        {
            notifUpdaterManager.updateViews(this, "En attente...", EUpdateStates.STATE_UNDEFINED, true);
        }

        // Nothing starts unless initializeDataFolders reports success, and the service then stays
        // in the foreground with the waiting notification.
        if(initializeDataFolders(this))
        {
            // A start while a run is active only refreshes the notification, so no second request
            // is sent.
            if (!currentState.getIsRunning())
            {
                currentState.startUpdate(this);
                // From here on, each state change reaches the notification through
                // currentStateChanged.
                currentState.setCurrentStateListener(notifUpdaterManager);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // Before the app has been initialized, no version check is sent and the run is
                // stopped at once.
                boolean isInitialized = sp.getBoolean(getString(R.string.pref_key_initialized), false);

                if (isInitialized)
                {
                    // The request carries the device id, the version string, a list copy of the
                    // current rights and the force flag.
                    CheckVersionRequest checkVersionRequest = new CheckVersionRequest(
                            Utils.getAndroidId(getContentResolver()),
                            "3.1.1",
                            new ArrayList<>(new RightsManager(this).getRights()),
                            forceUpdate
                    );
                    ApiInterface.launchRequest(checkVersionRequest, this);
                    forceUpdate = false;
                }
                else
                {
                    currentState.stopUpdate(this);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // closeSafely runs first; restartServicePendingIntent then decides from the still-set
        // currentState whether to schedule a restart.
        closeSafely();
        restartServicePendingIntent();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        closeSafely();
        stopSelf();
        // restartServicePendingIntent clears currentState here, so the onDestroy that follows
        // stopSelf finds no state and schedules no second alarm, unless a new start has recreated
        // it meanwhile.
        restartServicePendingIntent();
    }

    /**
     * Detaching the listener keeps later state changes from repainting a cancelled notification;
     * dropping the manager makes the next start call startForeground again.
     */
    private void closeSafely()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.cancel(NotifUpdaterManager.NOTIFICATION_ID);
        }

        if (currentState != null)
        {
            currentState.setCurrentStateListener(null);
        }
        notifUpdaterManager = null;
    }

    public static boolean isRunning ()
    {
        return currentState != null && currentState.getIsRunning();
    }

    /**
     * Creates the shared state on demand; with a null context and no state it returns null.
     */
    public static UpdateStates getUpdateStates(Context context)
    {
        if (currentState == null && context != null)
        {
            currentState = new UpdateStates(context);
        }
        return currentState;
    }

    private void restartServicePendingIntent ()
    {
        // currentState is cleared whether or not a restart is scheduled, so the run ends with this
        // service even when a restart follows.
        if (currentState != null)
        {
            if (currentState.getIsRunning())
            {
                Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
                restartServiceIntent.setPackage(getPackageName());

                // From API 26 the restart, like startUpdate, must be a foreground service start.
                PendingIntent restartServicePendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(getApplicationContext(), 2, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT)
                        : PendingIntent.getService(getApplicationContext(), 2, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
                // ELAPSED_REALTIME does not wake the device, so the restart set two seconds ahead
                // may wait until the device is awake; FLAG_ONE_SHOT lets the intent fire only
                // once.
                AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                if (alarmService != null)
                {
                    alarmService.set(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + 2000,
                            restartServicePendingIntent
                    );
                }
            }
            currentState = null;
        }
    }

    /**
     * Each call uses the same request code and intent, so scheduling again replaces the earlier
     * repeating alarm instead of adding one. RTC_WAKEUP fires on wall-clock time and wakes the
     * device.
     */
    public static void schedule(Context context)
    {
        Intent checkUpdateIntent = new Intent(context, UpdaterReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 456066, checkUpdateIntent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, getTimeInMilis(context), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * The first call stores now plus one day under pref_key_AutoConnect and returns it. Later
     * calls keep only the stored hour and minute and move them to tomorrow. For example, with
     * 14:30 stored and a call at 09:05:12 today, the result is 14:30:12 tomorrow, because the
     * seconds and milliseconds come from the current time.
     */
    @SuppressWarnings("ConstantConditions")
    private static long getTimeInMilis(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        long epoch = sp.getLong(context.getString(R.string.pref_key_AutoConnect), 0);
        long timePlanned;

        if (epoch == 0)
        {
            timePlanned = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
            sp.edit()
                    .putLong(context.getString(R.string.pref_key_AutoConnect), timePlanned)
                    .apply();
        }
        else
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(epoch);

            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            now.add(Calendar.DATE, 1);

            timePlanned = now.getTimeInMillis();
        }

        return timePlanned;
    }
}
