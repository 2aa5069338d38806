package fr.zennofen.mediaplayer;

import fr.zennofen.mediaplayer.util.TvBoxUPNPDevice;

import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;

/**
 * Service UPnP du device TvBoxUPNPDevice, dans le même espace de nommage. Il ne porte ni variable
 * d'état ni action : il sert à annoncer la box sur le réseau, le poste commande la pilote ensuite
 * par ses sockets (PlayerControlServer, ServerReceptionClient).
 */
@UpnpService(
		serviceId = @UpnpServiceId(namespace = TvBoxUPNPDevice.nameSpace, value = "TVBoxUpnpService"),
		serviceType = @UpnpServiceType(namespace = TvBoxUPNPDevice.nameSpace, value = "TVBoxUpnpService", version = 1))
public class TVBoxUpnpService {

}
