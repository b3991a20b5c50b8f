package com.elbedor.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Network helpers.
final class NetworkUtils
{
    private NetworkUtils() {
    }

    // returns a value indicating whether a network interface other than loopback is up
    static boolean isNetworkAvailable()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interface is found.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up and not loopback counts, even one without internet
                // access.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException exc) {
            // no interface can be read: no network
        }
        return false;
    }
}
