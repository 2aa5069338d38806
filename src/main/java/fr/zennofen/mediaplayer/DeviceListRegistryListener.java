package fr.zennofen.mediaplayer;

import android.util.Log;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * Listener du registre UPnP : rapporte chaque device ajouté, local ou distant. MainActivity lui
 * passe aussi à la main ceux qui étaient déjà dans le registre.
 */
public class DeviceListRegistryListener extends DefaultRegistryListener {

	private static final String TAG = DeviceListRegistryListener.class.getSimpleName();

	@Override
	public void deviceAdded(Registry registry, Device device) {
		deviceAdded(new DeviceItem(device));
	}

	public void deviceAdded(DeviceItem deviceItem) {
		Log.i(TAG, "UPnP device: " + deviceItem);
	}
}
