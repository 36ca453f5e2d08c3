/*
 * Tests the screen that creates a named geofence. It gets a location fix on request, lets a map
 * tap place the centre, and saves the fence into the locations store. Setup grants fine location,
 * sets useGPS to false, enables both providers and shows the activity. Fixes are pushed through
 * TestRules.fix, and stored fences are read back with GeoFence.unPack.
 */
package com.drarirel.autoprofile.activities;

import static com.drarirel.autoprofile.TestRules.fix;
import static com.drarirel.autoprofile.TestRules.locationOn;
import static com.drarirel.autoprofile.TestRules.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddLocationActivityTest {

    private LocationManager locationManager;
    private ActivityController<AddLocationActivity> controller;
    private AddLocationActivity activity;

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With useGPS false the activity is expected to ask only the network provider, which the
        // first test checks.
        prefs(Rule.SETTINGS_PREF).edit().putBoolean("useGPS", false).commit();
        locationManager = locationOn();
        controller = Robolectric.buildActivity(AddLocationActivity.class).setup().visible();
        activity = controller.get();
        // Idles so anything the activity posted while starting has run before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(String name, String radius) {
        ((EditText) activity.findViewById(R.id.txtLocName)).setText(name);
        ((EditText) activity.findViewById(R.id.txtRadius)).setText(radius);
    }

    /** Taps the middle of the map, where the camera points. */
    private void tapMap() {
        View map = activity.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the view's centre, both with one timestamp, make a single tap
        // at the point the camera looks at.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        }
    }

    private void save() {
        activity.findViewById(R.id.btnSaveLocation).performClick();
    }

    @Test
    public void locationButtonAsksTheSettingsProviderAndTakesTheFirstFix() {
        // This fix is sent before the button is pressed, ahead of the request the assertions below
        // look for.
        fix(LocationManager.NETWORK_PROVIDER, 31.0, 35.0);
        activity.findViewById(R.id.fab_get_location).performClick();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        fix(LocationManager.NETWORK_PROVIDER, 32.0853, 34.7818);
        assertEquals(32.0853, activity.latitude, 0);
        assertEquals(34.7818, activity.longitude, 0);
        // Once a fix is delivered the listener is gone, so the request ends after its first
        // answer.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void tapOnTheMapPlacesTheFenceThatSaveStores() {
        fix(LocationManager.NETWORK_PROVIDER, 32.0853, 34.7818);
        fill("Office", "150.5");
        tapMap();
        // The fix requested after the tap must not move the fence: the stored centre below stays
        // at the first fix's point, not at 31, 35.
        activity.findViewById(R.id.fab_get_location).performClick();
        fix(LocationManager.NETWORK_PROVIDER, 31.0, 35.0);
        save();
        GeoFence saved = new GeoFence();
        saved.unPack(prefs(Rule.LOCATIONS_PREF).getString("Office", null));
        // A small tolerance is used since the centre comes from a map tap, not from a typed
        // number.
        assertEquals(32.0853, saved.getLatitude(), 1e-6);
        assertEquals(34.7818, saved.getLongitude(), 1e-6);
        // The radius is parsed from the typed text, so 150.5 must come back exactly.
        assertEquals(150.5, saved.getRadius(), 0);
        assertEquals("Office", saved.getName());
    }

    @Test
    public void leavingBeforeAFixStopsTheLocationRequest() {
        // Destroying the activity before any fix arrives must leave no network listener behind.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void saveRefusesEmptyFieldsNoTapAndATakenName() {
        // The checks are passed one at a time: first empty fields, then the missing tap, then the
        // taken name, and each step meets only the check before it.
        save();
        assertEquals("Please fill all the fields", ShadowToast.getTextOfLatestToast());
        fill("Office", "150");
        save();
        assertEquals("Tap on required location on map to create location", ShadowToast.getTextOfLatestToast());

        String taken = new GeoFence(1, 2, 100, "Office").pack();
        // A fence stored under the same key makes the name check, not the tap check, refuse this
        // save.
        prefs(Rule.LOCATIONS_PREF).edit().putString("Office", taken).commit();
        tapMap();
        save();
        assertEquals("You already saved location with the same name", ShadowToast.getTextOfLatestToast());
        // The stored text is unchanged, so the refused save wrote nothing.
        assertEquals(taken, prefs(Rule.LOCATIONS_PREF).getString("Office", null));
    }
}
