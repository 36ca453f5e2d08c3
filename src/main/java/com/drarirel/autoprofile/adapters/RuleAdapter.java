/*
 * Binds an array of rules to list rows and lets each row's switch turn a rule on or off. Each row
 * shows the rule's description, an icon chosen by its condition code and an icon chosen by its
 * result code. Toggling a switch updates the array entry and stores it in the "rulesPref"
 * preferences under its description. It then starts or stops the RuleExecutioner service,
 * depending on whether any rule is still active. Rendering and saving share the selectedRule
 * field, so saveRules writes only the rule last assigned to it.
 */
package com.drarirel.autoprofile.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.background.RuleExecutioner;
import com.drarirel.autoprofile.models.Rule;

public class RuleAdapter extends ArrayAdapter<Rule> {
    /**
     * The same array given to the superclass; the switch listener writes changes back into it, so
     * anyActiveRules sees the new state.
     */
    Rule[] rules = null;
    Context myContext;
    int layoutResId;
    /**
     * switchActivate and selectedRule are reassigned on every getView call, so they hold whichever
     * row was rendered last, not a particular row.
     */
    SwitchCompat switchActivate;
    Rule selectedRule;

    public RuleAdapter(Context context, int layoutResourceId, Rule[] rules) {
        super(context, layoutResourceId, rules);
        this.myContext = context;
        this.layoutResId = layoutResourceId;
        this.rules = rules;
    }

    @Override
    public Rule getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(myContext);
        // A new row is inflated on every call and the recycled row argument is ignored, so each
        // row gets fresh views and a fresh listener.
        final View view = layoutInflater.inflate(layoutResId, parent, false);
        selectedRule = rules[position];
        TextView tvDescription = view.findViewById(R.id.tv_description);
        ImageView ivCondition = view.findViewById(R.id.iv_condition);
        ImageView ivResults = view.findViewById(R.id.iv_results);
        switchActivate = view.findViewById(R.id.switch_activate);
        tvDescription.setText(selectedRule.getDescription());
        // setChecked runs before the listener is attached, so filling in the row never triggers a
        // save.
        switchActivate.setChecked(selectedRule.isActive());
        switchActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-read from the array because the selectedRule field may by now point at a row
                // rendered later; saveRules depends on this assignment.
                selectedRule = rules[position];
                if (isChecked) {
                    selectedRule.setActive(true);
                } else {
                    selectedRule.setActive(false);
                }
                // For an interval rule, the ringer mode at the moment of toggling is stored, and
                // the end-of-interval alarm later restores it. A mode outside the three known ones
                // stores 0, and the end alarm then changes nothing.
                if (selectedRule.getConditionCode() == Rule.INTERVAL) {
                    selectedRule.setCurrModeCode(getCurrModeCode());
                }
                rules[position] = selectedRule;
                // The save comes first: a running RuleExecutioner also sees the change through its
                // preference listener. The service is started or stopped only after that.
                saveRules();
                checkForService();
            }
        });

        // Icons are looked up by resource name at run time; a condition code matching none of the
        // four leaves the layout's default image.
        if (selectedRule.getConditionCode() == Rule.INTERVAL) {
            ivCondition.setImageResource(myContext.getResources().getIdentifier("ic_access_alarm_black_36dp", "mipmap", myContext.getPackageName()));
        }
        if (selectedRule.getConditionCode() == Rule.BATTERY) {
            ivCondition.setImageResource(myContext.getResources().getIdentifier("ic_battery_unknown_black_36dp", "mipmap", myContext.getPackageName()));
        }
        if (selectedRule.getConditionCode() == Rule.CONTACTS) {
            ivCondition.setImageResource(myContext.getResources().getIdentifier("ic_contact_phone_black_36dp", "mipmap", myContext.getPackageName()));
        }
        if (selectedRule.getConditionCode() == Rule.LOC) {
            ivCondition.setImageResource(myContext.getResources().getIdentifier("ic_location_on_black_36dp", "mipmap", myContext.getPackageName()));
        }


        // The result icon follows the same scheme; a result code other than MUTE, SOUND or VIB
        // leaves the default image.
        if (selectedRule.getResCode() == Rule.MUTE) {
            ivResults.setImageResource(myContext.getResources().getIdentifier("mute_48dp", "mipmap", myContext.getPackageName()));
        }

        if (selectedRule.getResCode() == Rule.SOUND) {
            ivResults.setImageResource(myContext.getResources().getIdentifier("sound_48dp", "mipmap", myContext.getPackageName()));
        }

        if (selectedRule.getResCode() == Rule.VIB) {
            ivResults.setImageResource(myContext.getResources().getIdentifier("vib_48dp", "mipmap", myContext.getPackageName()));
        }

        return view;
    }

    /**
     * Writes one key per rule, using the description as key and the packed rule as value. Two
     * rules with the same description share one key, so the later save replaces the earlier one.
     * apply() writes in the background.
     */
    public void saveRules() {
        SharedPreferences sharedPreferences = myContext.getSharedPreferences("rulesPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = sharedPreferences.edit();
        myEditor.putString(selectedRule.getDescription(), selectedRule.pack());
        myEditor.apply();

    }

    /**
     * Starts the service when some rule is active and it is not running, and stops it when no rule
     * is active; errors from either call are ignored.
     */
    private void checkForService() {
        Intent myIntent = new Intent(myContext, RuleExecutioner.class);
        if (anyActiveRules()) {
            if (!isServiceRunning())
                try {
                    myContext.startService(myIntent);
                } catch (Exception e) {
                }
        } else {
            if (isServiceRunning())
                try {
                    myContext.stopService(myIntent);
                } catch (Exception e) {
                }
        }
    }

    /**
     * Returns true at the first active rule; an empty array gives false.
     */
    private boolean anyActiveRules() {
        int records = rules.length;
        if (records != 0) {
            for (int b = 0; b < records; b++) {
                if (rules[b].isActive())
                    return true;
            }
            return false;
        } else
            return false;
    }

    /**
     * Matches running services by substring of the class name, so any service whose name contains
     * "RuleExecutioner" counts as running.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().contains("RuleExecutioner")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the current ringer mode to a rule result code, e.g. RINGER_MODE_VIBRATE gives Rule.VIB;
     * any other mode leaves 0, which MyIntervalReceiver treats as no action.
     */
    private byte getCurrModeCode() {
        AudioManager audioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
        byte modeCode = 0;
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                modeCode = Rule.MUTE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                modeCode = Rule.VIB;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                modeCode = Rule.SOUND;
                break;
        }
        return modeCode;
    }

}
