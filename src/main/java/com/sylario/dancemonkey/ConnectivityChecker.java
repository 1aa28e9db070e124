/*
 * Reports whether any non-loopback network interface is up; it does not check that any host is
 * reachable, and a SocketException counts as not connected.
 */
package com.sylario.dancemonkey;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityChecker
{
    private ConnectivityChecker()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, which is treated
            // as not connected.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
