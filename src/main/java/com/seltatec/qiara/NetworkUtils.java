/*
 * Tells whether the device has some network by scanning the system's interfaces for one that is up
 * and is not loopback.
 */
package com.seltatec.qiara;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * @return true if any network interface other than the loopback one is up
     */
    static boolean isNetworkAvailable()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // Loopback is skipped because it is up even without any outside connection; the
                // first other interface that is up ends the scan.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
            // no interfaces can be listed
        }

        return false;
    }
}
