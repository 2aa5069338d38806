/*
 * Stub of Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl (Cling is served by no
 * registry), written from its callers: a bindable Android Service running a UPnP stack, handed on
 * to jUPnP (org.jupnp). onCreate starts a jUPnP UpnpServiceImpl (Jetty HTTP transport, ephemeral
 * port, on the box's Wi-Fi address) and holds a Wi-Fi multicast lock so SSDP announcements reach the box; onBind returns a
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
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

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
     * Port 0 lets the system pick the HTTP port of the device descriptors. As Cling's Android
     * configuration, the stack runs on the Wi-Fi network: only the box's Wi-Fi address is used
     * (whatever its kind, a loopback one included); jUPnP's own choice while Wi-Fi has none.
     */
    protected UpnpServiceConfiguration createConfiguration() {
        final InetAddress wifi = wifiAddress();
        return new DefaultUpnpServiceConfiguration(0, 0, false) {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                if (wifi == null) {
                    return super.createNetworkAddressFactory(streamListenPort, multicastResponsePort);
                }
                return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                    /** The interface whose network holds the Wi-Fi address. */
                    @Override
                    protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                        for (InterfaceAddress interfaceAddress : iface.getInterfaceAddresses()) {
                            if (iface.isUp() && interfaceAddress.getAddress().getAddress().length == 4
                                    && isInSubnet(wifi.getAddress(), interfaceAddress.getAddress().getAddress(), interfaceAddress.getNetworkPrefixLength())) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    protected List<InetAddress> getInetAddresses(NetworkInterface iface) {
                        return Collections.singletonList(wifi);
                    }

                    @Override
                    protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                        return wifi.equals(address);
                    }
                };
            }
        };
    }

    /** The box's Wi-Fi IPv4 address (first octet in the lowest byte), null when it has none. */
    private InetAddress wifiAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager == null || wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        try {
            return ip == 0 ? null : InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (UnknownHostException e) {
            return null;
        }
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
