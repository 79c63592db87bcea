/*
 * Runs the search screen: a progress bar fills over a 25-second countdown while the app looks for
 * the device. If a URL was saved earlier, a worker thread checks whether it is reachable. If it
 * is, the thread sets localUrl, opens the next screen and cancels the countdown; if not, or with
 * no saved URL, RouteFetchService is started and IpReceiver waits for its broadcast. IpReceiver
 * opens SetupSuccessful or IfiPlayer, but no sooner than 5 ticks into the countdown. If the
 * countdown ends first, onFinish sends the user back to AppStart or on to SetupFailure.
 */
package com.telraren.streamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telraren.streamer.service.Constants;
import com.telraren.streamer.service.RouteFetchService;
import com.telraren.streamer.serviceimpl.FindBandHostImpl;
import com.telraren.streamer.setup.ProcessInfo;
import com.telraren.streamer.setup.SetupFailure;
import com.telraren.streamer.setup.SetupSuccessful;
import com.telraren.streamer.utils.WebPageUtil;

import java.util.Timer;
import java.util.TimerTask;

public class Scanner  extends AppCompatActivity {
    private  FindBandHostImpl fbhImplementation;
    /**
     * Set in onFinish when the timeout returns the user to AppStart. After that, the receiver
     * ignores results unless ProcessInfo.isAfterSetup is set.
     */
    public boolean skipScan = false;
    private static ProgressBar progress;
    private static int progressCount = 0;
    /**
     * Read by IfiPlayer, which goes back to AppStart while this is null. It is set here only when
     * the saved URL proves reachable.
     */
    public static String localUrl;
    /**
     * lastTimer is the remaining delay in seconds before a scan result is acted on; passTimer is
     * the tick count at the moment the result arrived.
     */
    public long lastTimer = 0;
    public long passTimer = 0;
    public int realProgress = 0;
    private CountDownTimer ct;
    private String sharedUrl;
    public Intent networkScan;
    private IntentFilter statusIntentFilter;
    private IpReceiver responseReceiver;
    /**
     * Holds the application context from the latest onCreate; getContext returns null before any
     * Scanner has been created.
     */
    public  static Context context;
    public static  Context getContext(){
    return context;
    }
    public Scanner() {
        this.fbhImplementation = new FindBandHostImpl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, unlike the activity, stays valid after this screen closes,
        // which makes it fit for a static field.
        context = getApplicationContext ();
        WebPageUtil wpu = new WebPageUtil();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_app_start);

        if (AppStart.language.equals("zh") ) {
            TextView text = findViewById(R.id.lookingFor);
            text.setText(R.string.lookingFor);
        }

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        this.sharedUrl = sp.getString("url", "none");

        // "none" means IfiPlayer has never saved an address, so there is nothing to try before
        // scanning.
        if(sharedUrl.equals("none")) {
            networkScan = new Intent(this, RouteFetchService.class);
            startService(networkScan);
            AppStart.discoveryRunning = true;
        }else{

            Thread savedUrlCheck = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The check runs on its own thread, so onCreate goes on to register the
                    // receiver and start the countdown without waiting for it.
                    if(wpu.isReachableUrl(sharedUrl)) {
                        localUrl = sharedUrl;
                        if (ProcessInfo.isAfterSetup) {
                            Intent mainIntent = new Intent(Scanner.this, SetupSuccessful.class);
                            startActivity(mainIntent);
                        } else {
                            Intent mainIntent = new Intent(Scanner.this, IfiPlayer.class);
                            startActivity(mainIntent);
                        }

                        // Stops the countdown so onFinish does not open a second screen after this
                        // one. It runs on the main thread, after onCreate has started the countdown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ct.cancel();
                            }
                        });
                    }else{
                        // When the saved address does not answer, this falls back to the same
                        // network scan as the no-URL case.
                        networkScan = new Intent(Scanner.this,RouteFetchService.class);
                        startService(networkScan);
                        AppStart.discoveryRunning = true;
                    }
                }
            });
            savedUrlCheck.start();
        }

        // 攔截
        statusIntentFilter = new IntentFilter(Constants.BROADCAST_ACTION);
        responseReceiver = new IpReceiver();
        // The receiver is registered on both paths, so a scan result is handled whichever one
        // started the scan.
        LocalBroadcastManager.getInstance(Scanner.this).registerReceiver(responseReceiver, statusIntentFilter);


        //progress bar
        progress = findViewById(R.id.pbHeaderProgress);
        progress.setProgress(0);
        progressCount = 0;
        this.ct = new CountDownTimer(25 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // progressCount is static; each search starts it from 0 in onCreate. It also
                // returns to 0 on exactly 25 and in onFinish.
                progress.setProgress(++progressCount);
                // realProgress keeps the tick count before the reset below, so onFinish can still
                // see that 25 was reached.
                realProgress = progressCount;
                if(realProgress == 25){
                    progressCount = 0;
                }
            }


            @Override
            public void onFinish() {
                ct.cancel();
                System.out.println("运行结束这一步");
                // For example, if 24 ticks were counted, realProgress is 24 and the user goes back
                // to the device choice. Only a full 25 leads to the setup failure screen.
                if( realProgress < 25){
                    skipScan = true;
                    Intent mainIntent = new Intent(Scanner.this, AppStart.class);
                    startActivity(mainIntent);
                    AppStart.discoveryRunning = false;
                    // Clearing isAfterSetup means the next result AppStart receives opens the
                    // player, not the setup success screen.
                    ProcessInfo.isAfterSetup = false;
                }else{
                    Intent intent = new Intent(Scanner.this, SetupFailure.class);
                    startActivity(intent);
                    progressCount = 0;
                    progress.setProgress(progressCount);
                    realProgress = 0;
                }
            }
        };
        ct.start();
    }

    // A scan result is for the screen on show: while another screen covers this one, it is left
    // to that screen.
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, statusIntentFilter);
    }


    private class IpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The tick count so far is roughly the number of seconds the search has shown, and it
            // sets the wait below.
            passTimer = progressCount;

            if (ProcessInfo.isAfterSetup) {
                Intent mainIntent = new Intent(Scanner.this, SetupSuccessful.class);
                // The next screen opens at once only after at least 5 ticks. Earlier results run
                // the same steps from a Timer delayed by lastTimer = 5 - passTimer seconds, for
                // example 2 ticks gives 3.
                if(passTimer >= 5) {
                    startActivity(mainIntent);
                    progress.setProgress(25);
                    AppStart.discoveryRunning = false;
                    ct.cancel();
                }else{
                    lastTimer = 5 - passTimer;
                    TimerTask task = new TimerTask() {
                    public void run() {
                            // This runs on the Timer's own thread once the delay has passed.
                            startActivity(mainIntent);
                            progress.setProgress(25);
                            AppStart.discoveryRunning = false;
                            ct.cancel();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task,lastTimer * 1000);
                }
            } else if(!skipScan) {
                Intent mainIntent = new Intent(Scanner.this, IfiPlayer.class);
                if(passTimer >= 5) {
                    startActivity(mainIntent);
                    progress.setProgress(25);
                    AppStart.discoveryRunning = false;
                    ct.cancel();
                }else{
                    lastTimer = 5 - passTimer;
                    TimerTask task = new TimerTask() {
                        public void run() {
                            startActivity(mainIntent);
                            progress.setProgress(25);
                            AppStart.discoveryRunning = false;
                            ct.cancel();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, lastTimer * 1000);
                }
            }
        }
    }
}
