/*
 * Tests the rules list screen. It covers the rows built from stored rules, the first-run dialog,
 * the row switch that saves the active flag and starts or stops RuleExecutioner, the long-press
 * menu for edit and delete, the options menu and the Do Not Disturb prompt. Rules are seeded with
 * TestRules.store before an activity is opened, so the new activity lists them. open() marks the
 * first run as done, so its dialog stays out of the way.
 */
package com.drarirel.autoprofile.activities;

import static com.drarirel.autoprofile.TestRules.battery;
import static com.drarirel.autoprofile.TestRules.contact;
import static com.drarirel.autoprofile.TestRules.prefs;
import static com.drarirel.autoprofile.TestRules.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.background.RuleExecutioner;
import com.drarirel.autoprofile.models.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        // Sets fistTime to false so the first-run dialog is not shown; firstRunDialogShowsOnce
        // leaves it unset to see that dialog.
        prefs(Rule.SETTINGS_PREF).edit().putBoolean("fistTime", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static View row(MainActivity activity, int position) {
        // getChildAt counts the rows on screen, so position 0 is the first rule while the list is
        // not scrolled.
        return ((ListView) activity.findViewById(R.id.listViewRoles)).getChildAt(position);
    }

    @Test
    public void listShowsStoredRulesWithIconsOrTheEmptyText() {
        MainActivity empty = open();
        // With nothing stored, the empty-list text is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_rules_text).getVisibility());

        Rule rule = store(battery(20, Rule.VIB, false));
        // A new activity is opened after storing, and its list must show the stored rule.
        MainActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.no_rules_text).getVisibility());
        View row = row(activity, 0);
        assertEquals(rule.getDescription(), ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
        // The drawable's source resource shows which icons the row chose for a battery condition
        // and a vibration result.
        assertEquals(R.mipmap.ic_battery_unknown_black_36dp,
                shadowOf(((ImageView) row.findViewById(R.id.iv_condition)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.vib_48dp,
                shadowOf(((ImageView) row.findViewById(R.id.iv_results)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void firstRunDialogShowsOnce() {
        // No fistTime value is set here, so the first launch shows the dialog and the second does
        // not.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("As this is your first use, feel free to check Settings page.", message(ShadowDialog.getLatestDialog()));
        // Cleared so a dialog left from the first launch cannot answer the null check.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rowSwitchStoresTheRuleAndStartsOrStopsTheService() {
        Rule rule = store(battery(20, Rule.VIB, false));
        MainActivity activity = open();
        SwitchCompat switchActivate = row(activity, 0).findViewById(R.id.switch_activate);

        // Turning the switch on stores the rule again as active and starts the service.
        switchActivate.performClick();
        Rule stored = new Rule();
        stored.unPack(prefs(Rule.RULES_PREF).getString(rule.getDescription(), null));
        assertTrue(stored.isActive());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RuleExecutioner.class.getName(), started.getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        // Lists the started service as running before the switch is turned off, the case where a
        // stop is expected.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        switchActivate.performClick();
        assertEquals(RuleExecutioner.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Long-presses the row, then picks the item of the rule menu that pops up. */
    private static void pickFromRuleMenu(MainActivity activity, int item) {
        ListView list = activity.findViewById(R.id.listViewRoles);
        // The long-click listener is called directly for row 0, as a long press would call it.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu opens in a new window, so the newest root view is searched for its list.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        // Item 0 is edit and item 1 is delete, as the test below shows.
        menu.performItemClick(null, item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search that returns the first ListView found, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void longPressEditsOrDeletesAnInactiveRuleOnly() {
        Rule rule = store(battery(20, Rule.VIB, false));
        MainActivity activity = open();
        pickFromRuleMenu(activity, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddRuleActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("EditMode", false));
        assertEquals(rule.pack(), edit.getStringExtra("RuleToEdit"));

        pickFromRuleMenu(activity, 1);
        // Delete asks for confirmation, and button1 is its positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs(Rule.RULES_PREF).contains(rule.getDescription()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_rules_text).getVisibility());

        // An active rule must be refused by the menu with a toast and stay stored.
        Rule active = store(contact("Dana", "501234567", Rule.MUTE, true));
        MainActivity again = open();
        pickFromRuleMenu(again, 1);
        assertEquals("You can not delete nor edit an active rule!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs(Rule.RULES_PREF).contains(active.getDescription()));
    }

    @Test
    public void menuOpensSettingsHelpAndAbout() {
        MainActivity activity = open();
        int[] items = {R.id.action_settings, R.id.action_help, R.id.action_about};
        Class<?>[] screens = {SettingsActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each menu item is clicked and the started activity is read right away, so the three
            // results come back in order.
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(new ComponentName(app, screens[i]), shadowOf(activity).getNextStartedActivity().getComponent());
        }
    }

    @Test
    public void doNotDisturbPromptShowsWhenAccessIsMissingAndRulesExist() {
        store(battery(20, Rule.VIB, false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        open();
        // With access granted and a rule stored, no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        open();
        // Without access, the stored rule makes the prompt appear, and its message names Do Not
        // Disturb in quotes.
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("\"Do Not Disturb\""));
    }
}
