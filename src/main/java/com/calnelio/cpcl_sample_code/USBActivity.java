/*
 * Lets a user find a USB printer, open a port to it through the CPCLUsbActivity object and send
 * sample labels, with one click handler per button. Refresh runs getUSBDevice, which stores the
 * manager and the first device with a listed vendor ID in static fields and asks the system for
 * permission. Connect then opens the port only if that device is set and permitted. Every print
 * handler begins with CPCL_initialization, adds drawing or setting calls, and ends with
 * CPCL_printLabel, all on the same mUSB. Status and battery queries write their returned strings
 * straight into text fields.
 */
package com.calnelio.cpcl_sample_code;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gainscha.cpcl_sdk.CPCLUsbActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class USBActivity extends AppCompatActivity {
    /**
     * There is one SDK object per activity instance, and connect opens the port through it. A
     * recreated activity starts with a new, unopened object, while the static mDevice below stays
     * set.
     */
    CPCLUsbActivity mUSB = new CPCLUsbActivity();
    /**
     * This action ties the PendingIntent built in getUSBDevice to the filter mUsbReceiver is
     * registered with. Both use this same value, so the permission reply reaches the receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * It is static, so all instances of this activity share it. Only mUsbReceiver sets it, to
     * true, when permission is granted for a non-null device, and nothing here resets it.
     */
    private static boolean hasPermissionToCommunicate = false;
    /**
     * These three are static, so they outlive the activity instance that set them; getUSBDevice
     * assigns all of them.
     */
    private static UsbManager mUsbManager;
    private static PendingIntent mPermissionIntent;
    private static UsbDevice mDevice;
    private static List<UsbDevice> mDeviceList = new ArrayList<>();
    /**
     * Request code sent with the location permission request in checkPermissions.
     */
    int REQUEST_CODE_PERMISSION_LOCATION = 100;

    EditText mDeviceName, mUSBPrinterStatus, mUSBPrinterBattery;
    /**
     * These three int arrays and concatData each hold three entries and are passed together to
     * CPCL_printerFontConcat.
     */
    private int concatFont[] = {2, 3, 4};
    private int concatSize[] = {3, 3, 0};
    private int concatOffset[] = {4, 2, 5};
    /**
     * These five strings are passed as one block to CPCL_printerFontMultiline.
     */
    private String multilineData[] = {"12433554534534" , "2nd line of text" , "." , "." , "Nth line of text"};
    private String concatData[] = {"$", "12", "34"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb);
        mDeviceName = findViewById(R.id.deviceName);
        mUSBPrinterStatus = findViewById(R.id.usb_get_status);
        mUSBPrinterBattery = findViewById(R.id.usb_get_battery);
        // Set once here, before any print call, so every handler below uses the same send mode.
        mUSB.CPCL_setCmdSendMode("P");
        // Only location permission is asked for at start-up. USB permission is asked for later,
        // per device, when refresh is tapped.
        checkPermissions();
    }

    public void getUSBDevice(){
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // The system broadcasts this intent with the user's answer once requestPermission below is
        // called.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);

        List<UsbDevice> mDeviceList = new ArrayList<>();

        // getDeviceList maps device names to attached devices; only its values are walked.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        // With an empty map the text becomes "No device found!" and mDevice keeps whatever an
        // earlier refresh left in it.
        if (deviceList.size() > 0) {
            // Resources.getColor(int, Theme) exists only from API 23, hence the check. Below that
            // level the text keeps its current color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mDeviceName.setTextColor(getResources().getColor(R.color.black, null));
            }
            while (deviceIterator.hasNext()) {
                // mDevice is overwritten for every device visited, and cleared again when its vendor
                // ID doesn't match, so it holds a device only when a supported one was found.
                mDevice = deviceIterator.next();
                // Only request permission for devices from the supported vendor IDs
                if (mDevice.getVendorId() == 0x0471 || mDevice.getVendorId() == 0x1203 || mDevice.getVendorId() == 0x0A5F
                        || mDevice.getVendorId() == 0x0512 || mDevice.getVendorId() == 0x1FC9) {
                    mUsbManager.requestPermission(mDevice, mPermissionIntent);
                    mDeviceName.setText(mDevice.getDeviceName());
                    // The return stops at the first match, so later devices are never checked. For
                    // devices [A with an unlisted ID, B with a listed one], the text shows "VID
                    // mismatch" and then B's name, and mDevice ends as B. If no device matches,
                    // the text stays "VID mismatch" and mDevice is null.
                    return;
                } else {
                    mDeviceName.setText("VID mismatch");
                    mDevice = null;
                }
            }
        } else {
            mDeviceName.setText("No device found!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each refresh registers mUsbReceiver; one unregister removes it for all of them.
        try {
            unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            // Refresh was never tapped, so it was not registered.
        }
    }

    public void intent_socket_btn_click(View v) {
        // This opens MainActivity on top of this one; this activity is not finished here.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void refresh_btn_click(View view) {
        getUSBDevice();
    }

    public void connect_btn_click(View view) {
        // mUsbManager and mDevice stay null until getUSBDevice has found a supported device through
        // the refresh button. Only that device, once the user has let this app use it, is opened.
        boolean isConnect = mDevice != null && mUsbManager.hasPermission(mDevice)
                && mUSB.CPCL_openPort(mUsbManager, mDevice);
        // A missing device, missing permission and a failed open all give the same failure toast.
        if (isConnect) {
            Toast.makeText(this, "Connect to USB succesfully.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Fail to connect to USB.", Toast.LENGTH_SHORT).show();
        }
    }

    public void disconnect_btn_click(View view) {
        // This is called whether or not connect succeeded; the toast reflects only the boolean
        // CPCL_closePort returns.
        boolean isDisconnect = mUSB.CPCL_closePort();
        if (isDisconnect) {
            Toast.makeText(this, "Disconnect successfully.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Fail to disconnect.", Toast.LENGTH_SHORT).show();
        }
    }

    public void print_font_btn_click(View view) {
        // All print handlers keep this order: CPCL_initialization first, then calls that take this
        // activity as context, then CPCL_printLabel last.
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_printerFont(0, 0, 0, 200, 100, "TEXT", this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_font_concat_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_printerFontConcat(75 ,75 ,concatFont ,concatSize ,concatOffset , concatData,this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_font_multiline_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_printerFontMultiline(35, 4, 2, 10, 20 ,multilineData,this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_count_btn_click(View view) {
        // This initialization passes 3 where most handlers pass 1. Three CPCL_printCount calls,
        // with 1, 1 and -10, sit between the items.
        mUSB.CPCL_initialization(0, "200", "200", 210, 3, this);
        mUSB.CPCL_printerFont(0, 4, 0, 0, 50, "TEXTING 001", this);
        mUSB.CPCL_printCount(1,this);
        mUSB.CPCL_printerFont(0, 7, 0, 0, 100, "Barcode Value is 123456789", this);
        mUSB.CPCL_printCount(1,this);
        mUSB.CPCL_barcode("H", "128", 1, 1, 50, 0, 130, "123456789", this);
        mUSB.CPCL_printCount(-10,this);
        mUSB.CPCL_printLabel(this);
    }

    public void set_bold_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        // setBold(1) comes before the first text and setBold(0) before the second, so the two
        // texts are built under different settings.
        mUSB.CPCL_setBold(1, this);
        mUSB.CPCL_printerFont(0, 3, 7, 10, 20, "BOLD", this);
        mUSB.CPCL_setBold(0, this);
        mUSB.CPCL_printerFont(0, 3, 4, 80, 40, "NORMAL", this);
        mUSB.CPCL_printLabel(this);
    }

    public void set_meg_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        // setMeg goes from (1,1) to (1,2) between the texts and is reset to (0,0) after the last
        // text, before printLabel.
        mUSB.CPCL_setMeg(1, 1, this);
        mUSB.CPCL_printerFont(0, 0, 0, 0, 10, "FONT 0-0 at SETMAG 1 1", this);
        mUSB.CPCL_setMeg(1, 2, this);
        mUSB.CPCL_printerFont(0, 0, 0, 0, 40, "FONT 0-0 at SETMAG 1 2", this);
        mUSB.CPCL_setMeg(0, 0, this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_underline_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_printUnderline("OFF", this);
        mUSB.CPCL_printerFont(0, 55, 0, 20, 30, "CHINA", this);
        mUSB.CPCL_printUnderline("ON", this);
        mUSB.CPCL_printerFont(0, 55, 0, 20, 90, "CHINA", this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_box_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_box(0, 0, 200, 200, 1, this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_line_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_line(0, 0, 200, 0, 1, this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_inverse_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_printerFont(0, 4, 2, 30, 70, "$678.90", this);
        mUSB.CPCL_inverseLine(25, 40, 350, 90, this);
        mUSB.CPCL_printLabel(this);
    }

    public void set_justification_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        // Each CPCL_justification call comes right before the text it precedes. CENTER and RIGHT
        // pass 383, and LEFT passes 0.
        mUSB.CPCL_justification("CENTER", 383, this);
        mUSB.CPCL_printerFont(0, 4, 0, 0, 75, "C", this);
        mUSB.CPCL_justification("LEFT", 0, this);
        mUSB.CPCL_printerFont(0, 4, 0, 0, 75, "L", this);
        mUSB.CPCL_justification("RIGHT", 383, this);
        mUSB.CPCL_printerFont(0, 4, 0, 0, 75, "R", this);
        mUSB.CPCL_printLabel(this);
    }

    public void set_pagewidth_btn_click(View view) {
        // Two full labels are built and printed one after the other. They are the same except for
        // CPCL_pageWidth, which is 383 and then 576.
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_justification("CENTER", 0, this);
        mUSB.CPCL_pageWidth(383, this);
        mUSB.CPCL_printerFont(0, 4, 1, 0, 10, "TEST", this);
        mUSB.CPCL_printLabel(this);

        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_justification("CENTER", 0, this);
        mUSB.CPCL_pageWidth(576, this);
        mUSB.CPCL_printerFont(0, 4, 1, 0, 10, "TEST", this);
        mUSB.CPCL_printLabel(this);
    }

    public void set_speed_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_speed(4, this);
        mUSB.CPCL_printerFont(0, 5, 0, 0, 20, "PRINTS AT SPEED 4", this);
        mUSB.CPCL_printLabel(this);
    }

    public void set_beep_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_printerFont(0, 5, 0, 0, 10, "beeps for two seconds", this);
        mUSB.CPCL_beep(16,this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_background_btn_click(View view) {
        // The length is 500 here instead of the 210 used by most handlers. CPCL_background(50)
        // comes before both texts, and CPCL_background(0) comes after them, before printing.
        mUSB.CPCL_initialization(0, "200", "200", 500, 1, this);
        mUSB.CPCL_background(50, this);
        mUSB.CPCL_printerFont(0, 4, 4, 0, 250, "508 ABC", this);
        mUSB.CPCL_backgroundText(4,4,0,200,"508 ABC",this);
        mUSB.CPCL_background(0, this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_barcode_btn_click(View v) {
        mUSB.CPCL_initialization(0, "200", "200", 400, 1, this);
        // barcodeText "H" comes before the horizontal barcode and "OFF" before the vertical one,
        // so the two barcodes are built under different settings.
        mUSB.CPCL_barcodeText("H", 7, 0, 5, this);
        mUSB.CPCL_barcode("H", "128", 1, 1, 50, 0, 20, "123456789", this);
        mUSB.CPCL_barcodeText("OFF", 7, 0, 5, this);
        mUSB.CPCL_barcode("V", "128", 1, 1, 50, 40, 400, "112233445", this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_qrcode_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 500, 1, this);
        mUSB.CPCL_qrcode("H", 10, 100, 2, 10, "M", "", "A", "QR code ABC123", this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_datamatrix_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 600, 1, this);
        // The data is one string holding three lines joined by newline characters.
        mUSB.CPCL_dataMatrix(20, 40, 5, "EXAMPLE TECHNOLOGY CORPORATION\n" +
                "1, Sample Park Tower,No.1 Sample Road, Example District,\n" +
                "Example City,Example Province, Example Country", this);
        mUSB.CPCL_printLabel(this);
    }

    public void print_graphics_btn_click(View view) {
        mUSB.CPCL_initialization(0, "200", "200", 210, 1, this);
        mUSB.CPCL_graphics("EG", 16, 16, 90, 45, "CIRCLE.BMP", this);
        mUSB.CPCL_printLabel(this);
    }

    public void usb_get_status_btn_click(View view) {
        // This runs on the main thread, so the UI waits until CPCL_printersStatus returns. Its
        // string is shown unchanged.
        String status = mUSB.CPCL_printersStatus(2000);
        mUSBPrinterStatus.setText(status);
    }

    public void usb_get_battery_btn_click(View view) {
        // Same pattern as the status query: a blocking call whose string goes straight into the
        // field.
        String battery = mUSB.CPCL_printersBattery(1000);
        mUSBPrinterBattery.setText(battery);
    }

    /**
     * getUSBDevice registers it and onDestroy unregisters it. It acts only on the custom
     * permission action.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks on the receiver object itself.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // Only a granted reply that carries a device sets the flag. A denial
                            // leaves it unchanged, including a true left by an earlier grant.
                            hasPermissionToCommunicate = true;
                        }
                    }
                }
            }
        }
    };

    private void checkPermissions() {
        // The array has one entry, so at most one permission is requested.
        final String[] PERMISSIONES = {
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : PERMISSIONES) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
                permissionDeniedList.add(permission);
            }
        }
        // Nothing is requested when every listed permission is already granted.
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * This static helper sizes any dialog relative to the screen of the given activity.
     */
    public static void customDialogSize(Dialog dialog, Activity activity, float xRatio, float yRatio) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The dialog's current attributes are copied first, so only the width and height change.
        params.copyFrom(dialog.getWindow().getAttributes());
        // xRatio and yRatio are fractions of the screen, and the cast truncates. For
        // example, 0.8 on a 1080 px wide screen gives 864.
        params.width = (int) (width * xRatio);
        params.height = (int) (height * yRatio);
        dialog.getWindow().setAttributes(params);
    }
}
