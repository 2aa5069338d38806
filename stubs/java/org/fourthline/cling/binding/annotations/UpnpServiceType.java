/*
 * Stub of Cling's org.fourthline.cling.binding.annotations.UpnpServiceType (Cling is served by no
 * registry), written from its callers: urn:namespace:service:value:version.
 */
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface UpnpServiceType {

    String namespace() default org.jupnp.model.types.UDAServiceType.DEFAULT_NAMESPACE;

    String value();

    int version() default 1;
}
