/*
 * Robolectric tests of SettingsActivity. Each test commits values to the preference files, builds
 * the activity through setup, then works its widgets and checks the files again. Assertions on
 * saved settings come only after controller.pause().stop(), because the first test expects edits
 * to be stored when the activity stops. Dialog answers go through answer, which clicks a button on
 * the latest dialog and drains the main looper so the click's effects have run before the asserts.
 */
package com.drarirel.autoprofile.activities;

import static com.drarirel.autoprofile.TestRules.battery;
import static com.drarirel.autoprofile.TestRules.prefs;
import static com.drarirel.autoprofile.TestRules.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.RadioButton;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Handle on the settings preference file that the activity is expected to read at setup and
     * write on stop; values committed here before setup are what the widgets should show.
     */
    private final SharedPreferences settings = prefs(Rule.SETTINGS_PREF);

    private static String text(SettingsActivity activity, int id) {
        // Casts to EditText, so id must name an EditText in the activity's layout; any other view
        // fails the test with a ClassCastException.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(SettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * button is an AlertDialog button id: android.R.id.button1 is the positive answer and button2
     * the negative one.
     */
    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Idling the main looper runs whatever the click posted, so the caller's next assertion
        // sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsStoredValuesAndStoresChangesWhenItStops() {
        // commit writes synchronously, so the values are in place before setup reads them.
        settings.edit().putBoolean("useGPS", true).putInt("minDistance", 500).putInt("minTime", 30)
                .putString("password", "999").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioGPS)).isChecked());
        assertEquals("500", text(activity, R.id.txtMinDistance));
        assertEquals("30", text(activity, R.id.txtMinTime));
        assertEquals("999", text(activity, R.id.txtPassword));
        // No SMSFeature key was stored, so the switch is expected to show off.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switchActiveSMS)).isChecked());

        // Choosing the network radio is expected to store useGPS as false.
        activity.findViewById(R.id.radioNetwork).performClick();
        type(activity, R.id.txtMinDistance, "300");
        type(activity, R.id.txtMinTime, "10");
        type(activity, R.id.txtPassword, "4321");
        // The typed strings "300" and "10" are expected to come back through getInt, so the
        // activity must store them as ints, not as text.
        controller.pause().stop();
        assertFalse(settings.getBoolean("useGPS", true));
        assertEquals(300, settings.getInt("minDistance", 0));
        assertEquals(10, settings.getInt("minTime", 0));
        assertEquals("4321", settings.getString("password", null));
        // The default passed here is true, so reading false proves the activity wrote SMSFeature
        // even though the switch was never touched.
        assertFalse(settings.getBoolean("SMSFeature", true));
    }

    @Test
    public void withNothingStoredShowsTheDefaultsThatTheServiceUses() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioGPS)).isChecked());
        // With an empty settings file the activity is expected to show GPS, 200 and 15.
        assertEquals("200", text(activity, R.id.txtMinDistance));
        assertEquals("15", text(activity, R.id.txtMinTime));
    }

    @Test
    public void smsSwitchWithSmsPermissionsTurnsSmsControlOn() {
        // With both SMS permissions already granted, one click on the switch is expected to enable
        // SMS control; idle lets posted work finish before the activity stops.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.switchActiveSMS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        assertTrue(settings.getBoolean("SMSFeature", false));
        // No password was typed, so the stored value must be the empty string; an absent key would
        // return the null default and fail.
        assertEquals("", settings.getString("password", null));
    }

    @Test
    public void deleteAllRulesAndLocationsAfterYes() {
        // One battery rule gives the rules file a single entry, so the negative answer can be seen
        // to keep it.
        store(battery(20, Rule.VIB, false));
        prefs(Rule.LOCATIONS_PREF).edit().putString("Home", new GeoFence(1, 2, 100, "Home").pack()).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.btnDelAllRules).performClick();
        // button2 declines, so the count stays at 1.
        answer(android.R.id.button2);
        assertEquals(1, prefs(Rule.RULES_PREF).getAll().size());
        activity.findViewById(R.id.btnDelAllRules).performClick();
        // button1 confirms, and the rules file must then be empty.
        answer(android.R.id.button1);
        assertTrue(prefs(Rule.RULES_PREF).getAll().isEmpty());

        activity.findViewById(R.id.btnDelAllLoc).performClick();
        answer(android.R.id.button1);
        // The Home geofence stored above must be gone after a confirmed delete.
        assertTrue(prefs(Rule.LOCATIONS_PREF).getAll().isEmpty());
    }

    @Test
    public void addLocationOpensFromSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.btnAddLoc).performClick();
        // getNextStartedActivity returns the intent the shadow recorded, whose component must be
        // AddLocationActivity.
        assertEquals(new ComponentName(activity, AddLocationActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
