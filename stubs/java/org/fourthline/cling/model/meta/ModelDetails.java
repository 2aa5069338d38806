/*
 * Stub of Cling's org.fourthline.cling.model.meta.ModelDetails (Cling is served by no registry),
 * written from its callers: jUPnP's ModelDetails under the Cling name.
 */
package org.fourthline.cling.model.meta;

public class ModelDetails extends org.jupnp.model.meta.ModelDetails {

    public ModelDetails(String modelName, String modelDescription, String modelNumber) {
        super(modelName, modelDescription, modelNumber);
    }
}
