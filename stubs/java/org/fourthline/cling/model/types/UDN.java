/*
 * Stub of Cling's org.fourthline.cling.model.types.UDN (Cling is served by no registry), written
 * from its callers: jUPnP's UDN (uuid:...) under the Cling name.
 */
package org.fourthline.cling.model.types;

import java.util.UUID;

public class UDN extends org.jupnp.model.types.UDN {

    public UDN(UUID uuid) {
        super(uuid);
    }
}
