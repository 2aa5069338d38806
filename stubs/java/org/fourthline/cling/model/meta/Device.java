/*
 * Stub of Cling's org.fourthline.cling.model.meta.Device (Cling is served by no registry), written
 * from its callers: a delegate of a jUPnP device (org.jupnp.model.meta.Device, local or remote),
 * as the Registry and DefaultRegistryListener stubs hand them out.
 */
package org.fourthline.cling.model.meta;

public class Device {

    private final org.jupnp.model.meta.Device<?, ?, ?> device;

    public Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    /**
     * The jUPnP device behind this one.
     */
    public org.jupnp.model.meta.Device<?, ?, ?> getJupnpDevice() {
        return device;
    }

    public String getDisplayString() {
        return device.getDisplayString();
    }
}
