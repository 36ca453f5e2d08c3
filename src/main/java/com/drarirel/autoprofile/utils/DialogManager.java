package com.drarirel.autoprofile.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shared message dialogs.
 */
public class DialogManager {

    /**
     * Shows the message with one OK button that calls okListener; a null listener only closes it.
     */
    public static void showMessageWithOK(Context context, String message, DialogInterface.OnClickListener okListener) {
        // The dialog stays cancelable, so back or a tap outside also closes it, without calling
        // okListener.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .show();
    }
}
