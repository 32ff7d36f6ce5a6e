/*
 * Stand-in for the printer maker's CPCL SDK, which no package registry serves: the network
 * (TCP) port handle. Not an Android activity; the app creates it with new.
 */
package com.gainscha.cpcl_sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CPCLWIFIActivity extends CPCLPort {
    /** Connects to ip:port within timeout milliseconds; false when that fails. */
    public boolean CPCL_openPort(String ip, int port, int timeout) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), timeout);
            return opened(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
