/*
 * Shows which device the user picked on AppStart and, on a button press, moves on to
 * ConnectStreamer. The device name comes from the "choiceDevice" intent extra, and texts are
 * switched to Chinese when AppStart.language is "zh".
 */
package com.telraren.streamer.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telraren.streamer.AppStart;
import com.telraren.streamer.R;

/**
 * First setup screen: shows the device chosen in AppStart (extra "choiceDevice") and leads on to
 * ConnectStreamer.
 */
public class Start extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);

        // No check is made for a missing extra; the value goes straight into the formatted string.
        String device = getIntent().getStringExtra("choiceDevice");
        TextView chosenDevice = findViewById(R.id.chosenDevice);
        Button startSetup = findViewById(R.id.startSetup);
        // In Chinese both texts change; otherwise only the device line is set here, and the button
        // keeps its layout text.
        if (AppStart.language.equals("zh")) {
            chosenDevice.setText(getString(R.string.setupDevice_zh, device));
            startSetup.setText(R.string.next_zh);
        } else {
            // The device fills the string's format argument: "neo" gives "Setting up your neo", as
            // SetupTest checks.
            chosenDevice.setText(getString(R.string.setupDevice, device));
        }

        startSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back from ConnectStreamer returns here.
                Intent intent = new Intent(Start.this, ConnectStreamer.class);
                startActivity(intent);
            }
        });
    }
}
