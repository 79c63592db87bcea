/*
 * Waits for the phone to rejoin the network chosen in ConnectStreamer, then moves on to Scanner.
 * The button opens the system WiFi settings. Each time the screen resumes, it compares the current
 * SSID with ConnectStreamer.publicHostname, and on a match it sets isAfterSetup, starts Scanner
 * and closes itself.
 */
package com.telraren.streamer.setup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telraren.streamer.R;
import com.telraren.streamer.Scanner;

import java.util.Locale;

public class ProcessInfo extends AppCompatActivity {

    WifiManager mWifiManager;
    /**
     * Static and public so other classes can see that setup has finished; it is set to true below
     * and never reset here.
     */
    public static boolean isAfterSetup = false;
    String language = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_successful);

        // Takes the language from the device locale, not from AppStart.language as the other
        // screens do.
        Locale current = getResources().getConfiguration().locale;
        language = current.getLanguage();

        Button streamerConnection = findViewById(R.id.connectWifi);
        if(language.equals("zh")) {
            streamerConnection.setText(R.string.connectWifi);
            TextView textGuide = findViewById(R.id.textGuide);
            textGuide.setText(R.string.textGuide3_zh);
        }

        streamerConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check does not use the result: it happens in onResume, which runs when the
                // user comes back from the settings.
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
            }
        });

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switch to the scanner when connected to the chosen network
        WifiInfo info = mWifiManager.getConnectionInfo();
        String possibleCurrentNetwork = info.getSSID().replace("SSID: ","").replaceAll("\"","");

        // If Next was never pressed, publicHostname is null, equals returns false, and the screen
        // stays open.
        if(possibleCurrentNetwork.equals(ConnectStreamer.publicHostname))
        {
            isAfterSetup = true;
            Intent intent = new Intent(ProcessInfo.this, Scanner.class);
            startActivity(intent);
            // Closing this screen means Back from Scanner does not return here.
            finish();

        }
    }

}
