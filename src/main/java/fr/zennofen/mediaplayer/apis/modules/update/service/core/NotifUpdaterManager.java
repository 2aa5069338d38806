/*
 * Builds and refreshes the single foreground notification of the update service from a custom
 * RemoteViews layout with a message, a logo, an action icon and a progress bar. UpdaterService
 * creates an instance, passes getNotification to startForeground and registers it as the
 * UpdateStates listener. Each state change then goes through currentStateChanged to updateViews,
 * which picks icons for the state and posts the result. The layout and builder are created lazily
 * and then edited in place. The static isAlreadyInProgress flag, which UpdaterService.startUpdate
 * also resets, records whether the progress bar is showing, so repeated running states do not
 * redraw it.
 */
package fr.zennofen.mediaplayer.apis.modules.update.service.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.UpdateStates;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessIp;
import fr.zennofen.mediaplayer.util.Utils;

public class NotifUpdaterManager implements IAccessIp, UpdateStates.CurrentStateListener {

    private static final String TAG = "NotifUpdaterManager";

    /**
     * Shared with UpdaterService, which uses it for startForeground and cancel, so every post
     * replaces the same notification.
     */
    public static final int NOTIFICATION_ID = 1123412348;
    public static final String CHANNEL_ID = "UpdaterServiceChannel";

    private RemoteViews notificationLayout = null;
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Static, so it outlives any instance; the constructor and UpdaterService.startUpdate both
     * reset it so that the next running state shows the bar.
     */
    public static boolean isAlreadyInProgress;

    /**
     * The first view is built without posting, because UpdaterService posts it through
     * startForeground right after construction.
     */
    public NotifUpdaterManager (Context context)
    {
        isAlreadyInProgress = false;
        createNotificationChannel(context);
        updateViews(context, "En attente...", EUpdateStates.STATE_UNDEFINED, false);
    }

    /**
     * Always posts, so every state change updates the visible notification.
     */
    @Override
    public void currentStateChanged(Context context, EUpdateStates updateState, String msg) {
        updateViews(context, msg, updateState, true);
    }

    /**
     * The constructor's updateViews call has already created the builder, so it is not null here
     * after construction.
     */
    public Notification getNotification()
    {
        return notificationBuilder.build();
    }

    private void initNotificationLayout (Context context)
    {
        notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_update_service);
    }

    private void initNotificationBuilder (Context context)
    {
        if (notificationLayout == null)
        {
            initNotificationLayout(context);
        }
        // Timestamp and chronometer are hidden; all visible content comes from the custom layout.
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).
                setShowWhen(false).setUsesChronometer(false).setCustomContentView(notificationLayout);
    }

    private void createNotificationChannel(Context context)
    {
        // Channels exist only from API 26; creating the same id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Updater Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null)
            {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Edits accumulate, since the layout and builder are reused across calls.
     */
    public void updateViews (Context context, String msg, EUpdateStates updateState, boolean pushNotification)
    {
        if (notificationLayout == null)
        {
            initNotificationLayout(context);
        }
        if (notificationBuilder == null)
        {
            initNotificationBuilder(context);
        }

        // Without a connection the state is ignored and the error icon is shown.
        if (Utils.checkInternetConnection(context))
        {
            switch (updateState)
            {
                case STATE_RUNNING:

                    // The drawable is looked up by name at runtime; when it is missing (id 0) the
                    // layout keeps its previous content, including the old message.
                    @SuppressLint("DiscouragedApi")
                    int resId = context.getResources().getIdentifier("virtuel_box_server_start_48dp", "drawable", context.getPackageName());

                    // only show progress when the drawable is present in this build
                    if (resId != 0)
                    {
                        updateOnProgress(msg);
                    }
                    break;

                case STATE_CHECKED:
                    updateCorrectlyCompleted(msg);
                    break;

                case STATE_WARNING:
                    updateError(msg, R.drawable.warning_circle_48dp);
                    break;

                case STATE_ERROR:
                    updateError(msg, R.drawable.error_circle_48dp);
                    break;

                case STATE_UNDEFINED:
                    updateError(msg, R.drawable.waiting_circle_48dp);
                    break;
            }
        }
        else
        {
            updateError(msg, R.drawable.error_circle_48dp);
        }

        // Posting is optional so that the constructor can prepare the first view for
        // startForeground without posting it.
        if (pushNotification)
        {
            pushNotifUpdater(context);
        }
    }

    public void pushNotifUpdater(Context context)
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // Any exception from posting is swallowed, leaving the previously shown notification in
        // place.
        try
        {
            notificationManagerCompat.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        catch (Exception ignored) { }
    }

    /**
     * Running and completed states share the start logo and differ in the progress bar; the check
     * icon passed here is not drawn while the bar shows.
     */
    private void updateOnProgress(String msg) {
        setNotificationLayout(msg, R.drawable.virtuel_box_server_start_48dp, true, R.drawable.check_circle_48dp);
    }

    private void updateCorrectlyCompleted (String msg) {
        setNotificationLayout(msg, R.drawable.virtuel_box_server_start_48dp, false, R.drawable.check_circle_48dp);
    }

    /**
     * Warning, error and waiting share the stop logo and differ only by the action icon passed in.
     */
    private void updateError (String msg, int resId) {
        setNotificationLayout(msg, R.drawable.virtuel_box_server_stop2_48dp, false, resId);
    }

    /**
     * The bar is shown or hidden only when hasProgressBar differs from isAlreadyInProgress, so two
     * running updates in a row draw the bar once. Outside progress the action icon, logo and small
     * icon follow each state, e.g. a warning right after an error.
     */
    private void setNotificationLayout(String msg, int logoRessource, boolean hasProgressBar, int actionRessource)
    {
        // GONE in the else branch hides the bar when a run leaves the progress state.
        int visibility = hasProgressBar ? View.VISIBLE : View.GONE;
        if (hasProgressBar)
        {
            if (!isAlreadyInProgress)
            {
                notificationLayout.setViewVisibility(R.id.notifUpdaterProgressbar, visibility);
                notificationLayout.setViewVisibility(R.id.notifUpdaterAction, View.GONE);
                notificationLayout.setImageViewResource(R.id.notifUpdaterLogo, logoRessource);
                notificationBuilder.setSmallIcon(logoRessource);
            }
            isAlreadyInProgress = true;
        }
        else
        {
            if (isAlreadyInProgress)
            {
                notificationLayout.setViewVisibility(R.id.notifUpdaterProgressbar, visibility);
                notificationLayout.setViewVisibility(R.id.notifUpdaterAction, View.VISIBLE);
            }
            // The action icon and logo are set on each non-progress call, even when the bar was
            // already hidden.
            notificationLayout.setImageViewResource(R.id.notifUpdaterAction, actionRessource);
            notificationLayout.setImageViewResource(R.id.notifUpdaterLogo, logoRessource);
            notificationBuilder.setSmallIcon(logoRessource);
            isAlreadyInProgress = false;
        }

        // The message is refreshed on every call, whether progress or not.
        notificationLayout.setTextViewText(R.id.notifUpdaterMessage, msg);
    }
}
