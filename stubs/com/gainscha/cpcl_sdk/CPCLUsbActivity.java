/*
 * Stand-in for the printer maker's CPCL SDK, which no package registry serves: the USB port
 * handle, over the device's bulk endpoints. Not an Android activity; the app creates it with new.
 */
package com.gainscha.cpcl_sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CPCLUsbActivity extends CPCLPort {
    private static final int TRANSFER_TIMEOUT = 2000;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointOut, mEndpointIn;
    private UsbRequest mRequest;
    private BlockingQueue<Integer> mAnswer;

    /** Opens the device and claims the interface with bulk endpoints both ways; false if none. */
    public boolean CPCL_openPort(UsbManager manager, UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            mEndpointOut = mEndpointIn = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mEndpointOut = endpoint;
                } else {
                    mEndpointIn = endpoint;
                }
            }
            if (mEndpointOut == null || mEndpointIn == null) {
                continue;
            }
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {
                return false;
            }
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close();
                return false;
            }
            mConnection = connection;
            mPort = () -> {
                closeRequest();
                connection.close();
            };
            return true;
        }
        return false;
    }

    @Override
    protected void write(byte[] data) throws IOException {
        if (mConnection.bulkTransfer(mEndpointOut, data, data.length, TRANSFER_TIMEOUT) != data.length) {
            throw new IOException("USB transfer failed");
        }
    }

    /** A new request, and a thread that hands on each byte that it receives. */
    @Override
    protected void expectAnswer() {
        closeRequest();
        UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mEndpointIn);
        BlockingQueue<Integer> answer = new LinkedBlockingQueue<>();
        UsbDeviceConnection connection = mConnection;
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            while (request.queue(buffer) && connection.requestWait() == request) {
                answer.add(buffer.get(0) & 0xff);
                buffer.clear();
            }
        });
        reader.setDaemon(true);
        reader.start();
        mRequest = request;
        mAnswer = answer;
    }

    @Override
    protected int readByte(long deadline) throws IOException {
        try {
            Integer b = mAnswer.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            return b == null ? -1 : b;
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    private void closeRequest() {
        if (mRequest != null) {
            mRequest.close();
            mRequest = null;
        }
    }
}
