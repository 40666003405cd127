package com.belvotor.lagufatinshidqialubislengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Connectivity checks that need no Context: a network counts as available when some interface
 * other than loopback is up and has an address.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch(SocketException ex) {
            // no interfaces can be read
        }
        return false;
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }
}
