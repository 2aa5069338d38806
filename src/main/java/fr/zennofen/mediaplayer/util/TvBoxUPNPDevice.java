package fr.zennofen.mediaplayer.util;

import android.os.Build;
import android.util.Log;

import fr.zennofen.mediaplayer.TVBoxUpnpService;

import java.net.InetAddress;
import java.util.UUID;

import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDN;

/**
 * Classe qui représente le device UPNP. C'est lui qui sera apparaitre dans l'interface des autres postes informatique,
 * smartphones (avec UPnP installé). Il permet à la tablette tactile de devenir une Mediabox.
 *
 *
 */
public class TvBoxUPNPDevice{
	private static final String TAG = TvBoxUPNPDevice.class.getSimpleName();
	/**
	 * version du device
	 */
	private static final int version=1;
	/**
	 * espace de nommage
	 */
	public static final String nameSpace= "ENPC-namespace";
	/**
	 * type de device (Mediabox)
	 */
	public static final String deviceType= "ENPCdevice";
	/**
	 * le device
	 */
	private LocalDevice localDevice;
	/**
	 * id du device
	 */
	private UDN udn = new UDN(UUID.randomUUID());

	/**
	 * @param addr adresse du device
	 * @param devicename nom affiché du device
	 */
	public TvBoxUPNPDevice(InetAddress addr, String devicename) {
		final DeviceType dt = new DeviceType(nameSpace, deviceType, version);
		final DeviceDetails details = new DeviceDetails("ENPC BOX " + devicename, new ManufacturerDetails("ACME"), new ModelDetails(Build.MODEL, "ModelDescription", "v1"));
		final LocalService<TVBoxUpnpService> service = new AnnotationLocalServiceBinder().read(TVBoxUpnpService.class);
		service.setManager(new DefaultServiceManager<TVBoxUpnpService>(service, TVBoxUpnpService.class));
		try {
			localDevice = new LocalDevice(new DeviceIdentity(udn), dt, details, service);
		} catch (ValidationException e) {
            Log.e(TAG, "error LocalDevice:" + e.getMessage(),e);
		}

	}
	
	/**
	 * retourne le device UPNP
	 * @return le device local
	 */
	public LocalDevice getDevice(){
		return localDevice; 
	}

}
