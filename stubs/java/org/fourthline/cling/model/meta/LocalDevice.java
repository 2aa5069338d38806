/*
 * Stub of Cling's org.fourthline.cling.model.meta.LocalDevice (Cling is served by no registry),
 * written from its callers: builds a jUPnP LocalDevice (one service) and stands for it, a Cling
 * ValidationException when jUPnP rejects the model.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService service) throws ValidationException {
        super(create(identity, type, details, service));
    }

    private static org.jupnp.model.meta.LocalDevice create(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService service) throws ValidationException {
        try {
            return new org.jupnp.model.meta.LocalDevice(identity, type, details, service);
        } catch (org.jupnp.model.ValidationException e) {
            throw new ValidationException(e.getMessage(), e.getErrors());
        }
    }

    @Override
    public org.jupnp.model.meta.LocalDevice getJupnpDevice() {
        return (org.jupnp.model.meta.LocalDevice) super.getJupnpDevice();
    }
}
