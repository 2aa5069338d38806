/*
 * Stub of Cling's org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder (Cling is
 * served by no registry), written from its callers: reads the Cling @UpnpService of a class (id and
 * type) and hands the rest on to jUPnP's AnnotationLocalServiceBinder, which reads the state
 * variables and actions (jUPnP's own member annotations; the services here declare none) and
 * adds QueryStateVariable, Cling's default. Gives the Cling-named LocalService of these stubs.
 */
package org.fourthline.cling.binding.annotations;

import org.fourthline.cling.model.meta.LocalService;
import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.QueryStateVariableExecutor;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.QueryStateVariableAction;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;

import java.util.Map;
import java.util.Set;

public class AnnotationLocalServiceBinder extends org.jupnp.binding.annotations.AnnotationLocalServiceBinder {

    @Override
    public LocalService read(Class<?> clazz) throws LocalServiceBindingException {
        UpnpService annotation = clazz.getAnnotation(UpnpService.class);
        if (annotation == null) {
            throw new LocalServiceBindingException("Given class is not an @UpnpService");
        }
        ServiceId serviceId = new ServiceId(annotation.serviceId().namespace(), annotation.serviceId().value());
        ServiceType serviceType = new ServiceType(annotation.serviceType().namespace(), annotation.serviceType().value(), annotation.serviceType().version());
        return read(clazz, serviceId, serviceType, true, readStringConvertibleTypes(new Class[0]));
    }

    @Override
    public LocalService read(Class<?> clazz, ServiceId id, ServiceType type, boolean supportsQueryStateVariables, Set<Class> stringConvertibleTypes) throws LocalServiceBindingException {
        Map<StateVariable, StateVariableAccessor> stateVariables = readStateVariables(clazz, stringConvertibleTypes);
        Map<Action, ActionExecutor> actions = readActions(clazz, stateVariables, stringConvertibleTypes);
        if (supportsQueryStateVariables) {
            actions.put(new QueryStateVariableAction(), new QueryStateVariableExecutor());
        }
        try {
            return new LocalService(type, id, actions, stateVariables, stringConvertibleTypes, supportsQueryStateVariables);
        } catch (ValidationException e) {
            throw new LocalServiceBindingException("Validation of model failed: " + e.getErrors());
        }
    }
}
