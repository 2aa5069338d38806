/*
 * Stub of Cling's org.fourthline.cling.model.meta.LocalService (Cling is served by no registry),
 * written from its callers: jUPnP's LocalService under the Cling name, built by the
 * AnnotationLocalServiceBinder stub.
 */
package org.fourthline.cling.model.meta;

import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;

import java.util.Map;
import java.util.Set;

public class LocalService<T> extends org.jupnp.model.meta.LocalService<T> {

    public LocalService(ServiceType serviceType, ServiceId serviceId,
                        Map<Action, ActionExecutor> actionExecutors,
                        Map<StateVariable, StateVariableAccessor> stateVariableAccessors,
                        Set<Class> stringConvertibleTypes,
                        boolean supportsQueryStateVariables) throws ValidationException {
        super(serviceType, serviceId, actionExecutors, stateVariableAccessors, stringConvertibleTypes, supportsQueryStateVariables);
    }
}
