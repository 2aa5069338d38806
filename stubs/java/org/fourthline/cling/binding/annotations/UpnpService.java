/*
 * Stub of Cling's org.fourthline.cling.binding.annotations.UpnpService (Cling is served by no
 * registry), written from its callers: marks a class as a UPnP service with its id and type, read
 * by the AnnotationLocalServiceBinder stub.
 */
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpnpService {

    UpnpServiceId serviceId();

    UpnpServiceType serviceType();
}
