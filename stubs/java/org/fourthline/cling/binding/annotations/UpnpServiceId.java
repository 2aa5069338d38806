/*
 * Stub of Cling's org.fourthline.cling.binding.annotations.UpnpServiceId (Cling is served by no
 * registry), written from its callers: urn:namespace:serviceId:value.
 */
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface UpnpServiceId {

    String namespace() default org.jupnp.model.types.UDAServiceId.DEFAULT_NAMESPACE;

    String value();
}
