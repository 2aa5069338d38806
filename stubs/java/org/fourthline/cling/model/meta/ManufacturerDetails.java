/*
 * Stub of Cling's org.fourthline.cling.model.meta.ManufacturerDetails (Cling is served by no
 * registry), written from its callers: jUPnP's ManufacturerDetails under the Cling name.
 */
package org.fourthline.cling.model.meta;

public class ManufacturerDetails extends org.jupnp.model.meta.ManufacturerDetails {

    public ManufacturerDetails(String manufacturer) {
        super(manufacturer);
    }
}
