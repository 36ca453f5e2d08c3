/*
 * Stand-in for the SnackBar widget of com.gc.materialdesign, which no reachable registry serves:
 * shows its text at the bottom of the activity through the design library's Snackbar.
 */
package com.gc.materialdesign.widgets;

import android.app.Activity;
import android.support.design.widget.Snackbar;

public class SnackBar {

    private final Snackbar snackbar;

    public SnackBar(Activity activity, String text) {
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
    }

    public void show() {
        snackbar.show();
    }
}
