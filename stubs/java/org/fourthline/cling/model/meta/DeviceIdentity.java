/*
 * Stub of Cling's org.fourthline.cling.model.meta.DeviceIdentity (Cling is served by no registry),
 * written from its callers: jUPnP's DeviceIdentity under the Cling name.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

public class DeviceIdentity extends org.jupnp.model.meta.DeviceIdentity {

    public DeviceIdentity(UDN udn) {
        super(udn);
    }
}
