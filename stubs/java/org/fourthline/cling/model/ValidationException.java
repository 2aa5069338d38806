/*
 * Stub of Cling's org.fourthline.cling.model.ValidationException (Cling is served by no registry),
 * written from its callers: jUPnP's ValidationException under the Cling name, thrown by the
 * LocalDevice stub when jUPnP rejects the device model.
 */
package org.fourthline.cling.model;

import org.jupnp.model.ValidationError;

import java.util.List;

public class ValidationException extends org.jupnp.model.ValidationException {

    public ValidationException(String message, List<ValidationError> errors) {
        super(message, errors);
    }
}
