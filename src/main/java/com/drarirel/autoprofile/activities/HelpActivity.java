package com.drarirel.autoprofile.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.drarirel.autoprofile.R;

/**
 * Help page: the conditions, the profiles, how rules run and the SMS commands.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page has no behaviour of its own; everything it shows comes from the activity_help
        // layout.
        setContentView(R.layout.activity_help);
    }
}
