/*
 * Extends the Cling Android UPnP service so that, after normal teardown, it broadcasts a local
 * restart request that registered receivers can act on.
 */
package fr.zennofen.mediaplayer;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * Cling UPnP service that asks for a restart when destroyed.
 */
public class WireUpnpService extends AndroidUpnpServiceImpl {

	@Override
	public void onDestroy() {
		super.onDestroy();
		sendMessageStartUPNP();
	}

	private void sendMessageStartUPNP() {
		Intent intent = new Intent("Message To Restart UPNP");
        intent.putExtra("MessageUpnp", "start UPNP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
}
