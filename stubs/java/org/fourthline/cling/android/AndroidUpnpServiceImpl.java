/*
 * Stub of Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl (Cling is served by no
 * registry), written from its callers: a bindable Android Service running a UPnP stack, handed on
 * to jUPnP (org.jupnp). onCreate starts a jUPnP UpnpServiceImpl (Jetty HTTP transport, ephemeral
 * port) and holds a Wi-Fi multicast lock so SSDP announcements reach the box; onBind returns a
 * binder implementing AndroidUpnpService; onDestroy shuts the stack down.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.fourthline.cling.registry.Registry;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;

public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;

    protected Binder binder = new Binder();

    private WifiManager.MulticastLock multicastLock;

    @Override
    public void onCreate() {
        super.onCreate();

        // Android drops incoming multicast (SSDP searches and announcements) without this lock.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }

        upnpService = new UpnpServiceImpl(createConfiguration());
        upnpService.startup();
    }

    /**
     * jUPnP's default configuration refuses to run on Android (it asks for its own Android
     * configuration, which jUPnP no longer ships); the protected constructor skips that check.
     * Port 0 lets the system pick the HTTP port of the device descriptors.
     */
    protected UpnpServiceConfiguration createConfiguration() {
        return new DefaultUpnpServiceConfiguration(0, 0, false) {
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        public UpnpService get() {
            return upnpService;
        }

        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        public Registry getRegistry() {
            return new Registry(upnpService.getRegistry());
        }

        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
