/*
 * Stub of Cling's org.fourthline.cling.registry.DefaultRegistryListener (Cling is served by no
 * registry), written from its callers: jUPnP's DefaultRegistryListener, whose deviceAdded hook
 * (local and remote devices) is handed on with the Cling-named Registry and Device of these stubs.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

public class DefaultRegistryListener extends org.jupnp.registry.DefaultRegistryListener {

    @Override
    public void deviceAdded(org.jupnp.registry.Registry registry, org.jupnp.model.meta.Device device) {
        deviceAdded(new Registry(registry), new Device(device));
    }

    public void deviceAdded(Registry registry, Device device) {
    }
}
