/*
 * Checks under Robolectric that MainActivity, bound to a WireUpnpService built by hand, is found
 * over UPnP by a second jUPnP stack in the same JVM and logs the devices it discovers. It also
 * checks that connectivity and local broadcast messages unbind and rebind that service. The
 * discovery test sets the Wi-Fi address and the identifier preference first, then starts the
 * second stack, binds the service and launches the activity, and only then searches and polls. The
 * fields keep the controllers and the second stack so that tearDown can close whichever ones a
 * test created.
 */
package fr.zennofen.mediaplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import fr.zennofen.mediaplayer.MainActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.TestContent;
import fr.zennofen.mediaplayer.WireUpnpService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;

/**
 * The box's UPnP presence: MainActivity binds WireUpnpService (a jUPnP stack on the box's Wi-Fi
 * address, here this machine's loopback stand-in address), announces TvBoxUPNPDevice, reports the
 * devices it finds; start/stop/restart messages unbind and bind the service.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpPresenceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's application shadow records each bindService and unbindService call; the
     * message test counts those records.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> main;
    private ServiceController<WireUpnpService> service;
    private UpnpService station;

    @After
    public void tearDown() {
        // Closes the activity, then the service, then the second stack. The message test never
        // sets service or station, so each step is guarded by a null check.
        if (main != null) main.pause().stop().destroy();
        if (service != null) service.destroy();
        if (station != null) station.shutdown();
        TestContent.forgetStorageRoot();
    }

    /**
     * Keeps the controller returned by Station.launchBox so that tearDown can pause, stop and
     * destroy it.
     */
    private void launchMain() {
        main = Station.launchBox();
    }

    /** A jUPnP stack of this machine, on the given address only. */
    private static UpnpService stack(InetAddress address) {
        // Both ports are 0, so the system picks them. The overrides below give this stack its own
        // HTTP server and keep it to a single address.
        UpnpService upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
            /** Its own HTTP server: jUPnP's Jetty container is one per JVM, and the box's holds it. */
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory factory) {
                // Each call builds its own Jetty server, and every adapter method acts on that one
                // server.
                Server jetty = new Server();
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new ServletContainerAdapter() {
                    // The executor jUPnP offers is ignored; Jetty runs on its own thread pool.
                    public void setExecutorService(ExecutorService executorService) {
                    }

                    // The connector is opened at once so its real port is known. With port 0 the
                    // returned value is the ephemeral port the system chose, and jUPnP uses it as
                    // the stream port.
                    public int addConnector(String host, int port) throws IOException {
                        ServerConnector connector = new ServerConnector(jetty);
                        connector.setHost(host);
                        connector.setPort(port);
                        connector.open();
                        jetty.addConnector(connector);
                        return connector.getLocalPort();
                    }

                    // Each call replaces the server's handler, so only the last registered servlet
                    // is served, on every path under its context.
                    public void registerServlet(String contextPath, Servlet servlet) {
                        ServletContextHandler handler = new ServletContextHandler();
                        handler.setContextPath(contextPath);
                        handler.addServlet(new ServletHolder(servlet), "/*");
                        jetty.setHandler(handler);
                    }

                    // The started check lets repeated calls pass harmlessly. Checked exceptions
                    // are wrapped because the interface method declares none.
                    public void startIfNotRunning() {
                        try {
                            if (!jetty.isStarted()) jetty.start();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    public void stopIfRunning() {
                        try {
                            jetty.stop();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }, factory.getStreamListenPort()));
            }

            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int port, int responsePort) {
                return new NetworkAddressFactoryImpl(port, responsePort) {
                    @Override
                    protected boolean isUsableNetworkInterface(NetworkInterface iface) {
                        return iface.getInterfaceAddresses().stream().anyMatch(a -> a.getAddress().getAddress().length == 4
                                && isInSubnet(address.getAddress(), a.getAddress().getAddress(), a.getNetworkPrefixLength()));
                    }

                    @Override
                    protected List<InetAddress> getInetAddresses(NetworkInterface iface) {
                        // Whatever the interface carries, only the given address is offered for
                        // binding.
                        return Collections.singletonList(address);
                    }

                    @Override
                    protected boolean isUsableAddress(NetworkInterface iface, InetAddress a) {
                        return address.equals(a);
                    }
                };
            }
        });
        // The stack is started before it is returned, so its registry and control point are live
        // for the caller.
        upnp.startup();
        return upnp;
    }

    @Test
    public void theBoxIsAnnouncedAndFoundAndReportsTheDevicesItFinds() throws Exception {
        InetAddress address = InetAddress.getLocalHost(); // this machine, as the stand-ins' hosts file has it
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The Wi-Fi shadow reports the same address the second stack uses, so the service and the
        // test's stack sit on one address and can see each other.
        shadowOf(info).setInetAddress(address);
        shadowOf(wifi).setConnectionInfo(info);
        // A fresh identifier per run, so the matches below can only hit devices named in this run.
        String id = "T" + System.nanoTime();
        // commit() writes synchronously, so the identifier is stored before the service and
        // activity are created.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_deviceIdentifierv2), id).commit();

        station = stack(address);
        // A device with no services. Its model number carries the identifier so the log check
        // below can pick it out. The cast chooses the single-service constructor.
        station.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("Station", 1), new DeviceDetails("Station " + id,
                new ManufacturerDetails("Station stand-in"), new ModelDetails("Station", "desc", id)), (LocalService) null));

        // Robolectric does not bind real services by itself. Registering this service's binder for
        // the component makes MainActivity's bindService receive it.
        service = Robolectric.buildService(WireUpnpService.class).create();
        app.setComponentNameAndServiceForBindService(new ComponentName(context, WireUpnpService.class),
                service.get().onBind(new Intent(context, WireUpnpService.class)));
        launchMain();

        // Sends an SSDP search, then polls until the registry holds a remote device with the box's
        // friendly name, which includes the identifier, and the expected device type.
        station.getControlPoint().search();
        Station.await("the box found by the station's control point", () -> {
            for (RemoteDevice d : station.getRegistry().getRemoteDevices()) {
                if (d.getDetails().getFriendlyName().equals("ENPC BOX " + id)
                        && d.getType().toString().equals("urn:ENPC-namespace:device:ENPCdevice:1")) return true;
            }
            return false;
        });
        // ShadowLog captures log lines by tag. The wait ends once a DeviceListRegistryListener
        // line names both the manufacturer given above and the identifier, meaning the activity's
        // side found the test's device.
        Station.await("the station's device reported", () -> ShadowLog.getLogsForTag("DeviceListRegistryListener").stream()
                .anyMatch(l -> l.msg.contains("Station stand-in") && l.msg.contains(id)));
    }

    /**
     * Sends the message as a local broadcast, then idles the main looper so the receiver has run
     * before the caller asserts.
     */
    private void upnpMessage(String message) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(MainActivity.MESSAGE_FOR_RESTARTUPNP_LABEL).putExtra(MainActivity.MESSAGE_UPNP, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopRestartAndStartMessagesUnbindAndBindTheServiceAsCoded() {
        launchMain();
        // Launching binds exactly once.
        assertEquals(1, app.getBoundServiceConnections().size());

        // Network lost: ConnectionChangeReceiver asks for a stop.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The system broadcast arrives while the shadow reports no active network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one unbind is recorded, and no binding remains.
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertTrue(app.getBoundServiceConnections().isEmpty());

        // After a stop, the first start only authorizes; the second binds.
        upnpMessage(MainActivity.MESSAGE_STARTUPNP);
        assertTrue(app.getBoundServiceConnections().isEmpty());
        upnpMessage(MainActivity.MESSAGE_STARTUPNP);
        assertEquals(1, app.getBoundServiceConnections().size());

        // After a restart, the next start binds at once.
        upnpMessage(MainActivity.MESSAGE_RESTARTUPNP);
        assertTrue(app.getBoundServiceConnections().isEmpty());
        upnpMessage(MainActivity.MESSAGE_STARTUPNP);
        assertEquals(1, app.getBoundServiceConnections().size());
    }
}
