package fr.zennofen.mediaplayer;

import org.fourthline.cling.model.meta.Device;

/**
 * Un device UPnP trouvé sur le réseau (ou le device local), tel que le rapporte
 * DeviceListRegistryListener.
 */
public class DeviceItem {

	private final Device device;

	public DeviceItem(Device device) {
		this.device = device;
	}

	@Override
	public String toString() {
		return device.getDisplayString();
	}
}
