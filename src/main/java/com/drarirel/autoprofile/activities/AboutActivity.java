/*
 * Shows an about screen whose three buttons each leave the app: one opens the app's store listing,
 * one starts an e-mail to support with a preset subject, and one opens a social page. All three
 * buttons share one click handler, which tells them apart by view id.
 */
package com.drarirel.autoprofile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.drarirel.autoprofile.R;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * About page with rating, e-mail and Facebook links
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    FancyButton btnRateUs, btnGmail, btnFb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // If hiding the framework action bar throws, for example because the theme provides none,
        // the support action bar is hidden instead.
        try {
            getActionBar().hide();
        } catch (Exception e) {
            getSupportActionBar().hide();
        }

        btnRateUs = findViewById(R.id.btnRateUs);
        btnRateUs.setOnClickListener(this);

        btnGmail = findViewById(R.id.btnGmail);
        btnGmail.setOnClickListener(this);

        btnFb = findViewById(R.id.btnFb);
        btnFb.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRateUs) {
            String url = "https://play.google.com/store/apps/details?id=com.drarirel.autoprofile";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else if (view.getId() == R.id.btnGmail) {
            // SENDTO with a mailto URI limits the chooser to apps that handle e-mail addresses.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Auto Profile");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } else if (view.getId() == R.id.btnFb) {
            String url = "https://www.facebook.com/example.page";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }
}
