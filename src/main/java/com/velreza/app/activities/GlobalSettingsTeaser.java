package com.velreza.app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velreza.app.R;

/**
 * Shows only its layout; it holds no state and handles no input.
 */
public class GlobalSettingsTeaser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_settings_teaser);
    }
}
