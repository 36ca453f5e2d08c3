/*
 * Robolectric tests of SMS remote control. pdu builds a raw SMS-DELIVER message, and sms
 * broadcasts it as SMS_RECEIVED and idles the main looper. Each test then checks the ringer mode,
 * Wi-Fi or Bluetooth. settings stores SMSFeature and the password 12345. The tests expect a body
 * made of the password followed by a command code: 20 for vibrate, 41 for Wi-Fi on and 50 for
 * Bluetooth off.
 */
package com.drarirel.autoprofile.background;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static com.drarirel.autoprofile.TestRules.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.drarirel.autoprofile.models.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    /** An SMS-DELIVER PDU (3GPP TS 23.040) from +972501234567 whose body is GSM 7-bit text. */
    private static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String from = "972501234567";
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, 12 here, not bytes.
        out.write(from.length());
        out.write(0x91); // international number
        // Digits are stored as semi-octets, two per byte with the second digit in the high nibble,
        // so "97" becomes 0x79; the loop reads pairs, so the number needs an even digit count.
        for (int i = 0; i < from.length(); i += 2) {
            out.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00); // protocol identifier
        out.write(0x00); // GSM 7-bit default alphabet
        // Seven bytes in the position of the service centre timestamp.
        out.write(new byte[]{0x62, 0x21, 0x21, 0x21, 0x21, 0x21, 0x00}, 0, 7);
        // For the 7-bit alphabet the user data length counts characters (septets), not bytes.
        out.write(body.length());
        int bits = 0;
        int buffer = 0;
        // Digits have the same codes in the GSM default alphabet as in ASCII, so chars are packed
        // as they are. Each char goes above the bits still buffered, and whole bytes leave from
        // the low end. For example, "12" gives 0x1931 after two chars: 0x31 is written and 0x19 is
        // carried over with 6 bits.
        for (char c : body.toCharArray()) {
            buffer |= c << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // The leftover 1 to 7 bits go out as a final partial byte.
        if (bits > 0) out.write(buffer);
        return out.toByteArray();
    }

    private void sms(String body) {
        // The extras this broadcast carries on the platform: an array of PDUs and their 3gpp
        // format.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(body)}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void settings(boolean smsFeature) {
        prefs(Rule.SETTINGS_PREF).edit().putBoolean("SMSFeature", smsFeature).putString("password", "12345").commit();
    }

    @Test
    public void passwordCommandsSwitchProfileWifiAndBluetooth() {
        settings(true);
        // Known starting states, Wi-Fi off and Bluetooth on, so each command's effect can be seen.
        wifi.setWifiEnabled(false);
        bluetooth.enable();

        sms("1234520");
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        sms("1234541");
        assertTrue(wifi.isWifiEnabled());
        sms("1234550");
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void wrongOrEmptyPasswordOrSmsControlOffChangesNothing() {
        settings(true);
        // A wrong password, 54321, must leave the ringer normal.
        sms("5432120");
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        prefs(Rule.SETTINGS_PREF).edit().putString("password", "").commit();
        // With an empty stored password, the bare command "20" must still be refused.
        sms("20");
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());

        // With SMSFeature off, the right password and command must change nothing.
        settings(false);
        sms("1234520");
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
