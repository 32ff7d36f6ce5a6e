/*
 * Stand-in for the printer maker's CPCL SDK, which no package registry serves: what the three
 * port handles (CPCLWIFIActivity, CPCLActivity, CPCLUsbActivity) share. It builds one CPCL label
 * as text and sends it whole on the open port, and asks the printer for its status and battery.
 */
package com.gainscha.cpcl_sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class CPCLPort {
    private static final String SDK_VERSION = "1.0.0 (stand-in)";
    /** ESC h: the printer answers one status byte. */
    private static final byte[] STATUS_QUERY = {0x1B, 'h'};
    private static final int STATUS_PAPER_OUT = 0x02;
    private static final int STATUS_COVER_OPEN = 0x04;
    /** The printer answers the battery level in per cent, in double quotes. */
    private static final byte[] BATTERY_QUERY =
            "! U1 getvar \"power.percent_full\"\r\n".getBytes(StandardCharsets.US_ASCII);

    private final StringBuilder mLabel = new StringBuilder();
    /** The open port, null while none is open; the streams of the network and Bluetooth ports. */
    protected AutoCloseable mPort;
    protected InputStream mInput;
    protected OutputStream mOutput;

    protected boolean opened(AutoCloseable port, InputStream input, OutputStream output) {
        mPort = port;
        mInput = input;
        mOutput = output;
        return true;
    }

    protected void write(byte[] data) throws IOException {
        mOutput.write(data);
        mOutput.flush();
    }

    /** Called before a query is sent, so that the answer can't be missed. */
    protected void expectAnswer() {
    }

    /** The next byte of the printer's answer, or -1 when none comes before the deadline. */
    protected int readByte(long deadline) throws IOException {
        while (mInput.available() == 0) {
            if (System.currentTimeMillis() >= deadline) {
                return -1;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return mInput.read();
    }

    public boolean CPCL_closePort() {
        if (mPort == null) {
            return false;
        }
        try {
            mPort.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            mPort = null;
        }
    }

    /** "P": each label is sent whole by CPCL_printLabel, the one mode that this replacement has. */
    public void CPCL_setCmdSendMode(String mode) {
    }

    public String CPCL_getSDKVersion(int type, Context context) {
        return SDK_VERSION;
    }

    private void add(Object... words) {
        for (int i = 0; i < words.length; i++) {
            mLabel.append(i == 0 ? "" : " ").append(words[i]);
        }
        mLabel.append("\r\n");
    }

    public void CPCL_initialization(int offset, String horizontalDpi, String verticalDpi, int height,
                                    int quantity, Context context) {
        mLabel.setLength(0);
        add("!", offset, horizontalDpi, verticalDpi, height, quantity);
    }

    public void CPCL_printerFont(int rotation, int font, int size, int x, int y, String text, Context context) {
        add(rotation == 0 ? "TEXT" : "TEXT" + rotation, font, size, x, y, text);
    }

    public void CPCL_printerFontConcat(int x, int y, int[] fonts, int[] sizes, int[] offsets, String[] texts,
                                       Context context) {
        add("CONCAT", x, y);
        for (int i = 0; i < texts.length; i++) {
            add(fonts[i], sizes[i], offsets[i], texts[i]);
        }
        add("ENDCONCAT");
    }

    public void CPCL_printerFontMultiline(int lineHeight, int font, int size, int x, int y, String[] lines,
                                          Context context) {
        add("ML", lineHeight);
        add("TEXT", font, size, x, y);
        for (String line : lines) {
            add(line);
        }
        add("ENDML");
    }

    public void CPCL_printCount(int step, Context context) {
        add("COUNT", step);
    }

    public void CPCL_barcode(String orientation, String type, int width, int ratio, int height, int x, int y,
                             String data, Context context) {
        add(barcodeCommand(orientation), type, width, ratio, height, x, y, data);
    }

    private static String barcodeCommand(String orientation) {
        return "V".equals(orientation) ? "VBARCODE" : "BARCODE";
    }

    public void CPCL_barcodeText(String mode, int font, int size, int offset, Context context) {
        if ("OFF".equals(mode)) {
            add("BARCODE-TEXT", "OFF");
        } else {
            add("BARCODE-TEXT", font, size, offset);
        }
    }

    public void CPCL_qrcode(String orientation, int x, int y, int model, int unit, String errorCorrection,
                            String mask, String inputMode, String data, Context context) {
        add(barcodeCommand(orientation), "QR", x, y, "M", model, "U", unit);
        add(errorCorrection + mask + inputMode + "," + data);
        add("ENDQR");
    }

    public void CPCL_dataMatrix(int x, int y, int moduleSize, String data, Context context) {
        add("BARCODE", "DATAMATRIX", x, y, "H", moduleSize);
        add(data);
        add("ENDDATAMATRIX");
    }

    public void CPCL_setMeg(int width, int height, Context context) {
        add("SETMAG", width, height);
    }

    public void CPCL_setBold(int boldness, Context context) {
        add("SETBOLD", boldness);
    }

    public void CPCL_printUnderline(String mode, Context context) {
        add("UNDERLINE", mode);
    }

    public void CPCL_box(int x0, int y0, int x1, int y1, int thickness, Context context) {
        add("BOX", x0, y0, x1, y1, thickness);
    }

    public void CPCL_line(int x0, int y0, int x1, int y1, int thickness, Context context) {
        add("LINE", x0, y0, x1, y1, thickness);
    }

    /** Inverts the area from (x0,y0) to (x1,y1): a line along y0 as thick as the area is high. */
    public void CPCL_inverseLine(int x0, int y0, int x1, int y1, Context context) {
        add("INVERSE-LINE", x0, y0, x1, y0, y1 - y0);
    }

    public void CPCL_justification(String alignment, int range, Context context) {
        if (range > 0) {
            add(alignment, range);
        } else {
            add(alignment);
        }
    }

    public void CPCL_pageWidth(int width, Context context) {
        add("PAGE-WIDTH", width);
    }

    public void CPCL_speed(int speed, Context context) {
        add("SPEED", speed);
    }

    public void CPCL_beep(int length, Context context) {
        add("BEEP", length);
    }

    public void CPCL_background(int level, Context context) {
        add("BACKGROUND", level);
    }

    public void CPCL_backgroundText(int font, int size, int x, int y, String text, Context context) {
        add("BACKGROUND-TEXT", font, size, x, y, text);
    }

    /**
     * Prints the 1-bit BMP fileName, from the app's external files directory, as width x height
     * dots in hex, one bit a dot. A file that can't be read adds nothing.
     */
    public void CPCL_graphics(String command, int width, int height, int x, int y, String fileName,
                              Context context) {
        ByteBuffer bmp;
        try {
            bmp = ByteBuffer.wrap(Files.readAllBytes(new File(context.getExternalFilesDir(""), fileName).toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            return;
        }
        int pixels = bmp.getInt(10), bmpWidth = bmp.getInt(18), bmpHeight = bmp.getInt(22);
        int rowSize = (bmpWidth + 31) / 32 * 4;
        int palette = 14 + bmp.getInt(14);
        // A set bit is palette colour 1; the dot is black where that colour is the darker one.
        boolean oneIsBlack = (bmp.get(palette + 4) & 0xff) + (bmp.get(palette + 5) & 0xff)
                < (bmp.get(palette) & 0xff) + (bmp.get(palette + 1) & 0xff);
        int widthBytes = (width + 7) / 8;
        StringBuilder hex = new StringBuilder();
        for (int row = 0; row < height; row++) {
            // Rows are stored from the bottom up.
            int bmpRow = pixels + (bmpHeight - 1 - row) * rowSize;
            for (int b = 0; b < widthBytes; b++) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int column = b * 8 + bit;
                    boolean set = column < bmpWidth && row < bmpHeight
                            && (bmp.get(bmpRow + column / 8) >> (7 - column % 8) & 1) == 1;
                    if (column < width && set == oneIsBlack) {
                        dots |= 0x80 >> bit;
                    }
                }
                hex.append(String.format("%02X", dots));
            }
        }
        add(command, widthBytes, height, x, y, hex);
    }

    /** Ends the label with PRINT and sends it whole; with no open port nothing is sent. */
    public void CPCL_printLabel(Context context) {
        add("PRINT");
        byte[] label = mLabel.toString().getBytes(StandardCharsets.UTF_8);
        mLabel.setLength(0);
        if (mPort == null) {
            return;
        }
        try {
            write(label);
        } catch (IOException e) {
            // The label is lost with the link; the next open port sends again.
        }
    }

    public String CPCL_printersStatus(int timeout) {
        String answer = ask(STATUS_QUERY, timeout, false);
        if (answer == null || answer.isEmpty()) {
            return noAnswer(answer);
        }
        int status = answer.charAt(0);
        String words = ((status & STATUS_PAPER_OUT) != 0 ? "Paper out. " : "")
                + ((status & STATUS_COVER_OPEN) != 0 ? "Cover open. " : "");
        return words.isEmpty() ? "Ready" : words.trim();
    }

    public String CPCL_printersBattery(int timeout) {
        String answer = ask(BATTERY_QUERY, timeout, true);
        if (answer == null || !answer.endsWith("\"") || answer.length() < 3) {
            return noAnswer(answer);
        }
        return answer.substring(1, answer.length() - 1) + "%";
    }

    private static String noAnswer(String answer) {
        return answer == null ? "No printer connected." : "The printer did not answer.";
    }

    /**
     * Sends a query and reads the answer: one byte, or a text in double quotes. Null when no port
     * is open; what came before the timeout, possibly nothing, otherwise.
     */
    private String ask(byte[] query, int timeout, boolean quoted) {
        if (mPort == null) {
            return null;
        }
        StringBuilder answer = new StringBuilder();
        try {
            expectAnswer();
            write(query);
            long deadline = System.currentTimeMillis() + timeout;
            int b;
            while ((b = readByte(deadline)) >= 0) {
                answer.append((char) b);
                if (!quoted || (answer.length() > 1 && b == '"')) {
                    break;
                }
            }
        } catch (IOException e) {
            // What came before the link failed is the answer.
        }
        return answer.toString();
    }
}
