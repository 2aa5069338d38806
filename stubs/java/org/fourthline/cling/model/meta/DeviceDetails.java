/*
 * Stub of Cling's org.fourthline.cling.model.meta.DeviceDetails (Cling is served by no registry),
 * written from its callers: jUPnP's DeviceDetails (friendly name, manufacturer, model) under the
 * Cling name.
 */
package org.fourthline.cling.model.meta;

public class DeviceDetails extends org.jupnp.model.meta.DeviceDetails {

    public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails, ModelDetails modelDetails) {
        super(friendlyName, manufacturerDetails, modelDetails);
    }
}
