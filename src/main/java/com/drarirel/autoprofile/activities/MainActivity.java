/*
 * Lists the saved rules from the "rulesPref" preferences in sorted order. From here the user can
 * add a rule, edit or delete an inactive one through a long-press menu, and open the settings,
 * help and about pages. Each time the screen becomes visible, onStart reloads the rules and
 * rebuilds the list, showing the empty-state text when there are none. It also starts the
 * RuleExecutioner service when at least one rule is active and stops it when none is. On launches
 * after the first, when rules exist and Do Not Disturb access is missing, it asks for that access.
 * The list, the popup menu and the delete action all index savedRules by position.
 */
package com.drarirel.autoprofile.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.adapters.RuleAdapter;
import com.drarirel.autoprofile.background.RuleExecutioner;
import com.drarirel.autoprofile.models.Rule;
import com.drarirel.autoprofile.utils.DialogManager;
import com.melnykov.fab.FloatingActionButton;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Main Activity, lists the saved rules
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Lets the anonymous listeners below use the activity as the context for toasts and adapters.
     */
    Activity mActivity;
    /**
     * Explicit intent for the RuleExecutioner service, used both to start and to stop it.
     */
    Intent toService;

    TextView noRulesText;

    RuleAdapter ruleAdapter;

    ListView listViewRoles;

    /**
     * Holds the rules in list order; list and popup positions index into it, so it must be
     * replaced together with the adapter.
     */
    Rule[] savedRules;

    boolean firstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("My Rules");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toService = new Intent(this, RuleExecutioner.class);
        mActivity = this;
    }


    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences settingsPref = getSharedPreferences("settingsPref", MODE_PRIVATE);
        // The first-launch flag lives under the key "fistTime"; reads and writes must use that
        // exact spelling, or the welcome dialog would show on every start.
        firstTime = settingsPref.getBoolean("fistTime", true);

        // Reloaded on every start so that rules added or edited in AddRuleActivity appear on
        // return.
        savedRules = getSavedRules();

        ruleAdapter = new RuleAdapter(this, R.layout.unit_role_full, savedRules);
        ruleAdapter.setNotifyOnChange(true);

        noRulesText = findViewById(R.id.no_rules_text);
        // The empty-state text shares the click handler with the add button, so tapping it also
        // opens the add rule page.
        noRulesText.setOnClickListener(this);
        // Find and set ListView
        listViewRoles = findViewById(R.id.listViewRoles);
        // Bind data to ListView
        listViewRoles.setAdapter(ruleAdapter);
        // Set long click listener
        listViewRoles.setOnItemLongClickListener(this);

        // Custom floating action button
        FloatingActionButton floatingActionButton = findViewById(R.id.FABAdd);
        floatingActionButton.attachToListView(listViewRoles);
        floatingActionButton.setOnClickListener(this);

        // On the very first launch only the welcome dialog is shown, and the Do Not Disturb prompt
        // waits for a later start.
        if (firstTime) {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle("First Time");
            myAlertDialog.setMessage("As this is your first use, feel free to check Settings page.");
            myAlertDialog.setPositiveButton("Ok", null);
            myAlertDialog.show();
            // apply updates the in-memory value at once and writes to disk in the background.
            settingsPref.edit().putBoolean("fistTime", false).apply();
        } else {
            if (!isNotificationPolicyAccessPermissionGranted()) {
                // Asking only when rules exist avoids prompting a user who has nothing to run yet.
                if (savedRules != null && savedRules.length > 0) {
                    getNotificationPolicyAccessPermission();
                }
            }
        }

        if (savedRules.length == 0) {
            noRulesText.setVisibility(View.VISIBLE);
        } else {
            noRulesText.setVisibility(View.GONE);
        }
        // Runs after the rules are loaded because it decides from savedRules.
        checkForService();
    }

    public boolean isNotificationPolicyAccessPermissionGranted() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return notificationManager.isNotificationPolicyAccessGranted();
        }
        return true;// older units do not have this option
    }

    public void getNotificationPolicyAccessPermission() {
        DialogManager.showMessageWithOK(this, "You need to grant Auto Profile \"Do Not Disturb\" mode permission to be able to execute rules during this mode.",
                new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                    }
                });
    }


    // get saved rules
    private Rule[] getSavedRules() {
        // Keys are rule descriptions and values are packed rule strings. An empty store gives a
        // zero-length array, never null. Sorting orders the list by the packed text: values
        // starting with "a" and "b" put the "a" rule at index 0.
        SharedPreferences sharedPreferences = getSharedPreferences("rulesPref", MODE_PRIVATE);
        Map<String, ?> mapRules = sharedPreferences.getAll();
        int arrSize = mapRules.size();
        Rule[] arrRules = new Rule[arrSize];
        String[] arrString = new String[arrSize];
        Set<? extends Map.Entry<String, ?>> set = mapRules.entrySet();
        int i = 0;
        // put elements into array to sort them
        for (Map.Entry<String, ?> entry : set) {
            // Each stored value is read in its string form. The map's iteration order is
            // unspecified, so the sort is what makes the order stable.
            arrString[i] = entry.getValue().toString();
            i++;
        }
        Arrays.sort(arrString);
        for (i = 0; i < arrSize; i++) {
            arrRules[i] = new Rule();
            arrRules[i].unPack(arrString[i]);
        }
        return arrRules;
    }

    private void checkForService() {
        // Keeps the service in line with the rules: start it when at least one rule is active and
        // it is not running, stop it when none is active and it is running. Failures to start or
        // stop are ignored.
        if (anyActiveRules()) {
            // check if service is running
            if (!isServiceRunning()) {
                try {
                    startService(toService);
                } catch (Exception ex) {
                    // ignored
                }
            }
        } else {
            if (isServiceRunning()) {
                try {
                    stopService(toService);
                } catch (Exception ex) {
                    // ignored
                }
            }
        }
    }

    private boolean anyActiveRules() {
        int size = savedRules.length;
        if (size == 0) {
            return false;
        } else {
            for (Rule rule : savedRules) {
                if (rule.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Matches any running service whose class name contains "RuleExecutioner";
        // Integer.MAX_VALUE asks for the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().contains("RuleExecutioner")) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will automatically handle clicks on
        // the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean handled = true;

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else {
            // Items not handled here fall back to the default handling, and its result is
            // returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        // get add new role page
        Intent intent = new Intent(this, AddRuleActivity.class);
        // Reached from both the add button and the empty-state text, so no view id is checked.
        startActivity(intent);
    }

    /**
     * Long click, show rule options menu
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // Returning true consumes the long press, so no item click follows.
        showPopupMenu(view, position);
        return true;
    }

    /**
     * The position is captured when the dialog opens and read when Yes is pressed.
     */
    private void showDeleteDialog(final int position) {
        DialogInterface.OnClickListener deleteAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // remove the rule from storage
                SharedPreferences rulesPref = getSharedPreferences("rulesPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = rulesPref.edit();

                // Rules are stored under their description, so this removes that rule's entry; if
                // commit fails, nothing on screen changes.
                if (editor.remove(savedRules[position].getDescription()).commit()) {
                    // update adapter
                    Toast.makeText(mActivity, "Rule deleted successfully", Toast.LENGTH_SHORT).show();
                    // After a delete, both the array and the adapter are rebuilt from storage, so
                    // positions match the new list.
                    savedRules = getSavedRules();
                    ruleAdapter = new RuleAdapter(mActivity, R.layout.unit_role_full, savedRules);
                    listViewRoles.setAdapter(ruleAdapter);
                    ruleAdapter.notifyDataSetChanged();
                    if (savedRules.length == 0) {
                        noRulesText.setVisibility(View.VISIBLE);
                    } else {
                        noRulesText.setVisibility(View.GONE);
                    }
                }

            }
        };

        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("Delete");
        myAlertDialog.setMessage("Are you sure you want to delete this rule?");
        myAlertDialog.setPositiveButton("Yes", deleteAction);
        myAlertDialog.setNegativeButton("No", null);
        myAlertDialog.show();
    }


    private void showPopupMenu(View view, int pos) {
        // inflate menu
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_rule, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(pos));
        popup.show();
    }

    /**
     * Remembers the list position the popup was opened for; the no-argument constructor leaves it
     * at 0.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private int position;

        public MyMenuItemClickListener() {
            super();
        }

        public MyMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean handled = true;
            // Active rules can be neither edited nor deleted, and the click is then reported as
            // unhandled.
            if (savedRules[position].isActive()) {
                Toast.makeText(mActivity, "You can not delete nor edit an active rule!", Toast.LENGTH_SHORT).show();
                handled = false;
            } else {
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        showDeleteDialog(position);
                        break;
                    case R.id.action_edit:
                        Intent intent = new Intent(getApplicationContext(), AddRuleActivity.class);
                        // AddRuleActivity receives the edit flag and the packed rule; the list
                        // shows the change when onStart reloads on return.
                        intent.putExtra("EditMode", true);
                        intent.putExtra("RuleToEdit", savedRules[position].pack());
                        startActivity(intent);
                        break;
                    default:
                        handled = false;
                        break;
                }
            }
            return handled;
        }
    }
}
