/*
 * Receives the interval alarms scheduled by RuleExecutioner and switches the ringer to the mode
 * they carry. A start alarm carries "resCode" and an end alarm carries "currCode"; a missing extra
 * reads as 0 and is skipped.
 */
package com.drarirel.autoprofile.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

import com.drarirel.autoprofile.models.Rule;

public class MyIntervalReceiver extends BroadcastReceiver {
    AudioManager audioManager;
    Context myContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the first context is kept; later broadcasts to this instance reuse it and the
        // cached AudioManager.
        if (myContext == null) {
            this.myContext = context;
        }
        byte resCode = intent.getByteExtra("resCode", (byte) 0);
        byte currCode = intent.getByteExtra("currCode", (byte) 0);
        if (resCode != 0) {
            executeRule(resCode);
        }
        if (currCode != 0) {
            executeRule(currCode);
        }
    }

    /**
     * Changes the ringer only when it differs from the wanted mode; a code other than the three
     * result codes does nothing. If the system refuses the change with a SecurityException, a
     * short toast asks for the Do Not Disturb permission.
     */
    private void executeRule(byte resCode) {
        if (audioManager == null) {
            audioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
        }
        try {
            if (resCode == Rule.MUTE && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (resCode == Rule.VIB && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else if (resCode == Rule.SOUND && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException se) {
            Toast.makeText(myContext, "Auto Profile need to grant \"Don't Disturb\" mode Permission", Toast.LENGTH_SHORT).show();
        }
    }

}
