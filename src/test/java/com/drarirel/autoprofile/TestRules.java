/*
 * Builders and helpers shared by the Robolectric tests. rule() sets the condition, result and
 * active flag on a new Rule, and battery, contact, location and interval each add their
 * condition's data on top of it. store() writes a rule into the rules preferences under its
 * description, which is how tests seed what the activities read. locationOn() and fix() drive the
 * shadow LocationManager so that listeners registered by an activity receive fixes.
 */
package com.drarirel.autoprofile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.drarirel.autoprofile.activities.AddRuleActivity;
import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;

import org.robolectric.RuntimeEnvironment;

/** Rules as the app builds them, stored as AddRuleActivity stores them, and location fixes. */
public final class TestRules {

    /**
     * Holds static helpers only and is not meant to be instantiated.
     */
    private TestRules() {
    }

    public static SharedPreferences prefs(String name) {
        // Returns the application's preferences file of that name, so a test reads and writes the
        // same store the code under test opens by that name.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static Rule rule(byte condition, byte result, boolean active) {
        Rule rule = new Rule();
        rule.setConditionCode(condition);
        rule.setResCode(result);
        rule.setActive(active);
        return rule;
    }

    public static Rule battery(int level, byte result, boolean active) {
        Rule rule = rule(Rule.BATTERY, result, active);
        rule.setBatteryLevel(level);
        return rule;
    }

    public static Rule contact(String name, String phones, byte result, boolean active) {
        Rule rule = rule(Rule.CONTACTS, result, active);
        // The contact is changed in place through getTempContact, so this relies on a new Rule
        // already holding a contact object.
        rule.getTempContact().setName(name);
        rule.getTempContact().setPhone(phones);
        return rule;
    }

    public static Rule location(GeoFence fence, byte result, boolean active) {
        Rule rule = rule(Rule.LOC, result, active);
        rule.setTempGeoFence(fence);
        return rule;
    }

    public static Rule interval(String from, String to, byte result, boolean active) {
        Rule rule = rule(Rule.INTERVAL, result, active);
        // Times go through the activity's own stringToCalendar, so from and to must be in the form
        // it parses.
        rule.setIntervalStart(AddRuleActivity.stringToCalendar(from));
        rule.setIntervalEnd(AddRuleActivity.stringToCalendar(to));
        return rule;
    }

    public static Rule store(Rule rule) {
        // The description is the key, so two rules with the same description keep only the last;
        // commit() writes at once, so a read right after sees the rule.
        prefs(Rule.RULES_PREF).edit().putString(rule.getDescription(), rule.pack()).commit();
        return rule;
    }

    /** Turns GPS and network location on, as the user does in the system settings. */
    public static LocationManager locationOn() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled, so a test can use either one without changing this helper.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locationManager;
    }

    /** A fix from the provider, delivered as the system delivers it. */
    public static void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the listeners registered for that provider.
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper runs whatever the delivery posted, so the activity has handled
        // the fix before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
