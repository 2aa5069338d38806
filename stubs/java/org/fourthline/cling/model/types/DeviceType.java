/*
 * Stub of Cling's org.fourthline.cling.model.types.DeviceType (Cling is served by no registry),
 * written from its callers: jUPnP's DeviceType (urn:namespace:device:type:version) under the
 * Cling name.
 */
package org.fourthline.cling.model.types;

public class DeviceType extends org.jupnp.model.types.DeviceType {

    public DeviceType(String namespace, String type, int version) {
        super(namespace, type, version);
    }
}
