/*
 * Drives MainActivity under Robolectric against a PrinterStandIn. setUp starts the activity, has
 * the printer listen on a free port and points the IP and port fields at it, and tearDown closes
 * that server. Bluetooth cases also join the printer to the streams of the shadow RFCOMM socket
 * for MAC. Search cases fake BLE support and the adapter's state, then push scan results through
 * the shadow scanner's single callback. Work that the app posts to the main thread runs only when
 * a test idles or advances the main looper.
 */
package com.calnelio.cpcl_sample_code;

import static com.calnelio.cpcl_sample_code.Labels.SAMPLES;
import static com.calnelio.cpcl_sample_code.Labels.assertPrinted;
import static com.calnelio.cpcl_sample_code.Labels.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.UUID;

import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh printer. The
     * status and battery tests change its paperOut, coverOpen and battery fields before asking.
     */
    private final PrinterStandIn printer = new PrinterStandIn(false, false, 80);
    private MainActivity activity;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its buttons can
        // be clicked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Port 0 lets the system choose a free port, which the port field then takes from
        // getLocalPort.
        server = printer.listen(0);
        activity.mIPTxt.setText("127.0.0.1");
        activity.mPortTxt.setText(String.valueOf(server.getLocalPort()));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Hands the Bluetooth socket that the app will open to the printer. */
    private void attachBluetoothPrinter() throws Exception {
        // The app reads the Bluetooth address from this field; when it is left empty, the job
        // stops with a toast, as the last test shows.
        activity.mMacAddress.setText(MAC);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The sink yields what the app writes to the socket and the feeder supplies what it reads.
        // The printer therefore reads labels and queries from one and answers into the other.
        printer.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /** A device with BLE, whose adapter is on or off. */
    private BluetoothAdapter bleAdapter(boolean enabled) {
        // The feature is declared so the search gets past its BLE check. The enabled state then
        // decides between scanning at once and asking to switch Bluetooth on.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    @Test
    public void startShowsTheScreenCopiesTheBitmapAndAsksForLocation() {
        for (EditText field : new EditText[]{activity.mIPTxt, activity.mPortTxt, activity.mMacAddress,
                activity.mBTPrinterStatus, activity.mBTPrinterBattery, activity.mSocketPrinterStatus,
                activity.mSocketPrinterBattery, activity.mDeviceName, activity.mSDKVersion}) {
            assertTrue(field.isShown());
        }
        // CPCL_graphics reads this file from the same directory when the graphics label is built.
        assertEquals(126, new File(activity.getExternalFilesDir(""), "CIRCLE.BMP").length());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void searchListsEachDeviceOnceAndTakesTheTappedAddress() {
        BluetoothAdapter adapter = bleAdapter(true);
        press(activity, "Search Bluetooth printers");
        assertTrue(activity.mBTSearchDialog.isShowing());

        BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(first).setName("Printer");
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Exactly one registered callback means exactly one scan is running.
        assertEquals(1, scanner.getScanCallbacks().size());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // first is reported twice, so the count of 2 below shows the adapter dropping the repeat.
        for (BluetoothDevice device : new BluetoothDevice[]{first, second, first}) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        ListView list = activity.mBTSearchDialog.findViewById(R.id.list);
        // Runs whatever the scan callback posted to the main thread before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        // Taps the second row; picking a row closes the dialog.
        shadowOf(list).performItemClick(1);
        assertFalse(activity.mBTSearchDialog.isShowing());
        assertEquals("6C:77:88:99:AA:BB", activity.mMacAddress.getText().toString());

        // Moving the clock on by SCAN_PERIOD runs the delayed stop, which unregisters the
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SCAN_PERIOD));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void searchWithBluetoothOffAsksToEnableItThenScans() {
        BluetoothAdapter adapter = bleAdapter(false);
        press(activity, "Search Bluetooth printers");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // The adapter is switched on before the result is delivered, as the user's consent would
        // have done; receiveResult then calls onActivityResult, which starts the scan.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void searchWithoutBleSaysSo() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        press(activity, "Search Bluetooth printers");
        assertEquals("Bluetooth isn't supported on the device", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.mBTSearchDialog.isShowing());
    }

    @Test
    public void networkPrintDemoSendsTheSampleLabels() throws Exception {
        assertPrintDemo("Network print demo", "NET");
    }

    @Test
    public void bluetoothPrintDemoSendsTheSampleLabels() throws Exception {
        attachBluetoothPrinter();
        assertPrintDemo("Bluetooth print demo", "BT");
    }

    private void assertPrintDemo(String button, String port) throws Exception {
        long start = System.currentTimeMillis();
        press(activity, button);
        // The screen is free again before the 19 pauses between the labels are over.
        assertTrue(System.currentTimeMillis() - start < 19 * 500);
        // This is checked straight after press, so the connection is made while the click is
        // handled. The labels follow on another thread, as the timing check above shows.
        assertTrue(ShadowToast.showedToast("Connect to " + port + " succesfully."));
        // Up to 2000 rounds of 10 ms, about 20 s. The disconnect toast shows only once the main
        // looper runs what was posted to it, so each round idles the looper.
        for (int i = 0; i < 2000 && !ShadowToast.showedToast("Disconnect successfully."); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertPrinted(printer, SAMPLES);
        assertEquals("Disconnect successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusShowsWhatThePrinterAnswers() throws Exception {
        printer.paperOut = true;
        press(activity, "Get network status");
        // CPCL_printersStatus turns the answer's paper-out bit into this text.
        assertEquals("Paper out.", activity.mSocketPrinterStatus.getText().toString());

        // Paper out is cleared so that the cover bit alone shapes the answer.
        printer.paperOut = false;
        printer.coverOpen = true;
        attachBluetoothPrinter();
        press(activity, "Get Bluetooth status");
        assertEquals("Cover open.", activity.mBTPrinterStatus.getText().toString());
    }

    @Test
    public void batteryShowsWhatThePrinterAnswers() throws Exception {
        press(activity, "Get network battery");
        assertEquals("80%", activity.mSocketPrinterBattery.getText().toString());

        // The printer gives its battery level in double quotes, which CPCL_printersBattery strips
        // before adding the per cent sign.
        printer.battery = 35;
        attachBluetoothPrinter();
        press(activity, "Get Bluetooth battery");
        assertEquals("35%", activity.mBTPrinterBattery.getText().toString());
    }

    @Test
    public void versionIsShownInSilver() {
        press(activity, "Get SDK version");
        // The text joins a prefix to the string that CPCL_getSDKVersion returns.
        assertEquals("SDK Version:1.0.0 (stand-in)", activity.mSDKVersion.getText().toString());
        assertEquals(activity.getColor(R.color.colorSliver), activity.mSDKVersion.getCurrentTextColor());
    }

    @Test
    public void emptyFieldsAndAMissingPrinterStopTheJob() throws Exception {
        activity.mIPTxt.setText("");
        press(activity, "Get network status");
        assertTrue(ShadowToast.showedToast("The IP column is empty"));

        activity.mIPTxt.setText("127.0.0.1");
        activity.mPortTxt.setText("");
        press(activity, "Get network battery");
        assertTrue(ShadowToast.showedToast("The Port column is empty"));

        // No MAC was set in this test, so the field is still empty.
        press(activity, "Get Bluetooth status");
        assertTrue(ShadowToast.showedToast("The macaddress column is empty"));

        // No labels are sent then: the print demo's button stays on.
        assertTrue(press(activity, "Bluetooth print demo").isEnabled());
        assertEquals("The macaddress column is empty", ShadowToast.getTextOfLatestToast());

        // A port where nothing listens: one with no accept() under way closes at once.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing it frees the port on loopback, so the app's connect there is refused.
        closed.close();
        activity.mPortTxt.setText(String.valueOf(closed.getLocalPort()));
        // The failed connect leaves the button enabled and ends with the failure toast.
        assertTrue(press(activity, "Network print demo").isEnabled());
        assertEquals("Fail to connect to NET.", ShadowToast.getTextOfLatestToast());
    }
}
