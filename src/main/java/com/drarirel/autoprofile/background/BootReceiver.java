/*
 * Starts the RuleExecutioner service on every broadcast it receives and ignores failures; the
 * service stops itself when no rule is active.
 */
package com.drarirel.autoprofile.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, RuleExecutioner.class);
        try {
            context.startService(myIntent);
        } catch (Exception e) {
        }
    }

}
