/*
 * Builds one rule from a chosen condition (a saved location, a battery level, a contact or a time
 * interval) and a chosen result (sound, vibrate or mute), then stores the rule's packed text in
 * the "rulesPref" preferences with its description as the key. Clicks, the condition spinner
 * listener and the battery TextWatcher fill the shared tempRule, while the time pickers only write
 * text that the save branch parses later. The save button checks tempRule and the visible inputs
 * before writing. In edit mode the rule from the starting intent is unpacked into ruleToEdit and
 * pushed into the views shortly after setup, so the normal listeners fill tempRule. Contact
 * picking first runs a two-permission Dexter check, and the result buttons require notification
 * policy access on Android M and above.
 */
package com.drarirel.autoprofile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.models.GeoFence;
import com.drarirel.autoprofile.models.Rule;
import com.drarirel.autoprofile.utils.DialogManager;
import com.gc.materialdesign.widgets.SnackBar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The activity is itself the click listener for every button, the TextWatcher for the battery
 * field and the Dexter listener, so all of these callbacks share tempRule and the view fields.
 */
public class AddRuleActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher, PermissionListener, MultiplePermissionsListener {

    /**
     * Request code that pickContact passes to startActivityForResult and that onActivityResult
     * matches to recognise the contact picker's reply.
     */
    private static final int CONTACT_REQUEST = 0;
    /**
     * Holds the "locationsPref" store, whose keys are location names and whose values are packed
     * GeoFence strings that loadSavedLocations unpacks.
     */
    SharedPreferences locationPref;
    Spinner spinnerConditions;
    Spinner spinnerLocations;
    /**
     * Adapter over locationsNames, so index 0 is always the placeholder entry and locations start
     * at index 1.
     */
    ArrayAdapter<String> spinnerLocationAdapter;
    /**
     * Built from R.array.conditions; the spinner listener and fillConditionViews both map
     * positions 1 to 4 to conditions, so the array's order must stay in step with those switches.
     */
    ArrayAdapter<CharSequence> spinnerConditionAdapter;
    //    Views
    EditText txtContactName, txtContactPhone, txtBatteryLevel;
    /**
     * btnPickFrom and btnPickTo open time pickers, btnPickContact starts the permission check, and
     * btnSaveRule runs validation and storage.
     */
    Button btnPickContact, btnSaveRule, btnPickFrom, btnPickTo;
    /**
     * The three result buttons; changeBtnColor keeps exactly one of them coloured as selected.
     */
    FancyButton btnVib, btnMute, btnSound;
    /**
     * Containers for each condition's inputs; ShowLayoutWithId keeps at most one of them visible.
     */
    RelativeLayout layoutLocation, layoutBattery, layoutContacts, layoutInterval;
    /**
     * txtFrom and txtTo hold picked times as text, and tvHint turns red while the battery input is
     * out of range.
     */
    TextView txtFrom, txtTo, tvHint;
    //     Objects
    DexterBuilder permissionBuilder;
    /**
     * Lets the anonymous spinner listener build dialogs with the activity, since this inside it
     * refers to the listener.
     */
    Activity mActivity;
    //    colors
    public static final int defaultColor = Color.rgb(30, 136, 229);
    public static final int pressedColor = Color.rgb(22, 109, 186);
    public static final int selectedColor = Color.rgb(13, 193, 67);
    /**
     * Only used to read the current hour and minute that each time picker opens with.
     */
    GregorianCalendar currentTime;
    //    Prep edit mode vars
    boolean inEditMode;

    /**
     * The rule being edited, unpacked from the "RuleToEdit" extra; it is only read, to pre-fill
     * views and to find the old preference key.
     */
    Rule ruleToEdit;
    /**
     * Working rule that gathers the user's choices; at save its pack() text becomes the stored
     * value and its getDescription() the key.
     */
    Rule tempRule;
    //    Saved locations
    GeoFence[] savedLocations;
    /**
     * Placeholder first, then the location names read once from preferences when the activity
     * starts.
     */
    ArrayList<String> locationsNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rule);

        initializePermissionBuilder();
        initializeComponents();
        // The condition layouts must be found before initializeViews, because several views are
        // looked up inside them rather than in the whole activity.
        InitiateSettingsLayouts();
        initializeViews();
        // Adapters and listeners must be attached before edit mode, since pre-filling relies on
        // the spinner listener, onClick and the battery TextWatcher.
        prepViews();
        if (inEditMode) prepEditMode();
    }

    /**
     * Fills the views 100 ms later through a Handler and relies on the ordinary listeners: setting
     * the spinner selection drives onItemSelected, which sets tempRule's condition code and shows
     * the matching layout, and callOnClick on a result button runs onClick, which sets the result
     * code.
     */
    private void prepEditMode() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The condition is filled first so its layout is selected; the result is filled
                // independently of it.
                fillConditionViews();
                fillResultViews();
            }

            // Interval times are shown as "hh:mm AM/PM" text, the same format that save parses
            // back with stringToCalendar.
            private void fillIntervalViews() {
                txtFrom.setText(calendarToString(ruleToEdit.getIntervalStart()));
                txtTo.setText(calendarToString(ruleToEdit.getIntervalEnd()));
            }

            // Name and phone are copied straight into tempRule because only the contact picker
            // otherwise sets them; the text fields are never read back into tempRule.
            private void fillContactsViews() {
                tempRule.getTempContact().setName(ruleToEdit.getTempContact().getName());
                tempRule.getTempContact().setPhone(ruleToEdit.getTempContact().getPhone());
                txtContactName.setText(ruleToEdit.getTempContact().getName());
                txtContactPhone.setText(ruleToEdit.getTempContact().getPhone());
            }

            private void fillBatteryViews() {
                // setText fires afterTextChanged, which checks the range and stores the level in
                // tempRule, so an out-of-range stored level ends up as 0.
                txtBatteryLevel.setText(String.valueOf(ruleToEdit.getBatteryLevel()));
            }

            // Matches the stored location name exactly against the spinner entries; when nothing
            // matches, the spinner stays on the placeholder and save rejects the rule.
            private void fillLocViews() {
                String locTitle = ruleToEdit.getTempGeoFence().getName();
                final int size = locationsNames.size();
                for (int i = 0; i < size; i++) {
                    if (locationsNames.get(i).equals(locTitle)) {
                        spinnerLocations.setSelection(i);
                        break;
                    }
                }
            }

            private void fillConditionViews() {
                // Spinner positions are 1 location, 2 battery, 3 contacts and 4 interval; a code
                // not listed leaves the spinner at its current position and fills nothing.
                switch (ruleToEdit.getConditionCode()) {
                    case Rule.CONTACTS: {
                        spinnerConditions.setSelection(3);
                        fillContactsViews();
                        break;
                    }
                    case Rule.BATTERY: {
                        spinnerConditions.setSelection(2);
                        fillBatteryViews();
                        break;
                    }
                    case Rule.INTERVAL: {
                        spinnerConditions.setSelection(4);
                        fillIntervalViews();
                        break;
                    }
                    case Rule.LOC: {
                        spinnerConditions.setSelection(1);
                        fillLocViews();
                        break;
                    }
                }
            }

            private void fillResultViews() {
                // callOnClick goes through onClick, so the stored result is applied only when
                // notification policy access is granted; otherwise the permission dialog appears
                // and no result is set.
                switch (ruleToEdit.getResCode()) {
                    case Rule.SOUND: {
                        btnSound.callOnClick();
                        break;
                    }
                    case Rule.VIB: {
                        btnVib.callOnClick();
                        break;
                    }
                    case Rule.MUTE: {
                        btnMute.callOnClick();
                        break;
                    }
                }

            }
        }, 100);
    }

    private void initializeComponents() {
        // Defaults to false, so a plain start opens an empty form.
        inEditMode = getIntent().getBooleanExtra("EditMode", false);
        if (inEditMode) {
            ruleToEdit = new Rule();
            // The extra holds a packed rule string in the format Rule.pack writes.
            ruleToEdit.unPack(getIntent().getStringExtra("RuleToEdit"));
        }

        mActivity = this;
        locationsNames = new ArrayList<>();
        // The save branch compares the spinner's selection against this exact text to detect that
        // no location was chosen, so both strings must match.
        locationsNames.add("-- saved locations --");
        tempRule = new Rule();
        spinnerConditionAdapter = ArrayAdapter.createFromResource(this, R.array.conditions, android.R.layout.simple_spinner_item);
        locationPref = getSharedPreferences("locationsPref", Activity.MODE_PRIVATE);
        // Every key in the location store is added as a name, so the spinner lists each saved
        // location after the placeholder.
        locationsNames.addAll(locationPref.getAll().keySet());
        spinnerLocationAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, locationsNames);
        spinnerConditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Views inside the condition layouts are looked up through those containers, which
     * InitiateSettingsLayouts must have set first.
     */
    private void initializeViews() {
        txtContactName = layoutContacts.findViewById(R.id.txtContactName);
        txtContactPhone = layoutContacts.findViewById(R.id.txtContactPhone);
        btnPickContact = layoutContacts.findViewById(R.id.btnPickContact);
        btnSaveRule = findViewById(R.id.btnSaveRule);
        btnVib = findViewById(R.id.btnVib);
        btnMute = findViewById(R.id.btnMute);
        btnSound = findViewById(R.id.btnSound);
        spinnerConditions = findViewById(R.id.spinner_conditions);
        spinnerLocations = findViewById(R.id.spinner_locations);
        txtBatteryLevel = layoutBattery.findViewById(R.id.txtBatteryLevel);
        btnPickFrom = layoutInterval.findViewById(R.id.btnPickFrom);
        btnPickTo = layoutInterval.findViewById(R.id.btnPickTo);
        txtFrom = layoutInterval.findViewById(R.id.txtFrom);
        txtTo = layoutInterval.findViewById(R.id.txtTo);
        tvHint = layoutBattery.findViewById(R.id.tvHint);
    }

    private void prepViews() {
        //         Add listeners
        btnVib.setOnClickListener(this);
        btnMute.setOnClickListener(this);
        btnSound.setOnClickListener(this);
        btnSaveRule.setOnClickListener(this);
        btnPickContact.setOnClickListener(this);
        spinnerLocations.setAdapter(spinnerLocationAdapter);
        spinnerConditions.setAdapter(spinnerConditionAdapter);
        // Each position sets tempRule's condition code and shows its layout, and that code then
        // selects the branch taken at save.
        spinnerConditions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // Position 0 is the prompt entry; a zero condition code makes save reject the
                    // rule, and whatever layout was shown before stays visible.
                    case 0: {
                        tempRule.setConditionCode((byte) 0);
                        break;
                    }
                    case 1: {
                        ShowLayoutWithId(R.id.layoutLocation);
                        tempRule.setConditionCode(Rule.LOC);
                        // Rereads savedLocations from preferences on each selection, while the
                        // spinner's name list was filled only once in initializeComponents.
                        loadSavedLocations();
                        // The dialog only informs the user; the condition stays set to location,
                        // and save still requires a non-placeholder choice.
                        if (savedLocations == null || savedLocations.length == 0) {
                            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mActivity);
                            myAlertDialog.setTitle("No Locations");
                            myAlertDialog.setMessage("You don't have any locations yet, you can start creating locations from Settings Page.");
                            myAlertDialog.setPositiveButton("Ok", null);
                            myAlertDialog.show();
                        }
                        break;
                    }
                    case 2: {
                        ShowLayoutWithId(R.id.layoutBattery);
                        tempRule.setConditionCode(Rule.BATTERY);
                        break;
                    }
                    case 3: {
                        ShowLayoutWithId(R.id.layoutContacts);
                        tempRule.setConditionCode(Rule.CONTACTS);
                        break;
                    }
                    case 4: {
                        ShowLayoutWithId(R.id.layoutInterval);
                        tempRule.setConditionCode(Rule.INTERVAL);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The battery field is watched by this activity's afterTextChanged, which keeps tempRule's
        // battery level in step with the text.
        txtBatteryLevel.addTextChangedListener(this);
        btnPickFrom.setOnClickListener(this);
        btnPickTo.setOnClickListener(this);
    }

    /**
     * Requests both permissions in one check; the combined outcome arrives in
     * onPermissionsChecked, which opens the contact picker only when both are granted.
     */
    private void initializePermissionBuilder() {
        permissionBuilder = Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_PHONE_STATE)
                .withListener(this);

    }

    /**
     * Builds one GeoFence per stored key, in the order the key set iterates, sized exactly to the
     * number of keys, so an empty store gives an empty array.
     */
    private void loadSavedLocations() {
        // Fetches the store again if the field is unset, so this method can run independently of
        // initializeComponents.
        if (locationPref == null)
            locationPref = getSharedPreferences("locationsPref", Activity.MODE_PRIVATE);
        Set<String> savedLocNames = locationPref.getAll().keySet();
        int numOfSavedLocations = savedLocNames.size();
        savedLocations = new GeoFence[numOfSavedLocations];

        int i = 0;
        for (String savedLocName : savedLocNames) {
            savedLocations[i] = new GeoFence();
            savedLocations[i].unPack(locationPref.getString(savedLocName, ""));
            i++;
        }
    }

    /**
     * Pads a one-character number to two characters, e.g. "7" becomes "07" while "12" is
     * unchanged, which keeps the fixed positions stringToCalendar reads.
     */
    private static String formatTime(String time) {
        if (time.length() == 1)
            time = "0" + time;
        return time;
    }

    /**
     * Handles the picker reply: reads the chosen contact's id and phone flag, collects that
     * contact's numbers from the phone table, stores name and numbers in tempRule and shows them.
     * Any exception along the way ends in an error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (CONTACT_REQUEST):
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri contactData = data.getData();
                        Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            String hasNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                            // The phone flag is compared as text; a contact whose flag is not "1"
                            // leaves tempRule and the fields unchanged.
                            if (hasNumber.equalsIgnoreCase("1")) {
                                // Selects phone rows whose contact id equals the picked contact's
                                // id, passed as a bound argument.
                                Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                StringBuilder phoneNumbers = new StringBuilder();
                                if (numbers.moveToFirst()) {
                                    do {
                                        // With "111/222/" already collected, the check searches
                                        // "/111/222/" for "/222/", so a repeated 222 is skipped,
                                        // while the slashes stop 22 from matching inside 222.
                                        String currPhone = numbers.getString(numbers.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA));
                                        // A number already listed is skipped, so repeats of the
                                        // same number are listed once.
                                        if (("/" + phoneNumbers).indexOf("/" + currPhone + "/") == -1) {
                                            phoneNumbers.append(currPhone).append("/");
                                        }
                                    } while (numbers.moveToNext());
                                }
                                numbers.close();
                                // Drop the trailing separator and strip spaces and hyphens from the numbers
                                phoneNumbers = new StringBuilder(phoneNumbers.substring(0, phoneNumbers.length() - 1).replace(" ", "").replace("-", ""));
                                // For collected text "555 12/55-9/" the stored phone becomes
                                // "55512/559", with numbers separated by "/".
                                tempRule.getTempContact().setPhone(phoneNumbers.toString());
                                tempRule.getTempContact().setName(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
                                // These lookups return the same views initializeViews stored in
                                // the fields of the same names.
                                EditText txtContactName = layoutContacts.findViewById(R.id.txtContactName);
                                EditText txtContactPhone = layoutContacts.findViewById(R.id.txtContactPhone);
                                txtContactName.setText(tempRule.getTempContact().getName());
                                txtContactPhone.setText(tempRule.getTempContact().getPhone());
                            }
                        }
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(this, "Error: Failed to read Contacts.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Opens the system contact picker; onActivityResult receives the chosen contact under
     * CONTACT_REQUEST. It runs only after both permissions are reported granted.
     */
    private void pickContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, CONTACT_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "Error: Failed to read Contacts", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the three other condition layouts and shows the requested one; the null checks let a
     * missing layout be skipped, and an id not listed changes nothing.
     */
    private void ShowLayoutWithId(int id) {
        switch (id) {
            case R.id.layoutBattery: {
                if (layoutLocation != null)
                    layoutLocation.setVisibility(View.GONE);
                if (layoutContacts != null)
                    layoutContacts.setVisibility(View.GONE);
                if (layoutInterval != null)
                    layoutInterval.setVisibility(View.GONE);
                if (layoutBattery != null && layoutBattery.getVisibility() != View.VISIBLE)
                    layoutBattery.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.layoutContacts: {
                if (layoutLocation != null)
                    layoutLocation.setVisibility(View.GONE);
                if (layoutBattery != null)
                    layoutBattery.setVisibility(View.GONE);
                if (layoutInterval != null)
                    layoutInterval.setVisibility(View.GONE);
                if (layoutContacts != null && layoutContacts.getVisibility() != View.VISIBLE)
                    layoutContacts.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.layoutInterval: {
                if (layoutLocation != null)
                    layoutLocation.setVisibility(View.GONE);
                if (layoutBattery != null)
                    layoutBattery.setVisibility(View.GONE);
                if (layoutContacts != null)
                    layoutContacts.setVisibility(View.GONE);
                if (layoutInterval != null && layoutInterval.getVisibility() != View.VISIBLE)
                    layoutInterval.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.layoutLocation: {
                if (layoutBattery != null)
                    layoutBattery.setVisibility(View.GONE);
                if (layoutContacts != null)
                    layoutContacts.setVisibility(View.GONE);
                if (layoutInterval != null)
                    layoutInterval.setVisibility(View.GONE);
                if (layoutLocation != null && layoutLocation.getVisibility() != View.VISIBLE)
                    layoutLocation.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Finds the four condition containers in the activity layout; their inner views are looked up
     * later through them.
     */
    private void InitiateSettingsLayouts() {
        layoutLocation = findViewById(R.id.layoutLocation);
        layoutBattery = findViewById(R.id.layoutBattery);
        layoutContacts = findViewById(R.id.layoutContacts);
        layoutInterval = findViewById(R.id.layoutInterval);
    }

    /**
     * Expects the exact layout calendarToString writes, "hh:mm AM" or "hh:mm PM": hours at 0-2,
     * minutes at 3-5, and 'A' at index 6 for AM. Date fields stay those of today.
     */
    public static GregorianCalendar stringToCalendar(String time) {
        // Starts from the current moment, so the date, seconds and milliseconds stay those of now
        // and only the hour, minute and AM/PM are replaced.
        GregorianCalendar result = new GregorianCalendar();
        int hours = Integer.parseInt(time.substring(0, 2));
        int minutes = Integer.parseInt(time.substring(3, 5));
        // Calendar.HOUR runs 0 to 11, so 12 becomes 0: "12:30 AM" gives 00:30 and "12:30 PM" gives
        // 12:30.
        if (hours == 12)
            result.set(Calendar.HOUR, 0);
        else
            result.set(Calendar.HOUR, hours);
        result.set(Calendar.MINUTE, minutes);
        // Only index 6 is checked, so any character there other than 'A' is read as PM.
        if (time.charAt(6) == 'A') {
            result.set(Calendar.AM_PM, Calendar.AM);
        } else {
            result.set(Calendar.AM_PM, Calendar.PM);
        }
        return result;
    }

    /**
     * The reverse of stringToCalendar: hour 0 prints as 12, and 21:05 prints as "09:05 PM".
     */
    public static String calendarToString(GregorianCalendar calendar) {
        StringBuilder result = new StringBuilder();
        // Calendar.HOUR gives 0 to 11, which is why hour 0 is printed as 12 below.
        int hours = calendar.get(Calendar.HOUR);
        int minutes = calendar.get(Calendar.MINUTE);

        if (hours == 0)
            result.append(12);
        else
            result.append(formatTime(String.valueOf(hours)));
        // Minutes are padded too, so 5 minutes prints as "05" and the string keeps its fixed
        // width.
        result.append(":").append(formatTime(String.valueOf(minutes)));
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            result.append(" AM");
        } else {
            result.append(" PM");
        }

        return result.toString();
    }

    /**
     * Writes s under keyName in "rulesPref" and returns whether it was written; an existing key is
     * never overwritten, so each description can name at most one stored rule.
     */
    private boolean SaveToPreferences(String s, String keyName) {
        boolean saved = false;
        SharedPreferences pref = getSharedPreferences("rulesPref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (inEditMode && (keyName.equals(ruleToEdit.getDescription()) || !pref.contains(keyName))) {
            // The old entry is removed and committed first, so saving an edited rule whose
            // description did not change finds no key and succeeds; an edit that matches another
            // rule keeps the old entry and is refused below.
            editor.remove(ruleToEdit.getDescription()).commit();
        }
        // Outside edit mode an existing key returns false and leaves the store unchanged, which
        // the caller reports as a duplicate rule.
        if (!pref.contains(keyName)) {
            if (editor.putString(keyName, s).commit())
                saved = true;
        }

        return saved;
    }

    /**
     * Marks one result button as selected and resets the other two to the default and pressed
     * colours; an id not listed changes nothing.
     */
    private void changeBtnColor(int btnId) {
        switch (btnId) {
            case R.id.btnVib: {
                btnVib.setBackgroundColor(selectedColor);
                btnVib.setFocusBackgroundColor(selectedColor);
                btnSound.setBackgroundColor(defaultColor);
                btnSound.setFocusBackgroundColor(pressedColor);
                btnMute.setBackgroundColor(defaultColor);
                btnMute.setFocusBackgroundColor(pressedColor);
                break;
            }
            case R.id.btnMute: {
                btnMute.setBackgroundColor(selectedColor);
                btnMute.setFocusBackgroundColor(selectedColor);
                btnSound.setBackgroundColor(defaultColor);
                btnSound.setFocusBackgroundColor(pressedColor);
                btnVib.setBackgroundColor(defaultColor);
                btnVib.setFocusBackgroundColor(pressedColor);
                break;
            }
            case R.id.btnSound: {
                btnSound.setBackgroundColor(selectedColor);
                btnSound.setFocusBackgroundColor(selectedColor);
                btnMute.setBackgroundColor(defaultColor);
                btnMute.setFocusBackgroundColor(pressedColor);
                btnVib.setBackgroundColor(defaultColor);
                btnVib.setFocusBackgroundColor(pressedColor);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnVib) {
            // Each result button sets its result code only when notification policy access is
            // granted; otherwise it shows the explanation dialog and the earlier choice and
            // colours stay.
            if (isNotificationPolicyAccessPermissionGranted()) {
                changeBtnColor(R.id.btnVib);
                tempRule.setResCode(Rule.VIB);

            } else {
                getNotificationPolicyAccessPermission();
            }

        } else if (v.getId() == R.id.btnMute) {
            if (isNotificationPolicyAccessPermissionGranted()) {
                changeBtnColor(R.id.btnMute);
                tempRule.setResCode(Rule.MUTE);

            } else {
                getNotificationPolicyAccessPermission();
            }

        } else if (v.getId() == R.id.btnSound) {
            if (isNotificationPolicyAccessPermissionGranted()) {
                changeBtnColor(R.id.btnSound);
                tempRule.setResCode(Rule.SOUND);

            } else {
                getNotificationPolicyAccessPermission();
            }

        } else if (v.getId() == R.id.btnSaveRule) {

            // A zero condition or result code is treated as not yet chosen.
            if (tempRule.getConditionCode() == 0 || tempRule.getResCode() == 0) {
                SnackBar snackBar = new SnackBar(this, "Error: Make sure you filled all required data.");
                snackBar.show();
            } else {
                // The placeholder text added in initializeComponents means no saved location was
                // picked.
                if (tempRule.getConditionCode() == Rule.LOC && spinnerLocations.getSelectedItem().toString().equalsIgnoreCase("-- saved locations --")) {
                    SnackBar snackBar = new SnackBar(this, "Error: Make sure you filled all required data.");
                    snackBar.show();
                } else if (tempRule.getConditionCode() == Rule.BATTERY && tempRule.getBatteryLevel() == 0) {
                    Toast.makeText(this, "Error: Invalid input.", Toast.LENGTH_SHORT).show();
                } else {
                    if (tempRule.getConditionCode() == Rule.INTERVAL) {
                        if (txtFrom != null && txtTo != null) {
                            String timeFrom = txtFrom.getText().toString();
                            String timeTo = txtTo.getText().toString();
                            // A time text starting with '-' counts as not yet picked.
                            if (timeFrom.charAt(0) == '-' || timeTo.charAt(0) == '-') {
                                SnackBar snackBar = new SnackBar(this, "Error: Make sure you filled all required data.");
                                snackBar.show();
                            } else {

                                // Equal start and end strings would give an empty interval, so
                                // they are refused before parsing.
                                if (timeFrom.equals(timeTo)) {
                                    SnackBar snackBar = new SnackBar(this, "Error: Start and end time can't be the same");
                                    snackBar.show();
                                } else {
                                    // Both times are parsed onto today's date; for "10:00 PM" to
                                    // "02:00 AM" the end falls before the start, so one day
                                    // (86400000 ms) is added and the interval runs from 22:00 to
                                    // 02:00 the next day.
                                    GregorianCalendar calendarFrom = stringToCalendar(timeFrom);
                                    GregorianCalendar calendarTo = stringToCalendar(timeTo);
                                    if (calendarTo.before(calendarFrom)) {
                                        // End time is on the next day
                                        calendarTo.setTimeInMillis(calendarTo.getTimeInMillis() + 86400000L);
                                    }
                                    tempRule.setIntervalStart(calendarFrom);
                                    tempRule.setIntervalEnd(calendarTo);
                                    // The description is checked after the interval is stored in
                                    // tempRule, and it also becomes the preference key used below.
                                    if (tempRule.getDescription().contains("Unknown")) {
                                        SnackBar snackBar = new SnackBar(this, "Error: Make sure you filled all required data.");
                                        snackBar.show();
                                    } else if (SaveToPreferences(tempRule.pack(), tempRule.getDescription())) {
                                        if (inEditMode)
                                            Toast.makeText(this, "Rule Edited successfully!\nLong click on rule to view options", Toast.LENGTH_LONG).show();
                                        else
                                            Toast.makeText(this, "Rule saved successfully!\nLong click on rule to view options", Toast.LENGTH_LONG).show();
                                        // After a successful save the screen closes through
                                        // onBackPressed 500 ms later.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                onBackPressed();
                                            }
                                        }, 500);
                                    } else {
                                        Toast.makeText(this, "Error: Same rule already saved.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            SnackBar snackBar = new SnackBar(this, "Error: Make sure you filled all required data.");
                            snackBar.show();
                        }
                    } else if (tempRule.getConditionCode() == Rule.CONTACTS && txtContactPhone.getText().toString().length() == 0) {
                        SnackBar snackBar = new SnackBar(this, "Error: Make sure you filled all required data.");
                        snackBar.show();
                    } else {
                        // Every saved location whose name matches the spinner entry, ignoring
                        // case, is set in turn, so the last match wins; savedLocations was loaded
                        // when the location condition was selected.
                        if (tempRule.getConditionCode() == Rule.LOC) {
                            String selectedLocName = spinnerLocations.getSelectedItem().toString();
                            for (GeoFence savedLocation : savedLocations) {
                                if (selectedLocName.equalsIgnoreCase(savedLocation.getName())) {
                                    tempRule.setTempGeoFence(savedLocation);
                                }
                            }
                        }

                        if (tempRule.getDescription().contains("Unknown")) {
                            SnackBar snackBar = new SnackBar(this, "Error: Make sure you filled all required data.");
                            snackBar.show();
                        } else if (SaveToPreferences(tempRule.pack(), tempRule.getDescription())) {
                            if (inEditMode)
                                Toast.makeText(this, "Rule edited successfully!\nLong click on rule to view options", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(this, "Rule saved successfully!\nLong click on rule to view options", Toast.LENGTH_LONG).show();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            }, 500);
                        } else {
                            Toast.makeText(this, "Error: Same rule already saved.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } else if (v.getId() == R.id.btnPickContact) {

            // Contact picking starts with the permission check, and pickContact runs only from
            // onPermissionsChecked once both permissions are granted.
            getPermissions();

        } else if (v.getId() == R.id.btnPickFrom) {
            // Each picker opens at the current time in 12-hour mode, as the last constructor
            // argument is false.
            currentTime = new GregorianCalendar();
            int hours = currentTime.get(Calendar.HOUR_OF_DAY);
            int minutes = currentTime.get(Calendar.MINUTE);
            TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    // Today's date with the chosen hour and minute; only the formatted text is
                    // kept, and save parses it again with stringToCalendar.
                    GregorianCalendar dateTime = new GregorianCalendar();
                    dateTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                    dateTime.set(Calendar.MINUTE, selectedMinute);
                    txtFrom.setText(calendarToString(dateTime));
                }
            }, hours, minutes, false);
            timePicker.show();
        } else if (v.getId() == R.id.btnPickTo) {
            currentTime = new GregorianCalendar();
            int hours = currentTime.get(Calendar.HOUR_OF_DAY);
            int minutes = currentTime.get(Calendar.MINUTE);
            TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    GregorianCalendar dateTime = new GregorianCalendar();
                    dateTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                    dateTime.set(Calendar.MINUTE, selectedMinute);
                    txtTo.setText(calendarToString(dateTime));
                }
            }, hours, minutes, false);
            timePicker.show();
        }
    }


    /**
     * Below Android M this always returns true; from M on it asks NotificationManager whether
     * policy access is granted.
     */
    public boolean isNotificationPolicyAccessPermissionGranted() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || notificationManager.isNotificationPolicyAccessGranted();
    }


    /**
     * Shows the explanation, and its OK button opens the system's notification policy access
     * settings; nothing here checks the grant again, but the next button press does.
     */
    public void getNotificationPolicyAccessPermission() {

        DialogManager.showMessageWithOK(AddRuleActivity.this,
                "You need to grant Auto Profile \"Do Not Disturb\" mode permission to be able to execute rules during this mode.",
                new DialogInterface.OnClickListener() {

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        startActivity(intent);
                    }
                });
    }

    /**
     * Starts the two-permission check; the outcome arrives in onPermissionsChecked.
     */
    private void getPermissions() {
        permissionBuilder.check();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Maps the text to a stored level: empty or 0 to 4 stores 0 with a red hint, 5 to 100 stores
     * the value with a grey hint, and above 100 stores 0 with a red hint; e.g. "3" gives 0, "50"
     * gives 50 and "150" gives 0.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String level = txtBatteryLevel.getText().toString();
        int levelInt = 0;
        // Empty text leaves levelInt at 0, so the first range check below also turns the hint red.
        if (level.length() == 0) {
            tempRule.setBatteryLevel(0);
        } else {
            levelInt = Integer.parseInt(level);
        }

        if (levelInt >= 0 && levelInt < 5) {
            tvHint.setTextColor(Color.RED);
            tempRule.setBatteryLevel(0);
        }
        if (levelInt >= 5 && levelInt <= 100) {
            tvHint.setTextColor(Color.GRAY);
            tempRule.setBatteryLevel(levelInt);
        }
        if (levelInt > 100) {
            tvHint.setTextColor(Color.RED);
            tempRule.setBatteryLevel(0);
        }
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {

    }

    /**
     * For a denied permission this shows the retry dialog when the system still allows asking with
     * a rationale, and otherwise the permanent-denial message with no action;
     * shouldShowRequestPermissionRationale needs API M, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        if (response.getPermissionName().equals(Manifest.permission.READ_CONTACTS)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                DialogManager.showMessageWithOK(this, getString(R.string.contacts_denied_first_time_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPermissions();
                    }
                });
            } else {
                DialogManager.showMessageWithOK(this, getString(R.string.contacts_denied_for_ever_msg), null);
            }
        } else if (response.getPermissionName().equals(Manifest.permission.READ_PHONE_STATE)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                DialogManager.showMessageWithOK(this, getString(R.string.phone_state_denied_first_time_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPermissions();
                    }
                });
            } else {
                DialogManager.showMessageWithOK(this, getString(R.string.phone_state_denied_for_ever_msg), null);
            }
        }
    }

    /**
     * Continues straight to the system prompt without showing a custom rationale first.
     */
    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        token.continuePermissionRequest();
    }

    /**
     * There are three outcomes: both granted opens the picker, any permanent denial shows one
     * message without retry, and otherwise the first-time denial dialogs let the user retry.
     */
    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (report.areAllPermissionsGranted()) {
            pickContact();
        } else if (report.isAnyPermissionPermanentlyDenied()) {
            oneDeclinedForever();

        } else {
            onDeclinedFirstTime(report.getDeniedPermissionResponses());
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continues the multi-permission request without a custom rationale.
        token.continuePermissionRequest();
    }

    /**
     * Shows the permanent-denial message only; its OK button has no action, so no new check
     * starts.
     */
    public void oneDeclinedForever() {
        DialogManager.showMessageWithOK(this, getString(R.string.one_denied_for_ever_msg), null);
    }

    /**
     * With one denial it shows the message for that permission, and with two the combined message;
     * each OK reruns the check, and any other list size shows nothing.
     */
    public void onDeclinedFirstTime(List<PermissionDeniedResponse> deniedResponses) {
        if (deniedResponses.size() == 1) {
            if (deniedResponses.get(0).getPermissionName().equals(Manifest.permission.READ_CONTACTS)) {
                DialogManager.showMessageWithOK(this, getString(R.string.contacts_denied_first_time_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPermissions();
                    }
                });

            }
            if (deniedResponses.get(0).getPermissionName().equals(Manifest.permission.READ_PHONE_STATE)) {
                DialogManager.showMessageWithOK(this, getString(R.string.phone_state_denied_first_time_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPermissions();
                    }
                });

            }
        } else if (deniedResponses.size() == 2) {
            DialogManager.showMessageWithOK(this, getString(R.string.contacts_and_phone_denied_first_time_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPermissions();
                }
            });
        }
    }
}
