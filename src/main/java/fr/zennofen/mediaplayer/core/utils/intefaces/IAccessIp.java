/*
 * Returns the first non-loopback IPv4 address found, walking the interfaces and their addresses in
 * the order the platform lists them. It returns null when there is none or when the interfaces
 * cannot be read.
 */
package fr.zennofen.mediaplayer.core.utils.intefaces;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Gives the box's own IPv4 address, as the notifications and the box configuration show it.
 */
public interface IAccessIp {

    default String getLocalIpAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }
}
