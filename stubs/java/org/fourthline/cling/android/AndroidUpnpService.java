/*
 * Stub of Cling's org.fourthline.cling.android.AndroidUpnpService (Cling is served by no registry),
 * written from its callers: the binder interface of AndroidUpnpServiceImpl. The stack behind it is
 * jUPnP (org.jupnp), the maintained fork of Cling, so get(), getConfiguration() and
 * getControlPoint() hand out jUPnP's own objects; getRegistry() a Cling-named delegate.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.registry.Registry;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
