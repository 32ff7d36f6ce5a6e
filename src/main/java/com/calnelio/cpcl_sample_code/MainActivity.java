package com.calnelio.cpcl_sample_code;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gainscha.cpcl_sdk.CPCLActivity;
import com.gainscha.cpcl_sdk.CPCLUsbActivity;
import com.gainscha.cpcl_sdk.CPCLWIFIActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sample screen that sends CPCL labels and queries to one printer over the network or Bluetooth,
 * and opens a separate screen for USB. Each button opens its port, does its work, then closes the
 * port.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Each transport has its own handle. The network and Bluetooth handles are opened and closed
     * inside every button handler.
     */
    CPCLUsbActivity mUSB = new CPCLUsbActivity();
    CPCLActivity mBT = new CPCLActivity();
    CPCLWIFIActivity mSocket = new CPCLWIFIActivity();
    /**
     * This is created as a field initializer, so the adapter gets the activity before onCreate has
     * run.
     */
    BleAdatper mBTAdatper = new BleAdatper(this);
    EditText mDeviceName,mSDKVersion,mBTPrinterStatus,mSocketPrinterStatus,mUSBPrinterStatus;
    EditText mIPTxt,mPortTxt,mMacAddress,mBTPrinterBattery,mSocketPrinterBattery;
    private static PendingIntent mPermissionIntent;

    /*
    BT
     */
    public Dialog mBTSearchDialog;
    public BluetoothLeScanner mBluetoothLeScanner;
    public BluetoothAdapter mBluetoothAdapter;
    public boolean mScanning;
    public Handler mHandler;
    /**
     * Length of one BLE scan in milliseconds.
     */
    public static final long SCAN_PERIOD = 3000;
    public static final int REQUEST_ENABLE_BT= 1;
    public static String mMacAddr;

    int REQUEST_CODE_PERMISSION_LOCATION = 100;//location permission request code


    /*
Concat API
 */
    private int[] concatFont = {2,3,4};
    private int[] concatSize = {3,3,0};
    private int[] concatOffset = {4,2,5};
    private String[] multilineData = {"12433554534534", "2nd line of text", ".", ".", "Nth line of text"};
    private String[] concatData = {"$", "12", "34"};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDeviceName = findViewById(R.id.txt_device_name);
        mSDKVersion = findViewById(R.id.txt_sdk_version);
        mBTPrinterStatus = findViewById(R.id.txt_bt_printer_status);
        mBTPrinterBattery = findViewById(R.id.txt_bt_printer_battery);
        mSocketPrinterStatus = findViewById(R.id.txt_socket_printer_status);
        mSocketPrinterBattery = findViewById(R.id.txt_socket_printer_battery);
        mIPTxt = findViewById(R.id.ip);
        mPortTxt = findViewById(R.id.port);
        mHandler = new Handler();
        mMacAddress = findViewById(R.id.Macaddress);
        // Only the network and Bluetooth handles get this send mode. mUSB is used on this screen
        // only for the SDK version.
        mSocket.CPCL_setCmdSendMode("P");
        mBT.CPCL_setCmdSendMode("P");

        //check permissions
        checkPermissions();

        //initial dialog
        initialDialog();

        //get assets file---bitmap:CIRCLE.BMP
        getAssetsFile();
    }

    /*
Get BT Device
@param view it's the button Get BT Device
Scans for bluetooth devices and shows them in a dialog
 */
    public void getBTDevice(View view){
        if(chkIsSupportBLE()){
            // If Bluetooth is off, the system is asked to enable it. The dialog is still shown
            // right away and stays empty until the scan from onActivityResult finds devices.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            // The scanner is null while the adapter is off, so no scan starts here in that case.
            // onActivityResult fetches the scanner again and starts the scan once the user turns
            // Bluetooth on.
            if(mBluetoothLeScanner !=null)
                scanLeDevice(true);

            mBTSearchDialog.show();
            // The size is applied after show(), against the window being displayed.
            customDialogSize(mBTSearchDialog,MainActivity.this, 0.9f, 0.5f);
            mBTListView.setAdapter(mBTAdatper);
        }
    }

    /*
    initial dialog
     */
    private ListView mBTListView;
    private View mEmptyView;
    /**
     * Builds the search dialog once at startup. getBTDevice reuses it on every search.
     */
    private void initialDialog(){
        mBTSearchDialog = new Dialog(this);
        mBTSearchDialog.setContentView(R.layout.my_dialog);
        mBTSearchDialog.setCancelable(true);
        mBTListView = mBTSearchDialog.findViewById(R.id.list);
        mEmptyView = mBTSearchDialog.findViewById(R.id.empty_LinearLayout);
        // While the adapter has no devices, the list shows mEmptyView instead.
        mBTListView.setEmptyView(mEmptyView);

        //Bluetooth item click
        mBTListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The address is read before cancel(), from the row that was clicked.
                TextView textView = view.findViewById(R.id.list_item_second);
                String s = textView.getText().toString();
                mBTSearchDialog.cancel();
                // the second character of the address is replaced with 'C'
                mMacAddr = s.subSequence(0, 1) + "C" + s.subSequence(2,17);
                mMacAddress.setText(mMacAddr);
            }
        });
    }

    /*
    intent to USBActivity
     */
    public void intent_usb_btn_click(View view) {
        Intent intent = new Intent(this, USBActivity.class);
        startActivity(intent);

    }

    //NET communication
    public void socket_btn_click(View view) throws InterruptedException {
        boolean isConnect;
        if (mIPTxt.getText().toString().isEmpty()) {
            Toast.makeText(this, "The IP column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else if (mPortTxt.getText().toString().isEmpty()) {
            Toast.makeText(this, "The Port column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else {
            String strPrinterIP = mIPTxt.getText().toString().trim();
            String strPrinterTCPPort = mPortTxt.getText().toString().trim();
            // A port text that isn't a whole number makes Integer.parseInt throw
            // NumberFormatException.
            isConnect = mSocket.CPCL_openPort(strPrinterIP, Integer.parseInt(strPrinterTCPPort), 4000);
            if (isConnect)
                Toast.makeText(this, "Connect to NET succesfully.", Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(this, "Fail to connect to NET.", Toast.LENGTH_SHORT).show();
                return;
            }
        }


        // The labels go out on a worker thread, so that the pauses between them don't hold the UI
        // thread. The button stays off until the port is closed.
        view.setEnabled(false);
        new Thread(() -> {
        try {
        /*
        Normal
Prints "TEXT" starting at (200,100)
         */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_printerFont(0, 0, 0, 200, 100, "TEXT", this);
        mSocket.CPCL_printLabel(this);

        // Every label is sent as initialization, commands, then printLabel, with a 500 ms pause
        // before the next label. The worker sleeps 19 times, so the labels take at least 9.5 s.
        Thread.sleep(500);
        /*
        Concat API
Prints concatData with the given fonts, sizes and offsets
     */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_printerFontConcat(75, 75,concatFont,concatSize,concatOffset,concatData,this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Multiline API
Prints the lines of multilineData
     */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_printerFontMultiline(35, 4,2,10, 20, multilineData, this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Multiple Labels
Prints text and a barcode with changing print counts
     */
        mSocket.CPCL_initialization(0, "200", "200", 210, 3,this);
        mSocket.CPCL_printerFont(0, 4,0,0, 50, "TEXTING 001" ,this);
        mSocket.CPCL_printCount(1,this);
        mSocket.CPCL_printerFont(0, 7,0,0, 100, "Barcode Value is 123456789" ,this);
        mSocket.CPCL_printCount(1,this);
        mSocket.CPCL_barcode("H", "128", 1, 1,50,0,130,"123456789",this);
        // With a quantity of 3 in the initialization, each printCount changes the numeric text of
        // the field just before it from copy to copy. The -10 counts the barcode value down, so
        // 123456789 would step to 123456779 and then 123456769 over the three copies.
        mSocket.CPCL_printCount(-10,this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Set magnification
                */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        // Magnification applies to the text that follows it. It is reset to 0,0 before printLabel,
        // so the last setting doesn't carry over.
        mSocket.CPCL_setMeg(1,1,this);
        mSocket.CPCL_printerFont(0, 0, 0, 0, 10, "FONT 0-0 at SETMAG 1 1", this);
        mSocket.CPCL_setMeg(1,2,this);
        mSocket.CPCL_printerFont(0, 0, 0, 0, 40, "FONT 0-0 at SETMAG 1 2", this);
        mSocket.CPCL_setMeg(0,0,this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Bold Font
When d set to 1, bold mode is on
When d set to 0, bold mode is off
                 */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        // Bold stays on until setBold(0), so only "BOLD" is printed bold. Swapping these calls
        // would change which text is bold.
        mSocket.CPCL_setBold(1,this);
        mSocket.CPCL_printerFont(0, 3,7,10, 20, "BOLD", this);
        mSocket.CPCL_setBold(0,this);
        mSocket.CPCL_printerFont(0, 3,4,80, 40, "NORMAL", this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Underline
Prints text with underline off, then with underline on
         */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_printUnderline("OFF",this);
        mSocket.CPCL_printerFont(0, 55,0,20, 30, "CHINA", this);
        mSocket.CPCL_printUnderline("ON",this);
        mSocket.CPCL_printerFont(0, 55,0,20, 90, "CHINA", this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Barcode text
Prints a barcode with barcode text on, then one with barcode text off
        */
        mSocket.CPCL_initialization(0, "200", "200", 400, 1,this);
        // Barcode text applies to the barcodes that follow it. It is turned OFF before the second
        // barcode, so only the first one gets human-readable text.
        mSocket.CPCL_barcodeText("H",7,0,5,this);
        mSocket.CPCL_barcode("H", "128", 1, 1,50,0,20,"123456789",this);
        mSocket.CPCL_barcodeText("OFF",7,0,5,this);
        mSocket.CPCL_barcode("V", "128", 1, 1,50,40,400,"112233445",this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
         Prints a QR Code barcode
Eclevel is M and text is "QR code ABC123"
                 */
        mSocket.CPCL_initialization(0, "200", "200", 500, 1,this);
        mSocket.CPCL_qrcode("H",10,100,2,10,"M","","A","QR code ABC123",this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
         Prints a Datamatrix barcode
Text is a sample company address
                 */
        mSocket.CPCL_initialization(0, "200", "200", 600, 1,this);
        mSocket.CPCL_dataMatrix(20,40,5,"SAMPLE LABELS LTD\n1 Example Road, Block 2,\nSample City, Example Country",this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
                         Prints a box
Prints a box starting from (0,0) to (200,200) with thickness of 1-dot
                         */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_box(0,0,200,200,1,this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Prints a line
Prints a line starting from (0,0) to (200,0) with thickness of 1-dot
         */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_line(0,0,200,0,1,this);
        mSocket.CPCL_printLabel(this);


        Thread.sleep(500);

        /*
                    Prints inverse line
        Prints the inverse line starting from (X,Y)
        with the height and width are relative to X and Y
                                     */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_printerFont(0, 4,2,30, 70, "$678.90", this);
        // The inverse area from (25,40) to (350,90) covers the "$678.90" text placed at (30,70).
        mSocket.CPCL_inverseLine(25,40,350,90,this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Prints Graphics BMP
Prints EG format BMP picture at (90, 45), bmp filename is CIRCLE.BMP

         */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        // The file name matches the copy made in getAssetsFile at startup.
        mSocket.CPCL_graphics("EG",16,16,90, 45, "CIRCLE.BMP", this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
         Prints justification (C, L, R)
Center justification has a page-width is 383 dots
left justification has a left margin of 0 dots
Right justification has a page-width of 383 dots
                  */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        // Each justification call sets the alignment for the text after it. All three letters
        // share y 75 and differ only by the alignment in force.
        mSocket.CPCL_justification("CENTER", 383,this);
        mSocket.CPCL_printerFont(0, 4,0,0, 75, "C", this);
        mSocket.CPCL_justification("LEFT", 0,this);
        mSocket.CPCL_printerFont(0, 4,0,0, 75, "L", this);
        mSocket.CPCL_justification("RIGHT", 383,this);
        mSocket.CPCL_printerFont(0, 4,0,0, 75, "R", this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Center-justified
Prints page width is 383 dots
         */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_justification("CENTER", 0,this);
        mSocket.CPCL_pageWidth(383, this);
        mSocket.CPCL_printerFont(0, 4, 1,0,10,"TEST",this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Center-justified
Prints page width is 576 dots
                 */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_justification("CENTER", 0,this);
        mSocket.CPCL_pageWidth(576, this);
        mSocket.CPCL_printerFont(0, 4, 1,0,10,"TEST",this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
         Sets the printer speed to 4
                 */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_speed(4,this);
        mSocket.CPCL_printerFont(0, 5,0,0, 20, "PRINTS AT SPEED 4", this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Prints buzzer
Sounds the printer buzzer -- 16 is two seconds
                    */
        mSocket.CPCL_initialization(0, "200", "200", 210, 1,this);
        mSocket.CPCL_printerFont(0, 5,0,0, 10, "beeps for two seconds", this);
        mSocket.CPCL_beep(16,this);
        mSocket.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Reverse Print
Prints background with 50% grayscale
Prints text "508 ABC"
sets the background back to white
                     */
        mSocket.CPCL_initialization(0, "200", "200", 500, 1,this);
        // The 50% background applies to the text printed after it. It is set back to 0 before
        // printLabel.
        mSocket.CPCL_background(50,this);
        mSocket.CPCL_printerFont(0, 4,4,0, 250, "508 ABC", this);
        mSocket.CPCL_backgroundText(4,4,0,200,"508 ABC",this);
        mSocket.CPCL_background(0,this);
        mSocket.CPCL_printLabel(this);
        } catch (InterruptedException e) {
            // The labels not yet sent are dropped, and the port is closed.
        }

        /*
        Disconnect the port
         */
       boolean isDisconnect = mSocket.CPCL_closePort();
        runOnUiThread(() -> {
        view.setEnabled(true);
        if(isDisconnect){
            Toast.makeText(this,"Disconnect successfully.",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"Fail to disconnect.",Toast.LENGTH_SHORT).show();
        }
        });
        }).start();




    }



    //BT
    public void bt_btn_click(View view) throws InterruptedException {
        if (mMacAddress.getText().toString().isEmpty()) {
            Toast.makeText(this, "The macaddress column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Android accepts Bluetooth addresses only with upper-case hex digits, so the typed
            // address is trimmed and upper-cased first.
            boolean isConnect = mBT.CPCL_openPort(mMacAddress.getText().toString().trim().toUpperCase());
            if (isConnect)
                Toast.makeText(this, "Connect to BT succesfully.", Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(this, "Fail to connect to BT.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The labels go out on a worker thread, so that the pauses between them don't hold the UI
        // thread. The button stays off until the port is closed.
        view.setEnabled(false);
        new Thread(() -> {
        try {
        /*
        Normal
Prints "TEXT" starting at (200,100)
         */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_printerFont(0, 0, 0, 200, 100, "TEXT", this);
        mBT.CPCL_printLabel(this);

        // Every label is sent as initialization, commands, then printLabel, with a 500 ms pause
        // before the next label. The worker sleeps 19 times, so the labels take at least 9.5 s.
        Thread.sleep(500);
        /*
        Concat API
Prints concatData with the given fonts, sizes and offsets
     */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_printerFontConcat(75, 75, concatFont,concatSize,concatOffset,concatData,this);
        mBT.CPCL_printLabel(this);
        Thread.sleep(500);
        /*
        Multiline API
Prints the lines of multilineData
        */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_printerFontMultiline(35, 4,2,10, 20, multilineData, this);
        mBT.CPCL_printLabel(this);
        Thread.sleep(500);
        /*
        Multiple Labels
Prints text and a barcode with changing print counts
 */
        mBT.CPCL_initialization(0, "200", "200", 210, 3,this);
        mBT.CPCL_printerFont(0, 4,0,0, 50, "TEXTING 001" ,this);
        mBT.CPCL_printCount(1,this);
        mBT.CPCL_printerFont(0, 7,0,0, 100, "Barcode Value is 123456789" ,this);
        mBT.CPCL_printCount(1,this);
        mBT.CPCL_barcode("H", "128", 1, 1,50,0,130,"123456789",this);
        // With a quantity of 3 in the initialization, each printCount changes the numeric text of
        // the field just before it from copy to copy. The -10 counts the barcode value down, so
        // 123456789 would step to 123456779 and then 123456769 over the three copies.
        mBT.CPCL_printCount(-10,this);
        mBT.CPCL_printLabel(this);
        Thread.sleep(500);
        /*
        Set magnification
  */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        // Magnification applies to the text that follows it. It is reset to 0,0 before printLabel,
        // so the last setting doesn't carry over.
        mBT.CPCL_setMeg(1,1,this);
        mBT.CPCL_printerFont(0, 0, 0, 0, 10, "FONT 0-0 at SETMAG 1 1", this);
        mBT.CPCL_setMeg(1,2,this);
        mBT.CPCL_printerFont(0, 0, 0, 0, 40, "FONT 0-0 at SETMAG 1 2", this);
        mBT.CPCL_setMeg(0,0,this);
        mBT.CPCL_printLabel(this);
        Thread.sleep(500);
        /*
        Bold Font
When d set to 1, bold mode is on
When d set to 0, bold mode is off
  */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        // Bold stays on until setBold(0), so only "BOLD" is printed bold. Swapping these calls
        // would change which text is bold.
        mBT.CPCL_setBold(1,this);
        mBT.CPCL_printerFont(0, 3,7,10, 20, "BOLD", this);
        mBT.CPCL_setBold(0,this);
        mBT.CPCL_printerFont(0, 3,4,80, 40, "NORMAL", this);
        mBT.CPCL_printLabel(this);
        Thread.sleep(500);

        /*
        Underline
Prints text with underline off, then with underline on
 */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_printUnderline("OFF",this);
        mBT.CPCL_printerFont(0, 55,0,20, 30, "CHINA", this);
        mBT.CPCL_printUnderline("ON",this);
        mBT.CPCL_printerFont(0, 55,0,20, 90, "CHINA", this);
        mBT.CPCL_printLabel(this);
        Thread.sleep(500);

        /*
        Barcode text
Prints a barcode with barcode text on, then one with barcode text off
        */
        mBT.CPCL_initialization(0, "200", "200", 400, 1,this);
        // Barcode text applies to the barcodes that follow it. It is turned OFF before the second
        // barcode, so only the first one gets human-readable text.
        mBT.CPCL_barcodeText("H",7,0,5,this);
        mBT.CPCL_barcode("H", "128", 1, 1,50,0,20,"123456789",this);
        mBT.CPCL_barcodeText("OFF",7,0,5,this);
        mBT.CPCL_barcode("V", "128", 1, 1,50,40,400,"112233445",this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
         Prints a QR Code barcode
Eclevel is M and text is "QR code ABC123"
                 */
        mBT.CPCL_initialization(0, "200", "200", 500, 1,this);
        mBT.CPCL_qrcode("H",10,100,2,10,"M","","A","QR code ABC123",this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
         Prints a Datamatrix barcode
Text is a sample company address
                 */
        mBT.CPCL_initialization(0, "200", "200", 600, 1,this);
        mBT.CPCL_dataMatrix(20,40,5,"SAMPLE LABELS LTD\n1 Example Road, Block 2,\nSample City, Example Country",this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
                         Prints a box
Prints a box starting from (0,0) to (200,200) with thickness of 1-dot
                         */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_box(0,0,200,200,1,this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Prints a line
Prints a line starting from (0,0) to (200,0) with thickness of 1-dot
         */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_line(0,0,200,0,1,this);
        mBT.CPCL_printLabel(this);


        Thread.sleep(500);

        /*
                    Prints inverse line
        Prints the inverse line starting from (X,Y)
        with the height and width are relative to X and Y
                                     */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_printerFont(0, 4,2,30, 70, "$678.90", this);
        // The inverse area from (25,40) to (350,90) covers the "$678.90" text placed at (30,70).
        mBT.CPCL_inverseLine(25,40,350,90,this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Prints Graphics BMP
Prints EG format BMP picture at (90, 45), bmp filename is CIRCLE.BMP

         */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        // The file name matches the copy made in getAssetsFile at startup.
        mBT.CPCL_graphics("EG",16,16,90, 45, "CIRCLE.BMP", this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
         Prints justification (C, L, R)
Center justification has a page-width is 383 dots
left justification has a left margin of 0 dots
Right justification has a page-width of 383 dots
                  */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        // Each justification call sets the alignment for the text after it. All three letters
        // share y 75 and differ only by the alignment in force.
        mBT.CPCL_justification("CENTER", 383,this);
        mBT.CPCL_printerFont(0, 4,0,0, 75, "C", this);
        mBT.CPCL_justification("LEFT", 0,this);
        mBT.CPCL_printerFont(0, 4,0,0, 75, "L", this);
        mBT.CPCL_justification("RIGHT", 383,this);
        mBT.CPCL_printerFont(0, 4,0,0, 75, "R", this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Center-justified
Prints page width is 383 dots
         */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_justification("CENTER", 0,this);
        mBT.CPCL_pageWidth(383, this);
        mBT.CPCL_printerFont(0, 4, 1,0,10,"TEST",this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Center-justified
Prints page width is 576 dots
                 */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_justification("CENTER", 0,this);
        mBT.CPCL_pageWidth(576, this);
        mBT.CPCL_printerFont(0, 4, 1,0,10,"TEST",this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
         Sets the printer speed to 4
                 */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_speed(4,this);
        mBT.CPCL_printerFont(0, 5,0,0, 20, "PRINTS AT SPEED 4", this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);
        /*
        Prints buzzer
Sounds the printer buzzer -- 16 is two seconds
                    */
        mBT.CPCL_initialization(0, "200", "200", 210, 1,this);
        mBT.CPCL_printerFont(0, 5,0,0, 10, "beeps for two seconds", this);
        mBT.CPCL_beep(16,this);
        mBT.CPCL_printLabel(this);

        Thread.sleep(500);

        /*
        Reverse Print
Prints background with 50% grayscale
Prints text "508 ABC"
sets the background back to white
                     */
        mBT.CPCL_initialization(0, "200", "200", 500, 1,this);
        // The 50% background applies to the text printed after it. It is set back to 0 before
        // printLabel.
        mBT.CPCL_background(50,this);
        mBT.CPCL_printerFont(0, 4,4,0, 250, "508 ABC", this);
        mBT.CPCL_backgroundText(4,4,0,200,"508 ABC",this);
        mBT.CPCL_background(0,this);
        mBT.CPCL_printLabel(this);
        } catch (InterruptedException e) {
            // The labels not yet sent are dropped, and the port is closed.
        }
        /*
        Disconnect the port
*/
       boolean isDisconnect = mBT.CPCL_closePort();
        runOnUiThread(() -> {
        view.setEnabled(true);
        if(isDisconnect){
            Toast.makeText(this,"Disconnect successfully.",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"Fail to disconnect.",Toast.LENGTH_SHORT).show();
        }
        });
        }).start();


    }


    /*
    CPCL_printersStatus
    */
    //NET communication
    public void socket_get_status_btn_click(View view ) {
        boolean isConnect;
        if (mIPTxt.getText().toString().isEmpty()) {
            Toast.makeText(this, "The IP column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else if (mPortTxt.getText().toString().isEmpty()) {
            Toast.makeText(this, "The Port column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else {
            String strPrinterIP = mIPTxt.getText().toString().trim();
            String strPrinterTCPPort = mPortTxt.getText().toString().trim();
            isConnect = mSocket.CPCL_openPort(strPrinterIP, Integer.parseInt(strPrinterTCPPort), 4000);
            if (isConnect)
                Toast.makeText(this, "Connect to NET succesfully.", Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(this, "Fail to connect to NET.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Status is read on the open connection and shown as returned before the port is closed.
        String status = mSocket.CPCL_printersStatus(1000);
        mSocketPrinterStatus.setText(status);
        boolean isDisconnect = mSocket.CPCL_closePort();
        if(isDisconnect){
            Toast.makeText(this,"Disconnect successfully.",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"Fail to disconnect.",Toast.LENGTH_SHORT).show();
        }
    }
    //BT
    public void bt_get_status_btn_click(View view) {
        if (mMacAddress.getText().toString().isEmpty()) {
            Toast.makeText(this, "The macaddress column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else {
            boolean isConnect = mBT.CPCL_openPort(mMacAddress.getText().toString().trim().toUpperCase());
            if (isConnect)
                Toast.makeText(this, "Connect to BT succesfully.", Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(this, "Fail to connect to BT.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Status is read on the open connection and shown as returned before the port is closed.
        String status = mBT.CPCL_printersStatus(1000);
        mBTPrinterStatus.setText(status);
        boolean isDisconnect = mBT.CPCL_closePort();
        if(isDisconnect){
            Toast.makeText(this,"Disconnect successfully.",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"Fail to disconnect.",Toast.LENGTH_SHORT).show();
        }
    }


    /*
    CPCL_printersBattery
    */
    //NET communication
    public void socket_get_battery_btn_click(View view ) {
        boolean isConnect;
        if (mIPTxt.getText().toString().isEmpty()) {
            Toast.makeText(this, "The IP column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else if (mPortTxt.getText().toString().isEmpty()) {
            Toast.makeText(this, "The Port column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else {
            String strPrinterIP = mIPTxt.getText().toString().trim();
            String strPrinterTCPPort = mPortTxt.getText().toString().trim();
            isConnect = mSocket.CPCL_openPort(strPrinterIP, Integer.parseInt(strPrinterTCPPort), 4000);
            if (isConnect)
                Toast.makeText(this, "Connect to NET succesfully.", Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(this, "Fail to connect to NET.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Battery is read on the open connection and shown as returned before the port is closed.
        String battery = mSocket.CPCL_printersBattery(1000);
        mSocketPrinterBattery.setText(battery);
        boolean isDisconnect = mSocket.CPCL_closePort();
        if(isDisconnect){
            Toast.makeText(this,"Disconnect successfully.",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"Fail to disconnect.",Toast.LENGTH_SHORT).show();
        }
    }
    //BT
    public void bt_get_battery_btn_click(View view) {
        if (mMacAddress.getText().toString().isEmpty()) {
            Toast.makeText(this, "The macaddress column is empty", Toast.LENGTH_SHORT).show();
            return;
        } else {
            boolean isConnect = mBT.CPCL_openPort(mMacAddress.getText().toString().trim().toUpperCase());
            if (isConnect)
                Toast.makeText(this, "Connect to BT succesfully.", Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(this, "Fail to connect to BT.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Battery is read on the open connection and shown as returned before the port is closed.
        String battery = mBT.CPCL_printersBattery(1000);
        mBTPrinterBattery.setText(battery);
        boolean isDisconnect = mBT.CPCL_closePort();
        if(isDisconnect){
            Toast.makeText(this,"Disconnect successfully.",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"Fail to disconnect.",Toast.LENGTH_SHORT).show();
        }
    }

    /*
    CPCL_getSDKVersion
      */
    public void get_version_btn_click(View view) {
        String version = mUSB.CPCL_getSDKVersion(0,this);
        // getColor(int, Theme) exists only from API 23. On older versions the text keeps its
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mSDKVersion.setTextColor(getResources().getColor(R.color.colorSliver,null));
        }
        mSDKVersion.setText("SDK Version:"+version);
    }


    /*
copy bitmap data from Assets to the app's external files directory
*/
    private void getAssetsFile(){
        //create AssetManager
        AssetManager assetManager = getAssets();
        //use AssetManager to open a InputStream to the bitmap
        InputStream is = null;
        //read data to BufferedInputStream,
        BufferedInputStream bis = null;
        //write image data to the local file,if the file does not exist,it will create a new file
        FileOutputStream fos = null;
        ByteArrayOutputStream bos = null;
        try {
            is = assetManager.open("CIRCLE.BMP");
            int size = is.available();
            bis = new BufferedInputStream(is);
            byte[] buffer = new byte[size];
            int len= 0;
            bos = new ByteArrayOutputStream();
            // The loop reads until end of stream, so the total copied doesn't rest on available()
            // alone.
            while ((len=bis.read(buffer))!=-1) {
                bos.write(buffer, 0, len);
            }
            // The copy goes to this app's external files directory under the same name that
            // CPCL_graphics is given.
            File file = new File(getExternalFilesDir(""), "CIRCLE.BMP");
            // An existing CIRCLE.BMP is never overwritten, so a changed asset won't replace a copy
            // already on the device.
            if (!file.exists()) {
                fos = new FileOutputStream(file);
                fos.write(bos.toByteArray());
                fos.close();
            }
            bis.close();
            bos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    BT Search and click
     */
    //Determine if BLE is supported on the device.
    public boolean chkIsSupportBLE() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth isn't supported on the device", Toast.LENGTH_SHORT).show();
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth. This is checked next, and the
        // caller then skips the scan and the dialog.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth isn't supported on the device.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // This is null while Bluetooth is off. Callers check it or fetch it again before scanning.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        return true;
    }

    /**
     * Starts a scan that stops itself after SCAN_PERIOD, or stops the current scan at once.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            // The stop is posted before the scan starts, so every scan ends SCAN_PERIOD (3000 ms)
            // later. Each call with true posts one more stop.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothLeScanner.startScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothLeScanner.stopScan(mLeScanCallback);
        }
    }

    public ScanCallback mLeScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // onScanResult fires for each advertisement received, so the same device can be
            // reported many times during one scan.
            mBTAdatper.addDevice(result.getDevice());
            mBTAdatper.notifyDataSetChanged();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only the error code is logged. The dialog keeps whatever devices it already lists.
            Log.e("CPCLSample",errorCode+"");

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // start scanning once the user has not cancelled enabling bluetooth
        if(requestCode == REQUEST_ENABLE_BT
                && resultCode != Activity.RESULT_CANCELED){
            // getBluetoothLeScanner returns null while Bluetooth is off, so the value cached in
            // chkIsSupportBLE may be null. It is read again now that the adapter has been enabled.
            mBluetoothLeScanner  = mBluetoothAdapter.getBluetoothLeScanner();
            scanLeDevice(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    check permissions
    */
    private void checkPermissions() {
        // On Android 6 through 11, BLE scans return no results without location permission, so
        // this is requested at startup.
        String[] permissions = {
                //Location permission
                Manifest.permission.ACCESS_FINE_LOCATION};
        //collect the permissions that are not granted
        List<String> mPermissionList = new ArrayList<>();
        for (String permission:permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        if (!mPermissionList.isEmpty()) {
            String[] LocationPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            // Request code 100 keeps this result apart from REQUEST_ENABLE_BT (1).
            ActivityCompat.requestPermissions(this, LocationPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /*
    customize the dialogSize
     */
    public static void customDialogSize(Dialog dialog, Activity activity, float xRatio, float yRatio){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int Swidth = displayMetrics.widthPixels;
        int Sheight = displayMetrics.heightPixels;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();

        // The dialog's current attributes are copied first, so only width and height change.
        p.copyFrom(dialog.getWindow().getAttributes());

        // The cast truncates. For example, a 1080 x 2340 screen with ratios 0.9 and 0.5 gives a
        // 972 x 1170 dialog.
        p.width = (int) (Swidth * xRatio);
        p.height = (int) (Sheight * yRatio);

        dialog.getWindow().setAttributes(p);

    }
}
