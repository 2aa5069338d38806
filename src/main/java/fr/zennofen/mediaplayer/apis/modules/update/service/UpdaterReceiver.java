/*
 * Relays any received broadcast, such as the daily alarm from UpdaterService.schedule, into
 * UpdaterService.startUpdate.
 */
package fr.zennofen.mediaplayer.apis.modules.update.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdaterService.startUpdate(context);
    }
}
