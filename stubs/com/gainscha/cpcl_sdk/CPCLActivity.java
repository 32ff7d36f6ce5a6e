/*
 * Stand-in for the printer maker's CPCL SDK, which no package registry serves: the Bluetooth
 * port handle, over RFCOMM. Not an Android activity; the app creates it with new.
 */
package com.gainscha.cpcl_sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class CPCLActivity extends CPCLPort {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Connects to the printer at the Bluetooth address; false when that fails. */
    public boolean CPCL_openPort(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            return opened(socket, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
