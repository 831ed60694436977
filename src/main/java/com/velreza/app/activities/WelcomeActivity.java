package com.velreza.app.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velreza.app.R;

/**
 * Shown on the first start; its button sets the skip flag and returns to the dashboard.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.welcomeContinueButton).setOnClickListener(this::onContinueClick);
    }

    private void onContinueClick(View view) {
        getSharedPreferences("velreza", MODE_PRIVATE).edit().putBoolean("skip_welcoming_flag", true).apply();
        finish();
    }
}
