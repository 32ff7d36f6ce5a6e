/*
 * Test helpers shared by the activity tests. press walks the window's view tree depth first for
 * the Button whose text equals the word and clicks it, failing the test when there is none or the
 * click reaches no listener. assertPrinted polls the printer's received labels until enough have
 * arrived or about five seconds pass, then checks each label's frame and body in order.
 */
package com.calnelio.cpcl_sample_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import printer.PrinterStandIn;

/** What the tests share: pressing a button by its word, and the sample labels that arrive. */
final class Labels {
    /** A command of each sample label, in the order of the print demo. */
    static final String[] SAMPLES = {
            "TEXT 0 0 200 100 TEXT", "CONCAT 75 75\n2 3 4 $\n3 3 2 12", "ML 35\nTEXT 4 2 10 20\n12433554534534",
            "COUNT -10", "SETMAG 1 2", "SETBOLD 1", "UNDERLINE ON", "BARCODE-TEXT OFF\nVBARCODE 128 1 1 50 40 400",
            "BARCODE QR 10 100 M 2 U 10\nMA,QR code ABC123\nENDQR", "BARCODE DATAMATRIX 20 40 H 5",
            "BOX 0 0 200 200 1", "LINE 0 0 200 0 1", "INVERSE-LINE 25 40 350 40 50",
            "EG 2 16 90 45 00000FF01FF83FFC7FFE7FFE7FFE7FFE7FFE7FFE7FFE7FFE3FFC1FF80FF00000",
            "CENTER 383\nTEXT 4 0 0 75 C\nLEFT\n", "PAGE-WIDTH 383", "PAGE-WIDTH 576", "SPEED 4", "BEEP 16",
            "BACKGROUND 50\nTEXT 4 4 0 250 508 ABC\nBACKGROUND-TEXT 4 4 0 200 508 ABC"};

    private Labels() {
    }

    static Button press(Activity activity, String word) {
        Button button = find(activity.getWindow().getDecorView(), word);
        // performClick returns false when no click listener is set, so a button that would do
        // nothing also fails here.
        assertTrue("no button " + word, button != null && button.performClick());
        return button;
    }

    private static Button find(View view, String word) {
        if (view instanceof Button && word.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The condition is false at once for a view that is not a ViewGroup, which ends the
        // recursion there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i), word);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** Waits for the printer to print the labels, then checks that each holds its command. */
    static void assertPrinted(PrinterStandIn printer, String... commands) throws InterruptedException {
        // The labels arrive on another thread; 500 rounds of 10 ms give them about five seconds,
        // and the loop ends early once the count is reached.
        for (int i = 0; i < 500 && printer.labels.size() < commands.length; i++) {
            Thread.sleep(10);
        }
        assertEquals(commands.length, printer.labels.size());
        for (int i = 0; i < commands.length; i++) {
            String label = printer.labels.get(i);
            assertTrue(label, label.startsWith("! 0 200 200 ") && label.endsWith("\nPRINT\n"));
            // A sample is only part of its label, hence contains rather than equals.
            assertTrue(label + " lacks " + commands[i], label.contains(commands[i]));
        }
    }
}
