/*
 * Drives the rule editor through its spinners, buttons and time pickers, and checks the exact
 * packed text it stores under each rule's description. A test contacts provider answers the
 * contact queries. Do Not Disturb access is granted before each test so that result buttons set a
 * result without a prompt. The helpers idle the main looper after each action so posted work has
 * run. The tests cover each condition kind, the checks that refuse a save, edit mode replacing a
 * rule, and the prompt shown when access is missing.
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
import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddRuleActivityTest {

    private AddRuleActivity activity;

    /** The phone's contacts: contact 7, Dana, with one number listed twice and another. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A path that begins with /contacts/ is answered as the lookup of the picked contact,
            // with one row holding its id, phone flag and name; any other query is answered as the
            // phone lookup.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[]{"7", "1", "Dana"});
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA});
            // Only contact id 7 has numbers, and any other id gets an empty cursor; one number is
            // listed twice so the test can check that repeats are dropped.
            if ("7".equals(args[0])) {
                for (String phone : new String[]{"050-123 4567", "052 987-6543", "050-123 4567"}) {
                    phones.addRow(new Object[]{phone});
                }
            }
            return phones;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void grantDoNotDisturbAccess() {
        Context app = RuntimeEnvironment.getApplication();
        // Granted before every test so that a result button sets its result instead of opening the
        // prompt; the last test revokes it.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        // A null intent opens the editor for a new rule, and setup plus visible run the full start
        // lifecycle.
        activity = Robolectric.buildActivity(AddRuleActivity.class, intent).setup().visible().get();
        idle();
    }

    private void choose(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's posted selection callback show the views for the chosen
        // condition.
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void pickTime(int button, int hour, int minute) {
        click(button);
        // The latest dialog is the picker the button just opened; the cast fails if the button
        // showed anything else.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Pressing OK passes the time to the activity's listener as a user would; updateTime alone
        // changes only the dialog.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String stored(String description) {
        return prefs(Rule.RULES_PREF).getString(description, null);
    }

    private void saveBatteryRule(String level) {
        open(null);
        // Position 2 of the conditions spinner is battery, as the edit-mode test confirms by
        // reading position 2 back for a stored battery rule.
        choose(R.id.spinner_conditions, 2);
        type(R.id.txtBatteryLevel, level);
        click(R.id.btnVib);
        click(R.id.btnSaveRule);
    }

    @Test
    public void savesBatteryRule() {
        saveBatteryRule("20");
        // The value is the rule packed with '$' between its fields, with NULL in the unused ones;
        // the key is the description the editor builds.
        assertEquals("5$2$0$0$NULL$NULL$20$NULL$NULL$NULL", stored("When Battery level reaches 20 %. Turn on Vibration Profile."));
        // The activity finishes only after a delay, so the clock is moved 500 ms ahead before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesLocationRuleWithTheSavedFence() {
        GeoFence home = new GeoFence(32.0853, 34.7818, 150, "Home");
        prefs(Rule.LOCATIONS_PREF).edit().putString("Home", home.pack()).commit();
        open(null);
        choose(R.id.spinner_conditions, 1);
        // Choosing the seeded fence puts its packed text, with its own '#' separators, inside the
        // '$'-separated rule.
        choose(R.id.spinner_locations, 1);
        click(R.id.btnSound);
        click(R.id.btnSaveRule);
        assertEquals("7$1$0$0$NULL$NULL$NULL$" + home.pack() + "$NULL$NULL",
                stored("When entering a perimeter of 150.0 meters of location: Home. Turn on Normal Profile."));
    }

    @Test
    public void savesContactRulePickedFromTheContacts() {
        // Registers the test provider for the contacts authority, so the activity's queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        open(null);
        choose(R.id.spinner_conditions, 3);
        click(R.id.btnPickContact);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a picked contact URI ending in 7, which the provider above resolves to one name
        // and three numbers.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Dana", ((TextView) activity.findViewById(R.id.txtContactName)).getText().toString());
        // Spaces and dashes are removed and the repeated number is kept once, giving two numbers
        // joined by '/'.
        assertEquals("0501234567/0529876543", ((TextView) activity.findViewById(R.id.txtContactPhone)).getText().toString());

        click(R.id.btnMute);
        click(R.id.btnSaveRule);
        assertEquals("4$3$0$0$Dana$0501234567/0529876543$NULL$NULL$NULL$NULL",
                stored("When Contact called (Name: Dana and Phone(s): 0501234567/0529876543). Turn on Silent Profile."));
    }

    @Test
    public void savesIntervalRuleEndingNextDay() {
        open(null);
        choose(R.id.spinner_conditions, 4);
        pickTime(R.id.btnPickFrom, 22, 0);
        // 02:30 is earlier than 22:00, so the end falls on the next day.
        pickTime(R.id.btnPickTo, 2, 30);
        click(R.id.btnSound);
        click(R.id.btnSaveRule);
        assertEquals("6$1$0$0$NULL$NULL$NULL$NULL$10:00 PM$02:30 AM",
                stored("During the interval from 10:00 PM to 02:30 AM. Turn on Normal Profile."));
        Calendar start = activity.tempRule.getIntervalStart();
        Calendar end = activity.tempRule.getIntervalEnd();
        // 22:00 to 02:30 the next day is 4.5 hours, or 16,200,000 ms, and a difference of up to
        // one minute is allowed.
        assertEquals(4.5 * 3600000, end.getTimeInMillis() - start.getTimeInMillis(), 60000);
    }

    @Test
    public void refusedRulesLeaveTheStoreAsItWas() {
        prefs(Rule.LOCATIONS_PREF).edit().putString("Home", new GeoFence(1, 2, 100, "Home").pack()).commit();
        saveBatteryRule("20");
        // Counts the rules after one good save; every attempt below must leave this count
        // unchanged.
        int rules = prefs(Rule.RULES_PREF).getAll().size();

        open(null);
        // Saving with nothing chosen is refused.
        click(R.id.btnSaveRule);
        // 101 and 4 are both refused as battery levels, and the second 20 is refused as a copy of
        // the rule already saved, with the toast checked below.
        saveBatteryRule("101");
        saveBatteryRule("4");
        saveBatteryRule("20");
        assertEquals("Error: Same rule already saved.", ShadowToast.getTextOfLatestToast());

        open(null);
        // A location condition with no fence chosen is refused even though a fence is stored.
        choose(R.id.spinner_conditions, 1);
        click(R.id.btnSound);
        click(R.id.btnSaveRule);

        // Each row holds start hour, start minute and end hour, where -1 means no end is picked:
        // the first has no end, the second has equal start and end, and both must be refused.
        for (int[] times : new int[][]{{22, 0, -1}, {22, 0, 22}}) {
            open(null);
            choose(R.id.spinner_conditions, 4);
            pickTime(R.id.btnPickFrom, times[0], times[1]);
            if (times[2] >= 0) pickTime(R.id.btnPickTo, times[2], 0);
            click(R.id.btnSound);
            click(R.id.btnSaveRule);
        }
        assertEquals(rules, prefs(Rule.RULES_PREF).getAll().size());
    }

    @Test
    public void editModeFillsTheViewsAndReplacesTheRule() {
        Rule rule = store(battery(20, Rule.VIB, false));
        // EditMode together with the packed rule makes the editor load that rule instead of
        // starting empty.
        open(new Intent().putExtra("EditMode", true).putExtra("RuleToEdit", rule.pack()));
        // Moves the clock 100 ms ahead so the delayed filling of the views has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_conditions)).getSelectedItemPosition());
        assertEquals("20", ((EditText) activity.findViewById(R.id.txtBatteryLevel)).getText().toString());

        // A second stored rule with level 40 makes the first edit a copy, so that save is refused
        // and the original stays as it was.
        store(battery(40, Rule.VIB, false));
        type(R.id.txtBatteryLevel, "40");
        click(R.id.btnSaveRule);
        assertEquals(rule.pack(), stored(rule.getDescription()));
        type(R.id.txtBatteryLevel, "30");
        click(R.id.btnSaveRule);
        // An edit that is not a copy removes the old description key and stores the rule under its
        // new one.
        assertFalse(prefs(Rule.RULES_PREF).contains(rule.getDescription()));
        assertEquals(battery(30, Rule.VIB, false).pack(), stored("When Battery level reaches 30 %. Turn on Vibration Profile."));
    }

    @Test
    public void resultButtonWithoutDoNotDisturbAccessShowsThePrompt() {
        Context app = RuntimeEnvironment.getApplication();
        // With access revoked, the result button shows the prompt instead of setting a result.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(false);
        open(null);
        click(R.id.btnVib);
        // button1 is the dialog's positive button; pressing it is expected to open the system page
        // for Do Not Disturb access.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // The result code is still 0, so no result was set while access was missing.
        assertEquals(0, activity.tempRule.getResCode());
    }
}
