/*
 * Checks that each of the About screen's three buttons starts the expected intent: a view intent
 * for the store page, a mail intent wrapped in a chooser, and a view intent for the social page.
 * getNextStartedActivity consumes started intents one at a time in order, so each click must stay
 * paired with its read.
 */
package com.drarirel.autoprofile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drarirel.autoprofile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void buttonsOpenTheStorePageMailAndFacebook() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        activity.findViewById(R.id.btnRateUs).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.drarirel.autoprofile", rate.getDataString());

        activity.findViewById(R.id.btnGmail).performClick();
        // The mail button starts a chooser, so the SENDTO intent is taken from its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart drops the mailto scheme and leaves only the address.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Auto Profile", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.btnFb).performClick();
        assertEquals("https://www.facebook.com/example.page", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
