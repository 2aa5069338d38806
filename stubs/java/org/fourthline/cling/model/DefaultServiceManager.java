/*
 * Stub of Cling's org.fourthline.cling.model.DefaultServiceManager (Cling is served by no
 * registry), written from its callers: jUPnP's DefaultServiceManager (one instance of the
 * annotated service class, created on first use) under the Cling name.
 */
package org.fourthline.cling.model;

import org.fourthline.cling.model.meta.LocalService;

public class DefaultServiceManager<T> extends org.jupnp.model.DefaultServiceManager<T> {

    public DefaultServiceManager(LocalService<T> service, Class<T> serviceClass) {
        super(service, serviceClass);
    }
}
