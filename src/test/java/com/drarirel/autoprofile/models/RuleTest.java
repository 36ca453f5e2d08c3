/*
 * Checks that an interval rule packed to a string and unpacked into a new Rule keeps 12:05 AM as
 * hour 0 and 12:30 PM as hour 12, and that its description still reads in 12-hour form.
 */
package com.drarirel.autoprofile.models;

import static com.drarirel.autoprofile.TestRules.interval;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class RuleTest {

    @Test
    public void intervalAroundTwelveSurvivesPackAndUnpack() {
        Rule rule = new Rule();
        rule.unPack(interval("12:05 AM", "12:30 PM", Rule.MUTE, true).pack());
        assertEquals(0, rule.getIntervalStart().get(Calendar.HOUR_OF_DAY));
        assertEquals(5, rule.getIntervalStart().get(Calendar.MINUTE));
        assertEquals(12, rule.getIntervalEnd().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, rule.getIntervalEnd().get(Calendar.MINUTE));
        assertEquals("During the interval from 12:05 AM to 12:30 PM. Turn on Silent Profile.", rule.getDescription());
    }
}
