/*
 * Stub of Cling's org.fourthline.cling.registry.Registry (Cling is served by no registry), written
 * from its callers: a delegate of jUPnP's org.jupnp.registry.Registry that takes and gives the
 * Cling-named device types of these stubs.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.jupnp.registry.RegistryListener;

import java.util.ArrayList;
import java.util.Collection;

public class Registry {

    private final org.jupnp.registry.Registry registry;

    public Registry(org.jupnp.registry.Registry registry) {
        this.registry = registry;
    }

    public void addDevice(LocalDevice localDevice) {
        registry.addDevice(localDevice.getJupnpDevice());
    }

    /**
     * Local and remote devices, each wrapped.
     */
    public Collection<Device> getDevices() {
        Collection<Device> devices = new ArrayList<Device>();
        for (org.jupnp.model.meta.Device<?, ?, ?> device : registry.getDevices()) {
            devices.add(new Device(device));
        }
        return devices;
    }

    public void addListener(RegistryListener listener) {
        registry.addListener(listener);
    }

    public void removeListener(RegistryListener listener) {
        registry.removeListener(listener);
    }
}
