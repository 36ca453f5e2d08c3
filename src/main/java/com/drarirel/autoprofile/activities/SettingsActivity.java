/*
 * Settings screen whose values are kept in fields between the lifecycle callbacks and the view
 * listeners. onStart reads the "settingsPref" store into the fields, onResume copies them into the
 * controls, and onStop writes them back. Radio clicks, text watchers and the SMS switch update the
 * fields in between. The SMS switch is only turned on after Dexter reports both SMS permissions
 * granted. Separate buttons clear the "locationsPref" and "rulesPref" stores after a confirmation
 * dialog, or open AddLocationActivity.
 */
package com.drarirel.autoprofile.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.drarirel.autoprofile.R;
import com.drarirel.autoprofile.utils.DialogManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,TextWatcher,MultiplePermissionsListener {

    Button btnAddLoc;
    Button btnDelAllLoc;
    Button btnDelAllRules;
    Activity mActivity;
    RadioButton radioGPS;
    RadioButton radioNetwork;
    EditText txtMinDistance;
    EditText txtMinTime;
    EditText txtPassword;
    SwitchCompat switchActiveSMS;

    SharedPreferences settingsPreferences;

    /**
     * In-memory copies of the stored settings; edits change only these until onStop saves them.
     */
    private boolean useGPS;
    private boolean SMSFeature;
    private int minDistance;
    private int minTime;
    private String password;


    /**
     * Built once in onCreate, so getPermissions must not run before onCreate has finished.
     */
    DexterBuilder permissionBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mActivity=this;
        // Keeps the soft keyboard closed when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnDelAllLoc=findViewById(R.id.btnDelAllLoc);
        btnDelAllRules=findViewById(R.id.btnDelAllRules);
        btnAddLoc=findViewById(R.id.btnAddLoc);
        radioGPS=findViewById(R.id.radioGPS);
        radioNetwork=findViewById(R.id.radioNetwork);
        txtMinDistance=findViewById(R.id.txtMinDistance);
        txtMinTime=findViewById(R.id.txtMinTime);
        txtPassword=findViewById(R.id.txtPassword);
        switchActiveSMS=findViewById(R.id.switchActiveSMS);

        switchActiveSMS.setOnCheckedChangeListener(this);

        btnDelAllLoc.setOnClickListener(this);
        btnDelAllRules.setOnClickListener(this);
        btnAddLoc.setOnClickListener(this);
        radioGPS.setOnClickListener(this);
        radioNetwork.setOnClickListener(this);

        // One watcher serves all three fields; afterTextChanged tells them apart by their
        // Editable.
        txtMinTime.addTextChangedListener(this);
        txtMinDistance.addTextChangedListener(this);
        txtPassword.addTextChangedListener(this);
        // Numeric password input limits the soft keyboard to digits.
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        initializePermissionBuilder();
    }
    /**
     * Requests RECEIVE_SMS and READ_SMS together; the result arrives in onPermissionsChecked on
     * this activity.
     */
    private void initializePermissionBuilder() {
        permissionBuilder = Dexter.withActivity(this)
                .withPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
                .withListener(this);
    }

    private void getPermissions() {
        permissionBuilder.check();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnAddLoc) {
            Intent i = new Intent(this, AddLocationActivity.class);
            startActivity(i);
        }
        else if(v.getId()==R.id.btnDelAllLoc)
        {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle("Delete");
            myAlertDialog.setMessage("Delete all locations?");
            myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface arg0, int arg1)
                {
                    SharedPreferences locationPref =getSharedPreferences("locationsPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = locationPref.edit();
                    // commit writes synchronously and returns whether it succeeded, which picks
                    // the toast; the whole locations store is emptied, not just some keys.
                    if(editor.clear().commit())
                        Toast.makeText(mActivity,"All locations deleted successfully",Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(mActivity,"Failed to delete locations, try again.",Toast.LENGTH_SHORT).show();

                }});
            myAlertDialog.setNegativeButton("No", null);
            myAlertDialog.show();
        }
        else if(v.getId()==R.id.btnDelAllRules)
        {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle("Delete");
            myAlertDialog.setMessage("Delete all rules?");
            myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface arg0, int arg1)
                {
                    SharedPreferences rulesPref =getSharedPreferences("rulesPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = rulesPref.edit();
                    // Same pattern as the locations button, but it clears only the rules store.
                    if(editor.clear().commit())
                        Toast.makeText(mActivity,"All rules deleted successfully",Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(mActivity,"Failed to delete rules, try again.",Toast.LENGTH_SHORT).show();

                }});
            myAlertDialog.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface arg0, int arg1)
                {
                }
            });
            myAlertDialog.show();
        }
        else if(v.getId()==R.id.radioGPS)
        {
            // Only the in-memory flag changes here; the choice is persisted when the activity
            // stops.
            useGPS = true;
            viewGpsDialog();
        }
        else if(v.getId()==R.id.radioNetwork)
        {
            useGPS = false;
            viewNetworkDialog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching on does not set SMSFeature directly; it waits for the permission result, while
        // switching off clears it at once.
        if(isChecked)
            getPermissions();
        else
            SMSFeature = false;
    }

    /**
     * Called from onStop, so the toast appears every time the screen stops, even with no edits;
     * apply writes in the background.
     */
    private void saveToPref() {
        if(settingsPreferences==null)
            settingsPreferences=getSharedPreferences("settingsPref",MODE_PRIVATE);

        SharedPreferences.Editor editor = settingsPreferences.edit();
        editor.putBoolean("useGPS", useGPS);
        editor.putBoolean("SMSFeature", SMSFeature);
        editor.putInt("minDistance", minDistance);
        editor.putInt("minTime", minTime);
        editor.putString("password",password);
        editor.apply();
        Toast.makeText(this,"Changes saved successfully",Toast.LENGTH_SHORT).show();
    }

    /**
     * Defaults when nothing is stored: GPS, SMS feature off, 200 for distance, 15 for time, empty
     * password.
     */
    private void loadFromPref() {
        if(settingsPreferences==null)
            settingsPreferences=getSharedPreferences("settingsPref",MODE_PRIVATE);

        useGPS = settingsPreferences.getBoolean("useGPS",true);
        SMSFeature = settingsPreferences.getBoolean("SMSFeature",false);
        minDistance = settingsPreferences.getInt("minDistance",200);
        minTime = settingsPreferences.getInt("minTime",15);
        password = settingsPreferences.getString("password","");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // parseInt throws on empty, non-numeric or out-of-range text, and the exception is
        // ignored, so the field keeps its last valid value; clearing a distance of 200 leaves
        // minDistance at 200.
        try{
        // Reference comparison identifies which EditText fired, since this one watcher is shared.
        if(s == txtPassword.getEditableText())
            password = txtPassword.getText().toString();
        else if(s == txtMinDistance.getEditableText())
            minDistance = Integer.parseInt(txtMinDistance.getText().toString());
        else if(s == txtMinTime.getEditableText())
            minTime = Integer.parseInt(txtMinTime.getText().toString());
        }
        catch (Exception ex){}
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before onResume, so the controls are filled from freshly loaded values.
        loadFromPref();
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Saving here captures edits whenever the screen leaves view, including on navigation to
        // AddLocationActivity.
        saveToPref();
    }

    @Override
    public void onResume() {
        super.onResume();

        // setChecked on a radio does not fire its click listener, so the explanation dialogs do
        // not pop up on resume.
        if(useGPS)
            radioGPS.setChecked(true);
        else
            radioNetwork.setChecked(true);

        // setText goes through afterTextChanged, which sets the fields back to the same values.
        txtMinDistance.setText(String.valueOf(minDistance));
        txtMinTime.setText(String.valueOf(minTime));
        // If the stored flag is true and the switch is off, this state change fires
        // onCheckedChanged, so the permission check runs again on resume.
        switchActiveSMS.setChecked(SMSFeature);
        txtPassword.setText(password);
    }

    private void viewGpsDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("Using GPS");
        myAlertDialog.setMessage("GPS Location Provider: Very accurate, need clear view to the sky and high battery usage.");
        myAlertDialog.setPositiveButton("Got it", null);
        myAlertDialog.show();
    }

    private void viewNetworkDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("Using Network");
        myAlertDialog.setMessage("Network Location Provider: Fine accuracy, need Wi-Fi coverage and medium-low battery usage.");
        myAlertDialog.setPositiveButton("Got it", null);
        myAlertDialog.show();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Three outcomes: all granted enables the feature; a permanent denial disables it and
        // explains; any other denial explains and offers to ask again.
        if (report.areAllPermissionsGranted())
        {
            SMSFeature = true;
            switchActiveSMS.setChecked(true);
        }
        else if (report.isAnyPermissionPermanentlyDenied()) {
            SMSFeature = false;
            // If the switch was on, this fires onCheckedChanged with false, which just clears
            // SMSFeature again.
            switchActiveSMS.setChecked(false);
            oneDeclinedForever();
        } else {
            // onDeclinedFirstTime sets SMSFeature to false first, so the next line turns the
            // switch off.
            onDeclinedFirstTime();
            switchActiveSMS.setChecked(SMSFeature);
        }
    }

    public void oneDeclinedForever() {
        DialogManager.showMessageWithOK(this, getString(R.string.read_receive_sms_declined_forever), null);
    }

    public void onDeclinedFirstTime() {
        SMSFeature = false;
        // Pressing OK re-runs the permission check, so each non-permanent denial leads back to
        // this dialog until the user grants or denies permanently.
        DialogManager.showMessageWithOK(this, getString(R.string.read_receive_sms_declined_first_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                getPermissions();
            }
        });
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continues straight to the system permission dialog without showing a custom rationale
        // first.
        token.continuePermissionRequest();
    }
}
