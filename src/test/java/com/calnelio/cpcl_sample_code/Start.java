/*
 * Runs the main screen once and lists what it shows. print walks the decor view depth first and
 * writes one line for each shown TextView, a class that Button and EditText extend. Each line
 * gives the view's class name and its text, or its hint in brackets when the text is empty.
 */
package com.calnelio.cpcl_sample_code;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: MainActivity through create, start, resume and
 * visible, then prints each field and button that the screen shows. Run it with
 * mvn test -Dtest=Start (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + activity.getTitle() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Groups are only walked, never printed, so layouts leave no lines of their own.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
    }
}
