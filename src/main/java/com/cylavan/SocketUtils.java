package com.cylavan;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Utility class containing static methods which do Socket related utility functions.
 */
final class SocketUtils
{
    /**
     * Only static methods, so instances are never created.
     */
    private SocketUtils()
    {}

    /**
     * Returns a socket connected to the given host and port.
     * @param host the target host
     * @param port the target port
     * @param timeOut how many seconds to allow the connection attempt to take
     * @return a socket connected to the host/port specified
     * @exception java.io.IOException if the connection cannot be made
     */
    public static Socket connectWithTimeout(final String host, final int port, final int timeOut)
            throws IOException
    {
        final Socket s = new Socket();
        // The timeout is given in seconds and Socket.connect takes milliseconds, so 5 becomes
        // 5000. A value of 0 waits with no limit.
        s.connect(new InetSocketAddress(host, port), timeOut * 1000);
        return s;
    }
}
