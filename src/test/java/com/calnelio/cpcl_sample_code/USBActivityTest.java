/*
 * Drives USBActivity under Robolectric with a shadow UsbManager. setUp wipes the activity's static
 * state and opens the screen from the main screen's button; tests then plug in a made-up device
 * with one printer interface and press Find, then Connect. To print or query, connectPrinter joins
 * a PrinterStandIn to the shadow connection through two adapter streams. One polls the bytes the
 * app sent; the other writes the printer's answers in and flushes their pipe by reflection. The
 * printer reads on its own thread, which tearDown interrupts.
 */
package com.calnelio.cpcl_sample_code;

import static com.calnelio.cpcl_sample_code.Labels.SAMPLES;
import static com.calnelio.cpcl_sample_code.Labels.assertPrinted;
import static com.calnelio.cpcl_sample_code.Labels.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class USBActivityTest {
    private final PrinterStandIn printer = new PrinterStandIn(false, false, 80);
    private USBActivity activity;
    private ShadowUsbManager usbManager;
    private Thread printerThread;

    @Before
    public void setUp() throws Exception {
        // USBActivity keeps the device and manager in static fields: start as a new process does.
        for (String name : new String[]{"mDevice", "mUsbManager"}) {
            // Field.set with a null target writes a static field. Without this, a device or
            // manager kept from an earlier test would still be seen.
            field(USBActivity.class, name).set(null, null);
        }
        // Permission is cleared too, so a test has it only once its own steps grant it.
        field(USBActivity.class, "hasPermissionToCommunicate").set(null, false);
        // The app starts on the main screen, which copies CIRCLE.BMP for the graphics label.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, "Open USB screen");
        // The USB screen is built from the intent that the main screen's button started, so it
        // opens as it would from that button.
        activity = Robolectric.buildActivity(USBActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // This is the shadow of this activity's manager, where the tests plug in devices.
        usbManager = shadowOf(activity.getSystemService(UsbManager.class));
    }

    @After
    public void tearDown() {
        if (printerThread != null) {
            // Interrupting wakes the polling read below, which then returns -1 and ends the
            // printer's input.
            printerThread.interrupt();
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A device with one printer interface: a bulk endpoint out and one in. */
    private static UsbDevice device(String name, int vendorId) {
        // Interface 0 of the USB printer class, with subclass 1 and protocol 2, the class's
        // bidirectional interface.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Endpoint address 0x01 has bit 7 clear, so it points out to the device; 0x81 has bit 7
        // set, so it points in. Both carry up to 64 bytes a packet.
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The name is the device path, which Find shows. The serial reader answers every caller
        // with 1.
        return new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    private void findAndConnect() {
        // 0x0471 is the vendor ID that Find accepts, as the find test shows; 0x1234 gives VID
        // mismatch instead.
        findAndConnect(0x0471, true);
    }

    /** Plugs in a device with the vendor ID, to which the user did or didn't let the app talk. */
    private void findAndConnect(int vendorId, boolean granted) {
        // granted is what the shadow manager answers when the app asks whether it may talk to the
        // device.
        usbManager.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", vendorId), granted);
        press(activity, "Find USB printer");
        press(activity, "Connect");
    }

    /** Finds and connects a supported printer, and hands the connection that the app opened to it. */
    private void connectPrinter() throws Exception {
        findAndConnect();
        ShadowUsbDeviceConnection connection =
                shadowOf((UsbDeviceConnection) field(activity.mUSB.getClass(), "mConnection").get(activity.mUSB));
        // Bytes that the app sends with bulkTransfer appear on this stream.
        InputStream sent = connection.getOutgoingDataStream();
        // attach returns the printer's thread, which is kept so that tearDown can stop it.
        printerThread = printer.attach(new InputStream() {
            /** bulkTransfer doesn't flush Robolectric's pipe, whose reader then waits up to a second. */
            @Override
            public int read() throws IOException {
                try {
                    // Polling available keeps read from blocking on the pipe, so the printer sees
                    // each byte as soon as it is sent.
                    while (sent.available() == 0) {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    return -1;
                }
                return sent.read();
            }
        }, new OutputStream() {
            @Override
            public void write(int b) {
                // Each answer byte joins the data that the app's next read from the connection
                // receives.
                connection.writeIncomingData(new byte[]{(byte) b});
            }

            /** Likewise the answer's pipe, unless it is flushed. */
            @Override
            public void flush() throws IOException {
                try {
                    // The pipe for incoming data sits in the shadow UsbRequest held by the
                    // connection's data listener, and all of these are private, so only reflection
                    // reaches it.
                    Object listener = field(ShadowUsbDeviceConnection.class, "dataListener").get(connection);
                    Method request = listener.getClass().getMethod("getUsbRequest");
                    request.setAccessible(true);
                    ((OutputStream) field(ShadowUsbRequest.class, "incomingDataPipedOutputStream")
                            .get(Shadow.extract(request.invoke(listener)))).flush();
                } catch (ReflectiveOperationException e) {
                    // flush may throw only IOException, so reflection failures are wrapped in one.
                    throw new IOException(e);
                }
            }
        });
    }

    @Test
    public void opensFromTheMainScreenAndGoesBack() {
        assertEquals(USBActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        press(activity, "Back to network screen");
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findTellsNoDeviceAMismatchOrTheSupportedDevice() throws Exception {
        press(activity, "Find USB printer");
        assertEquals("No device found!", activity.mDeviceName.getText().toString());

        usbManager.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234), false);
        press(activity, "Find USB printer");
        assertEquals("VID mismatch", activity.mDeviceName.getText().toString());

        UsbDevice printerDevice = device("/dev/bus/usb/001/002", 0x0471);
        usbManager.addOrUpdateUsbDevice(printerDevice, false);
        press(activity, "Find USB printer");
        assertEquals("/dev/bus/usb/001/002", activity.mDeviceName.getText().toString());

        // The system answers the permission request through the screen's PendingIntent.
        ((PendingIntent) field(USBActivity.class, "mPermissionIntent").get(null)).send(activity, 0,
                new Intent().putExtra(UsbManager.EXTRA_DEVICE, printerDevice)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the broadcast that the PendingIntent delivered, whose receiver records the grant.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) field(USBActivity.class, "hasPermissionToCommunicate").get(null));
    }

    @Test
    public void connectsAndDisconnectsOnlyAFoundDevice() throws Exception {
        // Nothing has been found yet, so there is no device to open.
        press(activity, "Connect");
        assertEquals("Fail to connect to USB.", ShadowToast.getTextOfLatestToast());

        // Neither an unsupported device nor a printer that the user didn't let the app use is opened.
        findAndConnect(0x1234, true);
        assertEquals("Fail to connect to USB.", ShadowToast.getTextOfLatestToast());
        findAndConnect(0x0471, false);
        assertEquals("Fail to connect to USB.", ShadowToast.getTextOfLatestToast());

        findAndConnect();
        assertEquals("Connect to USB succesfully.", ShadowToast.getTextOfLatestToast());
        press(activity, "Disconnect");
        assertEquals("Disconnect successfully.", ShadowToast.getTextOfLatestToast());
        // A second Disconnect finds no open port, and CPCL_closePort returns false in that case.
        press(activity, "Disconnect");
        assertEquals("Fail to disconnect.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPrintButtonSendsItsLabel() throws Exception {
        connectPrinter();
        for (String button : new String[]{"Text", "Concat", "Multiline", "Count", "Magnify", "Bold", "Underline",
                "Barcode", "QR code", "DataMatrix", "Box", "Line", "Inverse", "Graphics", "Justification",
                "Page width", "Speed", "Beep", "Background"}) {
            // The buttons are pressed in SAMPLES order, which assertPrinted checks label by label.
            press(activity, button);
        }
        assertPrinted(printer, SAMPLES);
    }

    @Test
    public void statusShowsTheAnswerOrThatThereWasNone() throws Exception {
        press(activity, "Get USB status");
        // No port is open, so the query returns null and the text is the no-printer one.
        assertEquals("No printer connected.", activity.mUSBPrinterStatus.getText().toString());

        findAndConnect();
        press(activity, "Get USB status");
        // The app is connected but no printer is attached, so nothing answers before the timeout
        // and the answer is empty.
        assertEquals("The printer did not answer.", activity.mUSBPrinterStatus.getText().toString());

        // Disconnects first so that connectPrinter opens a fresh connection whose streams it then
        // taps.
        press(activity, "Disconnect");
        connectPrinter();
        press(activity, "Get USB status");
        // Ready means the answer byte had neither the paper-out bit nor the cover-open bit set.
        assertEquals("Ready", activity.mUSBPrinterStatus.getText().toString());
    }

    @Test
    public void batteryShowsTheAnswer() throws Exception {
        connectPrinter();
        press(activity, "Get USB battery");
        assertEquals("80%", activity.mUSBPrinterBattery.getText().toString());
    }
}
