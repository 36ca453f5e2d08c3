package com.drarirel.autoprofile;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarirel.autoprofile.activities.AddRuleActivity;
import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;

import org.robolectric.RuntimeEnvironment;

/** Rules as the app builds them, stored as AddRuleActivity stores them. */
public final class TestRules {

    private TestRules() {
    }

    public static SharedPreferences prefs(String name) {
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
        rule.setIntervalStart(AddRuleActivity.stringToCalender(from));
        rule.setIntervalEnd(AddRuleActivity.stringToCalender(to));
        return rule;
    }

    public static Rule store(Rule rule) {
        prefs(Rule.RULES_PREF).edit().putString(rule.getDescription(), rule.pack()).commit();
        return rule;
    }
}
