/*
 * Runs a full-screen screen where the user picks a "zen" or "neo" device, and each choice opens
 * Start with that choice as an extra. At the same time it starts RouteFetchService and listens for
 * its local broadcast. When a result arrives, it opens SetupSuccessful if ProcessInfo.isAfterSetup
 * is set, and IfiPlayer otherwise. The static fields language and discoveryRunning are shared with
 * Scanner: Scanner reads language to pick its text, and both screens set discoveryRunning. The
 * receiver is registered in onCreate, unregistered in onStop and registered again in onRestart, so
 * the registrations stay paired with the unregistrations.
 */
package com.telraren.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telraren.streamer.service.Constants;
import com.telraren.streamer.service.RouteFetchService;
import com.telraren.streamer.serviceimpl.FindBandHostImpl;
import com.telraren.streamer.setup.ProcessInfo;
import com.telraren.streamer.setup.SetupSuccessful;
import com.telraren.streamer.setup.Start;

import java.util.Locale;

public class AppStart extends AppCompatActivity {
    private Intent networkScan;
    private ImageView choiceZenButton, choiceNeoButton;
    private FindBandHostImpl fbhImplementation;
    private String sharedUrl;
    private IntentFilter statusIntentFilter;
    private IpReceiver responseReceiver;
    /**
     * Set to true each time a scan service is started here or in Scanner. Set to false once a
     * screen has been chosen by hand, by a scan result or by Scanner's timeout.
     */
    public static Boolean discoveryRunning = true;
    /**
     * Stays "en" until some AppStart runs onCreate. Scanner compares it with "zh", so a Scanner
     * shown before that uses its default text.
     */
    public static String language = "en";


    public AppStart() {
        this.fbhImplementation = new FindBandHostImpl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設置全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        //判別系統語言
        Locale locale = getResources().getConfiguration().locale;
        // getLanguage gives only the language code, so every Chinese locale, whatever its region
        // or script, yields "zh" and gets the Chinese text below.
        language = locale.getLanguage();

        if (language.equals("zh") ) {
            TextView selectView = findViewById(R.id.selectDevice);
            selectView.setText(R.string.select_app_zh);
            // The one-argument setTextSize takes scaled pixels, so 19 follows the user's font size
            // setting.
            selectView.setTextSize(19);
        }

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        // "none" is the fallback when no URL has been saved under "url"; IfiPlayer writes that
        // key.
        this.sharedUrl = sp.getString("url", "none");

        //選擇使用Zen
        choiceZenButton = findViewById(R.id.choiceZen);
        choiceZenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppStart.this, Start.class);
                // Start receives the device choice under the extra key "choiceDevice", as "zen" or
                // "neo".
                intent.putExtra("choiceDevice", "zen");
                startActivity(intent);
                // Discovery is marked over once a device is chosen by hand, even though the scan
                // service keeps searching.
                discoveryRunning = false;
            }
        });

        //選擇使用Neo
        choiceNeoButton = findViewById(R.id.choiceNeo);
        choiceNeoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppStart.this, Start.class);
                intent.putExtra("choiceDevice", "neo");
                startActivity(intent);
                discoveryRunning = false;
            }
        });
        networkScan = new Intent(this, RouteFetchService.class);
        // A scan starts on every onCreate, whether or not a device is later picked by hand.
        startService(networkScan);
        discoveryRunning = true;
        statusIntentFilter = new IntentFilter(Constants.BROADCAST_ACTION);
        responseReceiver = new AppStart.IpReceiver();
        // Through LocalBroadcastManager, only broadcasts sent inside this app process with
        // Constants.BROADCAST_ACTION reach the receiver.
        LocalBroadcastManager.getInstance(AppStart.this).registerReceiver(responseReceiver, statusIntentFilter);


    }

    // While another screen covers this one, a scan result is left to that screen.
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart only follows an onStop, so this registration always comes after the
        // unregistration made there.
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, statusIntentFilter);
    }


    private class IpReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A result after setup leads to the setup success screen; any other result goes
            // straight to the player.
            if(ProcessInfo.isAfterSetup){
                Intent mainIntent = new Intent(AppStart.this, SetupSuccessful.class);
                startActivity(mainIntent);
            }else{
                Intent mainIntent = new Intent(AppStart.this, IfiPlayer.class);
                startActivity(mainIntent);
                // discoveryRunning is cleared only on the player path and stays as it was on the
                // setup path.
                discoveryRunning = false;
            }
        }
    }
}
