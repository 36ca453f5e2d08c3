/*
 * Lets the user name a place, give it a radius and pick its centre by tapping a map, then stores
 * it as a geofence in the "locationsPref" preferences under its name. On creation it asks for fine
 * location permission. Once permission is granted it requests a fix from GPS or the network
 * provider, chosen by the "useGPS" setting, and the first fix stops the updates and moves the map
 * camera there. The latitude and longitude fields are shared by the fix, map taps and the camera
 * code. Only a map tap sets tappedLatLng, which saving requires, so the user must fill both
 * fields, tap, then save.
 */
package com.drarirel.autoprofile.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.utils.DialogManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.melnykov.fab.FloatingActionButton;

/**
 * Add new location page, get current location if possible
 */
public class AddLocationActivity extends FragmentActivity implements View.OnClickListener, LocationListener,
        GoogleMap.OnMapClickListener, PermissionListener {

    /**
     * Fill colour of the radius circle: alpha 50 of 255, about 20% opacity, so the map stays
     * visible under it.
     */
    public static final int defaultColor = Color.argb(50, 30, 136, 229);

    EditText txtLocName, txtRadius;
    Button btnSaveLocation;
    FloatingActionButton fabGetLocation;

    LocationManager locationManager;
    /**
     * setUpMap reads 0.0 in either coordinate as no known position.
     */
    double latitude = 0.0, longitude = 0.0;
    SharedPreferences locationPref, settingsPref;
    GeoFence tempGeoFence;
    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    private LatLng tappedLatLng;
    /**
     * Chooses the provider getCurrentLocation asks: GPS when true, network otherwise.
     */
    private boolean useGPS;

    DexterBuilder permissionBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = findViewById(R.id.toolbarTemp);
        toolbar.setTitle("Add Location");
        toolbar.setTitleTextColor(Color.WHITE);

        txtLocName = findViewById(R.id.txtLocName);
        txtRadius = findViewById(R.id.txtRadius);

        btnSaveLocation = findViewById(R.id.btnSaveLocation);

        fabGetLocation = findViewById(R.id.fab_get_location);

        btnSaveLocation.setOnClickListener(this);
        fabGetLocation.setOnClickListener(this);

        // The builder must exist before getLocationPermission calls check on it.
        initializePermissionBuilder();

        getLocationPermission();

        // The map is set up straight away; with no fix yet, setUpMap shows the whole world at zoom
        // 0.
        setUpMapIfNeeded();

    }

    private void initializePermissionBuilder() {
        // This activity is the listener, so the result arrives in onPermissionGranted,
        // onPermissionDenied or onPermissionRationaleShouldBeShown.
        permissionBuilder = Dexter.withActivity(this)
                .withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(this);

    }

    private void getLocationPermission() {
        permissionBuilder.check();
    }

    private void loadSettings() {
        if (settingsPref == null) {
            settingsPref = getSharedPreferences("settingsPref", Context.MODE_PRIVATE);
        }
        // Defaults to GPS when the setting has never been saved.
        useGPS = settingsPref.getBoolean("useGPS", true);
    }

    @SuppressLint("MissingPermission")
    // permission already asked
    private void getCurrentLocation() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }

        loadSettings();

        // If the chosen provider is off, no request is made and the user is pointed to system
        // location settings; the other provider is not tried.
        if (useGPS) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showEnableLocationDialog();
            } else {
                // Asks for updates at most every 1000 ms and 1 metre, but onLocationChanged
                // removes them after the first fix, so in effect this asks for one position.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
            }
        } else {// use network provider
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                showEnableLocationDialog();
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
            }
        }

    }

    private void showEnableLocationDialog() {
        // Settings only opens the system location page and Cancel just closes the dialog; neither
        // requests a position.
        new AlertDialog.Builder(this).setMessage("Location is turned off, turn on Location service").setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A request still waiting for its first fix is dropped with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly
     * installed). When the map has not been instantiated yet it is requested asynchronously,
     * otherwise {@link #setUpMap()} is called directly.
     * <p>
     * If it isn't installed {@link SupportMapFragment} (and
     * {@link com.google.android.gms.maps.MapView MapView}) will show a prompt for the user to
     * install/update the Google Play services APK on their device.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            // The map arrives later on a callback; until then mMap stays null and no map click
            // listener is registered, so onMapClick cannot run.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    if (mMap != null) {
                        mMap.setOnMapClickListener(AddLocationActivity.this);
                        // The camera uses whatever coordinates are stored when the map becomes
                        // ready, so a fix that arrived earlier is still applied.
                        setUpMap();
                    }
                }
            });
        } else {
            // The map already exists, as when onLocationChanged calls back in, so the camera moves
            // at once.
            mMap.setOnMapClickListener(this);
            setUpMap();
        }
    }

    /**
     * Moves the camera to the current coordinates, fully zoomed out when none are known.
     * <p>
     * Must only be called when {@link #mMap} is not null.
     */
    private void setUpMap() {
        // Example: a fix at 48.85, 2.35 zooms to 16.5, street level; before any fix both are 0.0
        // and zoom 0 shows the whole map. Either animation lasts 4000 ms.
        if (latitude != 0.0 && longitude != 0.0) {
            mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16.5f), 4000, null);
        } else {
            mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 0), 4000, null);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnSaveLocation) {

            String title = txtLocName.getText().toString().trim();
            String radius = txtRadius.getText().toString().trim();

            // Both fields are checked first, and a missing tap is reported only once they are
            // filled.
            if (title.length() == 0 || radius.length() == 0) {
                Toast.makeText(this, "Please fill all the fields", Toast.LENGTH_SHORT).show();
            } else {
                if (tappedLatLng == null) {
                    Toast.makeText(this, "Tap on required location on map to create location", Toast.LENGTH_LONG).show();
                } else {
                    // Uses the last tapped point, not the GPS fix, because only a tap sets it.
                    tempGeoFence = new GeoFence(tappedLatLng.latitude, tappedLatLng.longitude, Double.valueOf(radius), title);

                    if (locationPref == null) {
                        locationPref = getSharedPreferences("locationsPref", Context.MODE_PRIVATE);
                    }
                    // Names are the storage keys, so a second location with the same name is
                    // refused rather than overwriting the first.
                    if (locationPref.contains(tempGeoFence.getName())) {
                        Toast.makeText(this, "You already saved location with the same name", Toast.LENGTH_SHORT).show();
                    } else {
                        SharedPreferences.Editor editor = locationPref.edit();
                        editor.putString(tempGeoFence.getName(), tempGeoFence.pack());
                        // commit writes synchronously and returns whether it succeeded, which
                        // decides the toast.
                        if (editor.commit()) {
                            Toast.makeText(this, "Location saved successfully", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Failed to save to disk", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } else if (id == R.id.fab_get_location) {
            // Repeats the provider check and requests a new fix, which recentres the camera when
            // it arrives.
            getCurrentLocation();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        String title = txtLocName.getText().toString().trim();
        String radius = txtRadius.getText().toString().trim();

        // Hides the soft keyboard left from editing the fields so it does not cover the map and
        // marker.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // The marker needs the name and the circle needs the radius, so a tap with either empty
        // only shows a message and keeps the previous point.
        if (title.length() == 0 || radius.length() == 0) {
            DialogManager.showMessageWithOK(this, "Please fill all the fields", null);
        } else {
            latitude = latLng.latitude;
            longitude = latLng.longitude;
            tappedLatLng = latLng;
            // Clearing first removes the earlier marker and circle, so only the latest tap is
            // shown. A radius of 100 draws a circle of 100 metres radius, because the Maps API
            // measures it in metres.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(latLng).title(title));

            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(latLng);
            circleOptions.fillColor(defaultColor);
            // Parsed as on save, so a radius like "50.5" is drawn too.
            circleOptions.radius(Double.valueOf(radius));
            mMap.addCircle(circleOptions);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before setUpMapIfNeeded so that setUpMap zooms to it.
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        setUpMapIfNeeded();

        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager != null) {
            // Removing the listener after the first fix moves the camera once and keeps it from
            // being pulled back while the user picks a point.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        // No need to check for permission, it is requested on creation
        getCurrentLocation();
    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        // Starts the location request as soon as permission is available.
        getCurrentLocation();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        // After an ordinary denial this is true, and OK asks again. After a denial with never ask
        // again it is false, and OK closes the screen, since the system dialog can no longer be
        // shown.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            DialogManager.showMessageWithOK(this, getString(R.string.loc_denied_first_time_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getLocationPermission();
                }
            });
        } else {
            DialogManager.showMessageWithOK(this, getString(R.string.loc_denied_for_ever_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // Goes straight on to the system permission dialog without a custom explanation.
        token.continuePermissionRequest();
    }
}
