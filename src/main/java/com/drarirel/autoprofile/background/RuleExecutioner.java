/*
 * Runs in the background and applies the rules stored in the "rulesPref" preferences. Location
 * rules use location updates, battery and contact rules use broadcast receivers, and interval
 * rules use daily repeating alarms handled by MyIntervalReceiver. onStartCommand and
 * onSharedPreferenceChanged both reload the whole rule set into savedRules. Each then turns every
 * mechanism on or off according to whether a matching active rule exists. When no rule is active
 * the service stops itself, and onDestroy removes its listeners and receivers. Each trigger ends
 * in executeRule, which sets the ringer to the rule's result mode.
 */
package com.drarirel.autoprofile.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class RuleExecutioner extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        LocationListener {

    /**
     * Location request settings read from "settingsPref" by loadSettings; the defaults are GPS,
     * 200 meters and 15 minutes.
     */
    private long minCheckTimeMinutes;
    private float minDistanceMeters;
    private boolean useGPS = true;
    AlarmManager alarmManager;
    AudioManager audioManager;
    SharedPreferences sharedPreferences;
    SharedPreferences settingsPref;
    /**
     * Threads that register the battery and contact receivers. After a receiver is unregistered
     * its thread is set to null, so null means the next active rule creates a new thread.
     */
    Thread batteryThreadStarter;
    Thread contactThreadStarter;
    LocationManager locationManager;
    /**
     * Id of the latest start; stopSelf(startId) stops the service only if no newer start request
     * has arrived since.
     */
    int startId;
    /**
     * Snapshot of all stored rules, replaced as a whole on each start and each preference change;
     * the receivers and the location callback read it.
     */
    Rule[] savedRules;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try block, because unregistering a receiver that was never
        // registered throws; one failure must not skip the remaining steps.
        disableLocationUpdates();
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(contactReceiver);
        } catch (Exception e) {
        }
        try {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("rulesPref", Context.MODE_PRIVATE);
            }
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("rulesPref", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("rulesPref", Context.MODE_PRIVATE);
        }
        // With no stored rules the array is empty and anyActiveRules is false, so the service
        // stops at once.
        savedRules = getSavedRules();
        if (!anyActiveRules()) {
            stopSelf(startId);
        } else {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("rulesPref", Context.MODE_PRIVATE);
            }
            // Registering here makes later rule saves from RuleAdapter arrive in
            // onSharedPreferenceChanged.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            loadSettings();
            if (anyActiveLocationRules()) {
                enableLocationUpdates();
            } else {
                disableLocationUpdates();
            }
            updateAlarmsStates();
            if (anyActiveBatteryRules()) {
                try {
                    // A Thread that has already finished cannot be restarted; start() then throws
                    // IllegalThreadStateException, which is swallowed, so the receiver is
                    // registered only once until it is unregistered, which clears the thread.
                    if (batteryThreadStarter != null) {
                        if (!batteryThreadStarter.isAlive()) {
                            batteryThreadStarter.start();
                        }
                    }
                    if (batteryThreadStarter == null) {
                        batteryThreadStarter = new Thread(new BatteryThread());
                        batteryThreadStarter.start();
                    }
                } catch (Exception e) {
                }
            }else{
                try {
                    unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                }
                batteryThreadStarter = null;
            }
            if (anyActiveContactsRules()) {
                try {
                    if (contactThreadStarter != null) {
                        if (!contactThreadStarter.isAlive()) {
                            contactThreadStarter.start();
                        }
                    }
                    if (contactThreadStarter == null) {
                        contactThreadStarter = new Thread(new ContactsThread());
                        contactThreadStarter.start();
                    }
                } catch (Exception e) {
                }
            }else{
                try {
                    unregisterReceiver(contactReceiver);
                } catch (Exception e) {
                }
                contactThreadStarter = null;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; this method
        // then runs again and reloads rules from preferences.
        return START_STICKY;
    }

    /**
     * Removes any location updates sent to this listener; lookup or removal errors are ignored.
     */
    private void disableLocationUpdates() {
        try {
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }
            locationManager.removeUpdates(this);
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the settings so a changed distance or time takes effect, and picks the provider by
     * useGPS. A disabled provider only shows a toast, and updates are still requested. Minutes
     * become milliseconds: the default 15 gives 15 * 60 * 1000 = 900000 ms.
     */
    private void enableLocationUpdates() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        loadSettings();
        if (useGPS) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(getApplicationContext(), "Turn on Location service", Toast.LENGTH_SHORT).show();
            }
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    minCheckTimeMinutes * 60 * 1000,
                    minDistanceMeters,
                    this);
        } else {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Toast.makeText(getApplicationContext(), "Turn on Location service", Toast.LENGTH_SHORT).show();
            }
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    minCheckTimeMinutes * 60 * 1000,
                    minDistanceMeters,
                    this);
        }
    }


    @Override
    public void onLocationChanged(Location currentLocation) {
        int records = savedRules.length;
        for (int i = 0; i < records; i++) {
            if (savedRules[i].getConditionCode() == Rule.LOC && savedRules[i].isActive()) {
                Location tempLocation = new Location("Temp");
                GeoFence tempGeoFence = savedRules[i].getTempGeoFence();
                tempLocation.setLatitude(tempGeoFence.getLatitude());
                tempLocation.setLongitude(tempGeoFence.getLongitude());
                double distance = tempLocation.distanceTo(currentLocation);
                if (distance < tempGeoFence.getRadius()) {
                    executeRule(savedRules[i].getResCode());
                    break;
                }

            }
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * minDistance and minTime are stored as ints and widened to float and long here.
     */
    private void loadSettings() {
        if (settingsPref == null) {
            settingsPref = getSharedPreferences("settingsPref", MODE_PRIVATE);
        }
        useGPS = settingsPref.getBoolean("useGPS", true);
        minDistanceMeters = settingsPref.getInt("minDistance", 200);
        minCheckTimeMinutes = settingsPref.getInt("minTime", 15);
    }

    /**
     * Treats every value in rulesPref as a packed rule. Values are sorted as strings, so rule
     * order follows the packed text, not the keys or the save order. That order decides which rule
     * wins wherever a trigger stops at its first match.
     */
    private Rule[] getSavedRules() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("rulesPref", Context.MODE_PRIVATE);
        }
        Map<String, ?> mapRules = sharedPreferences.getAll();
        int arrSize = mapRules.size();
        Rule[] arrRules = new Rule[arrSize];
        String[] arrString = new String[arrSize];
        int count = 0;
        for (Map.Entry<String, ?> mp : mapRules.entrySet()) {
            arrString[count] = mp.getValue().toString();
            count++;
        }
        Arrays.sort(arrString);
        for (int i = 0; i < arrSize; i++) {
            arrRules[i] = new Rule();
            arrRules[i].unPack(arrString[i]);
        }
        return arrRules;
    }

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // level at once; a missing extra reads as 0. A rule fires only when the level equals
            // its stored level exactly, e.g. 20 matches at 20 but not at 19. Only the first match
            // in order is applied.
            int currLevel = intent.getIntExtra("level", 0);
            int records = savedRules.length;
            for (int i = 0; i < records; i++) {
                if (savedRules[i].getConditionCode() == Rule.BATTERY && savedRules[i].isActive() && currLevel == savedRules[i].getBatteryLevel()) {
                    executeRule(savedRules[i].getResCode());
                    break;
                }
            }
        }
    };

    BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newPhoneState = null;
            if (intent != null) {
                if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                    newPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                }
                // Acts only when the phone starts ringing; idle and off-hook states are ignored,
                // and a null incoming number skips every rule.
                if (newPhoneState != null && newPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    String comingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    int records = savedRules.length;
                    for (int i = 0; i < records; i++) {
                        if (comingNumber != null && savedRules[i].getConditionCode() == Rule.CONTACTS && savedRules[i].isActive()) {
                            // A rule's phone field may list several numbers separated by '/'. A
                            // rule matches when the incoming number contains any of them, e.g.
                            // "555123/777" matches "+1555123". The break leaves only the inner
                            // loop, so later matching rules run too, and the last one sets the
                            // final mode.
                            String[] currNumber = savedRules[i].getTempContact().getPhone().split("[/]");
                            for (String number : currNumber) {
                                if (comingNumber.contains(number)) {
                                    executeRule(savedRules[i].getResCode());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change reloads every rule, not just the changed one.
        savedRules = getSavedRules();
        if (!anyActiveRules()) {
            // Alarms are updated before stopping, so interval rules that just became inactive have
            // their alarms cancelled instead of firing after the service is gone.
            updateAlarmsStates();
            stopSelf(startId);
        } else {
            if (anyActiveLocationRules()) {
                enableLocationUpdates();
            } else {
                disableLocationUpdates();
            }
            updateAlarmsStates();
            if (anyActiveBatteryRules()) {
                try {
                    if (batteryThreadStarter != null) {
                        if (!batteryThreadStarter.isAlive()) {
                            batteryThreadStarter.start();
                        }
                    }
                    if (batteryThreadStarter == null) {
                        batteryThreadStarter = new Thread(new BatteryThread());
                        batteryThreadStarter.start();
                    }
                } catch (Exception e) {
                }
            }else{
                try {
                    unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                }
                batteryThreadStarter = null;
            }
            if (anyActiveContactsRules()) {
                try {
                    if (contactThreadStarter != null) {
                        if (!contactThreadStarter.isAlive()) {
                            contactThreadStarter.start();
                        }
                    }
                    if (contactThreadStarter == null) {
                        contactThreadStarter = new Thread(new ContactsThread());
                        contactThreadStarter.start();
                    }
                } catch (Exception e) {
                }
            }else{
                try {
                    unregisterReceiver(contactReceiver);
                } catch (Exception e) {
                }
                contactThreadStarter = null;
            }
        }
    }

    /**
     * Same scan as anyActiveRules, limited to battery rules; the next two methods do the same for
     * contact and location rules.
     */
    private boolean anyActiveBatteryRules() {
        int records = savedRules.length;
        if (records != 0) {
            for (int b = 0; b < records; b++) {
                if (savedRules[b].getConditionCode() == Rule.BATTERY && savedRules[b].isActive())
                    return true;
            }
            return false;
        } else
            return false;
    }

    private boolean anyActiveContactsRules() {
        int records = savedRules.length;
        if (records != 0) {
            for (int b = 0; b < records; b++) {
                if (savedRules[b].getConditionCode() == Rule.CONTACTS && savedRules[b].isActive())
                    return true;
            }
            return false;
        } else
            return false;
    }

    private boolean anyActiveLocationRules() {
        int records = savedRules.length;
        if (records != 0) {
            for (int b = 0; b < records; b++) {
                if (savedRules[b].getConditionCode() == Rule.LOC && savedRules[b].isActive())
                    return true;
            }
            return false;
        } else
            return false;
    }

    class BatteryThread implements Runnable {

        @Override
        public void run() {
            // Registers the receiver and ends at once. Without a handler argument, onReceive runs
            // on the main thread, not on this one. The lock is this Runnable itself, which no
            // other code locks.
            synchronized (this) {
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
    }

    class ContactsThread implements Runnable {

        @Override
        public void run() {
            synchronized (this) {
                registerReceiver(contactReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

            }
        }
    }

    /**
     * Sets the ringer to the mode for resCode only when it differs from the current mode; codes
     * other than the three result codes do nothing.
     */
    private void executeRule(byte resCode) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (resCode == Rule.MUTE && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else if (resCode == Rule.VIB && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } else if (resCode == Rule.SOUND && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    private boolean anyActiveRules() {
        int records = savedRules.length;
        if (records != 0) {
            for (int b = 0; b < records; b++) {
                if (savedRules[b].isActive())
                    return true;
            }
            return false;
        } else
            return false;
    }

    /**
     * Each active interval rule gets two daily repeating alarms, and each inactive one has them
     * cancelled. The start alarm carries the rule's result code, and the end alarm carries the
     * ringer mode saved when the rule was switched on. PendingIntents are keyed by the rule's
     * unique start or end id. FLAG_UPDATE_CURRENT replaces the extras of an existing one, so
     * repeated calls reschedule rather than add alarms.
     */
    private void updateAlarmsStates() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        Intent iStart;
        int records = savedRules.length;
        for (int i = 0; i < records; i++) {
            if (savedRules[i].getConditionCode() == Rule.INTERVAL) {
                if (savedRules[i].isActive()) {
                    iStart = new Intent(getApplicationContext(), MyIntervalReceiver.class);
                    iStart.putExtra("resCode", savedRules[i].getResCode());
                    PendingIntent piStart = PendingIntent.getBroadcast(getApplicationContext(), savedRules[i].getUniqueIntervalStartId(), iStart, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Today's date with the rule's hour and minute; if that time has already
                    // passed, AlarmManager fires it immediately, unless the end has passed too.
                    GregorianCalendar cal1 = new GregorianCalendar();
                    cal1.set(Calendar.HOUR_OF_DAY, savedRules[i].getIntervalStart().get(Calendar.HOUR_OF_DAY));
                    cal1.set(Calendar.MINUTE, savedRules[i].getIntervalStart().get(Calendar.MINUTE));
                    cal1.set(Calendar.SECOND, 0);
                    Intent iEnd = new Intent(getApplicationContext(), MyIntervalReceiver.class);
                    // The saved mode is 0 when no known mode was captured; the end alarm then
                    // changes nothing.
                    iEnd.putExtra("currCode", savedRules[i].getCurrModeCode());
                    PendingIntent piEnd = PendingIntent.getBroadcast(getApplicationContext(), savedRules[i].getUniqueIntervalEndId(), iEnd, PendingIntent.FLAG_UPDATE_CURRENT);
                    GregorianCalendar cal2 = new GregorianCalendar();
                    cal2.set(Calendar.HOUR_OF_DAY, savedRules[i].getIntervalEnd().get(Calendar.HOUR_OF_DAY));
                    cal2.set(Calendar.MINUTE, savedRules[i].getIntervalEnd().get(Calendar.MINUTE));
                    cal2.set(Calendar.SECOND, 0);
                    // When both times have passed today, the earlier one moves to tomorrow, so only
                    // the later one fires now and the ringer ends in the mode that holds now.
                    GregorianCalendar now = new GregorianCalendar();
                    // E.g. start 08:00, end 09:00, now 10:00: the start moves to tomorrow and the
                    // end fires now. Start 22:00, end 06:00, now 23:00: the end moves to tomorrow
                    // and the start fires now, applying the result mode.
                    if (cal1.before(cal2) && cal2.before(now)) {
                        cal1.add(Calendar.DATE, 1);
                    } else if (cal2.before(cal1) && cal1.before(now)) {
                        cal2.add(Calendar.DATE, 1);
                    }
                    // INTERVAL_DAY repeats both alarms daily, and RTC_WAKEUP wakes the device at
                    // each time.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal1.getTimeInMillis(), AlarmManager.INTERVAL_DAY, piStart);
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), AlarmManager.INTERVAL_DAY, piEnd);
                }
                // The cancel intents are rebuilt with the same component and request code, which
                // is what AlarmManager matches on; extras play no part in the match.
                if (!savedRules[i].isActive()) {
                    iStart = new Intent(getApplicationContext(), MyIntervalReceiver.class);
                    iStart.putExtra("resCode", savedRules[i].getResCode());
                    PendingIntent piStart = PendingIntent.getBroadcast(getApplicationContext(), savedRules[i].getUniqueIntervalStartId(), iStart, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        alarmManager.cancel(piStart);
                    } catch (Exception e) {
                    }
                    Intent iEnd = new Intent(getApplicationContext(), MyIntervalReceiver.class);
                    iEnd.putExtra("currCode", savedRules[i].getCurrModeCode());
                    PendingIntent piEnd = PendingIntent.getBroadcast(getApplicationContext(), savedRules[i].getUniqueIntervalEndId(), iEnd, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        alarmManager.cancel(piEnd);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
