/*
 * Robolectric tests of the RuleExecutioner service. Each test stores rules through TestRules,
 * starts the service with start(), then sends battery, phone-state, location or alarm events and
 * checks the ringer mode that AudioManager reports. The service keeps two helper threads,
 * batteryThreadStarter and contactThreadStarter. joinThreads waits on them after start and after
 * each rule change, so the work they do has finished before an event is sent. send idles the main
 * looper so broadcast receivers run before the next assertion. Interval rules are checked through
 * the alarms that ShadowAlarmManager recorded, and the service is expected to stop itself once no
 * active rule remains.
 */
package com.drarirel.autoprofile.background;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static com.drarirel.autoprofile.TestRules.battery;
import static com.drarirel.autoprofile.TestRules.contact;
import static com.drarirel.autoprofile.TestRules.fix;
import static com.drarirel.autoprofile.TestRules.interval;
import static com.drarirel.autoprofile.TestRules.location;
import static com.drarirel.autoprofile.TestRules.locationOn;
import static com.drarirel.autoprofile.TestRules.prefs;
import static com.drarirel.autoprofile.TestRules.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RuleExecutionerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** Starts the service as the rules list does, and lets its receiver threads finish. */
    private RuleExecutioner start() throws InterruptedException {
        // create then startCommand run onCreate and onStartCommand with flags 0 and start id 1.
        RuleExecutioner service = Robolectric.buildService(RuleExecutioner.class, new Intent(app, RuleExecutioner.class))
                .create().startCommand(0, 1).get();
        joinThreads(service);
        return service;
    }

    private static void joinThreads(RuleExecutioner service) throws InterruptedException {
        // Either field may still be null; join blocks the test until that thread has ended.
        if (service.batteryThreadStarter != null) service.batteryThreadStarter.join();
        if (service.contactThreadStarter != null) service.contactThreadStarter.join();
    }

    private void send(Intent intent) {
        // sendBroadcast only queues delivery on the main looper; idle delivers it now.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ring(String number) {
        // An incoming call as the phone-state broadcast describes it: the RINGING state plus the
        // caller's number.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    @Test
    public void batteryReachingTheRuleLevelSetsItsProfile() throws Exception {
        // The threshold is 20: level 21 leaves the ringer at its normal starting mode, and level
        // 20 switches it to vibrate.
        store(battery(20, Rule.VIB, true));
        start();
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 21));
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20));
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void callFromTheRuleContactSetsItsProfile() throws Exception {
        // The rule's numbers are joined by '/' and have no +972 prefix; the test expects
        // +972501234567 to match the first of them and +972541111111 to match neither.
        store(contact("Dana", "501234567/529876543", Rule.MUTE, true));
        start();
        ring("+972541111111");
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        ring("+972501234567");
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void fixInsideTheFenceFromTheChosenProviderSetsItsProfile() throws Exception {
        // useGPS false chooses the network provider; zero minTime and minDistance keep any fix
        // from being held back by the update interval or distance.
        prefs(Rule.SETTINGS_PREF).edit().putBoolean("useGPS", false).putInt("minTime", 0).putInt("minDistance", 0).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationOn();
        store(location(new GeoFence(32.0853, 34.7818, 200, "Office"), Rule.MUTE, true));
        start();
        // This GPS fix lies inside the fence, but the rule must ignore it because only the network
        // provider was chosen. The network fix that follows is 0.0047 degrees north of the centre,
        // about 520 m, and must count as outside.
        fix(LocationManager.GPS_PROVIDER, 32.0854, 34.7819);
        fix(LocationManager.NETWORK_PROVIDER, 32.0900, 34.7818);
        assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());
        // 0.0007 degrees north of the centre is about 78 m, which is expected to fall inside the
        // 200 radius and mute the phone.
        fix(LocationManager.NETWORK_PROVIDER, 32.0860, 34.7818);
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void intervalRuleGetsDailyAlarmsThatSetAndRestoreTheProfile() throws Exception {
        // The interval crosses midnight. VIB is the profile set at its start, and SOUND is the
        // current mode saved for its end.
        Rule rule = interval("10:00 PM", "02:00 AM", Rule.VIB, true);
        rule.setCurrModeCode(Rule.SOUND);
        store(rule);
        // Starting from silent makes both alarms observable: one must move the ringer to vibrate
        // and the other back to normal.
        audio.setRingerMode(RINGER_MODE_SILENT);
        RuleExecutioner service = start();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Exactly two alarms are expected, one for the start and one for the end, each repeating
        // every day.
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(MyIntervalReceiver.class.getName(), fired.getComponent().getClassName());
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // The intent with resCode is the start alarm and sets the rule's vibrate profile; the
            // other restores the saved SOUND mode, so the ringer returns to normal.
            int expected = fired.hasExtra("resCode") ? RINGER_MODE_VIBRATE : RINGER_MODE_NORMAL;
            assertEquals(expected, audio.getRingerMode());
        }

        // Storing the rule as inactive is expected to cancel both alarms and, with no active rule
        // left, make the service stop itself.
        rule.setActive(false);
        store(rule);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void intervalThatEndedEarlierTodayFiresOnlyItsEndNow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The default zone's offset is set so local time is now noon, give or take the current
        // seconds. For example, at 09:30 UTC the minutes are 570 and the offset is (720 - 570)
        // minutes, or +2:30. That makes 10 to 11 AM an interval that ended an hour ago.
        TimeZone.setDefault(new SimpleTimeZone((12 * 60 - minutes) * 60000, "Noon"));
        try {
            store(interval("10:00 AM", "11:00 AM", Rule.VIB, true));
            start();
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
            assertEquals(2, alarms.size());
            for (ScheduledAlarm alarm : alarms) {
                // Only the alarm carrying currCode, the end alarm, may be due now; the start alarm
                // must be set for a later time.
                boolean firesNow = alarm.getTriggerAtMs() <= System.currentTimeMillis();
                assertEquals(shadowOf(alarm.operation).getSavedIntent().hasExtra("currCode"), firesNow);
            }
        } finally {
            // TimeZone.setDefault changes the zone for the whole JVM, so it is restored even when
            // an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void ruleChangesWhileRunningArePickedUpAndNoActiveRuleStopsIt() throws Exception {
        store(battery(20, Rule.VIB, true));
        RuleExecutioner service = start();
        // A rule stored while the service runs must be picked up without a restart; joinThreads
        // waits for any thread that the change started.
        store(contact("Dana", "501234567", Rule.MUTE, true));
        joinThreads(service);
        ring("+972501234567");
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());

        // Removing every rule leaves none active, which is expected to make the service stop
        // itself.
        prefs(Rule.RULES_PREF).edit().clear().commit();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rulesTurnedOffAndOnAgainWhileRunningStillFire() throws Exception {
        Rule battery = store(battery(20, Rule.VIB, true));
        Rule contact = store(contact("Dana", "501234567", Rule.MUTE, true));
        RuleExecutioner service = start();
        // Each rule is switched off and then on again, stored and joined after every change, so
        // both end up active.
        for (Rule rule : new Rule[]{battery, battery, contact, contact}) {
            rule.setActive(!rule.isActive());
            store(rule);
            joinThreads(service);
        }
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20));
        assertEquals(RINGER_MODE_VIBRATE, audio.getRingerMode());
        ring("+972501234567");
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void bootStartsTheService() {
        // The boot broadcast is expected to start RuleExecutioner; getNextStartedService returns
        // the intent that the shadow recorded.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(RuleExecutioner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
