/*
 * Guides the user onto the streamer's own WiFi hotspot and then sends the saved network name and
 * password to the streamer. onCreate picks the language, builds the Volley queue and makes the
 * button open the system WiFi settings. Each onResume checks whether the phone is joined to
 * "iFi-Streamer" and, if so, calls queryStreamer. A JSON reply whose "response" is 200 opens
 * ProcessInfo. Any other outcome stores a localized text in the static errorMessage, read through
 * getErrorMessage, and opens SetupFailure.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telraren.streamer.AppStart;
import com.telraren.streamer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConnection extends AppCompatActivity {

    /**
     * Assigned at the end of onCreate, which always runs before the first onResume that reads it.
     */
    WifiManager mWifiManager;
    /**
     * HTTP status of the latest reply, recorded in parseNetworkResponse on Volley's worker thread
     * before the body reaches onResponse.
     */
    int mStatusCode;
    RequestQueue queue;
    /**
     * Holds the last localized failure text while a callback builds it for setErrorMessage.
     */
    String message = null;
    /**
     * Static, so the text outlives this activity and getErrorMessage can return it; onCreate swaps
     * in the Chinese default and every failure path overwrites it.
     */
    static String errorMessage = "Retry after check your network or changing password";
    /**
     * Replaced in onCreate by AppStart.language; any value other than "zh" keeps the English
     * texts.
     */
    private String language = "en";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before setContentView so the layout is shown fullscreen from
        // the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_last_step);

        language = AppStart.language;
        queue = Volley.newRequestQueue(this);
        Button streamerConnection = findViewById(R.id.connectWifi);
        if (language.equals("zh")) {
            streamerConnection.setText(R.string.toSet);
            TextView textGuide1 = findViewById(R.id.textGuide);
            textGuide1.setText(R.string.textGuide1_zh);
            TextView textGuide2 = findViewById(R.id.textGuide2);
            textGuide2.setText(R.string.textGuide2_zh);
            errorMessage = "检查您的网络状态或密码是否正确";
        }
        streamerConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the user joins a network in settings and comes back, onResume runs again
                // and performs the hotspot check.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Throws only if the "utf-8" charset name is rejected by URLEncoder.
     */
    private void queryStreamer() throws UnsupportedEncodingException {
        Context context = getApplicationContext();
        CharSequence text = "Sending WiFi information, please wait...";
        if (language.equals("zh")) {
            text = "发送WiFi信息, 请等待...";
        }
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        // Encoding keeps spaces or '&' in the credentials from breaking the query, e.g. "My Net"
        // becomes "My+Net".
        String hostName = URLEncoder.encode(ConnectStreamer.getHostname(), "utf-8");
        String hostPassword = URLEncoder.encode(ConnectStreamer.getPassword(), "utf-8");

        // The streamer's address on its own hotspot; the setting "streamer.api" points runs elsewhere
        String api = System.getProperty("streamer.api", "http://192.168.211.1:3000");
        String url = api + "/api/pushwifi/?ssid=" + hostName + "&psw=" + hostPassword;
        // Log the request without the WiFi password
        System.out.println("运行url: " + api + "/api/pushwifi/?ssid=" + hostName + "&psw=***");
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject obj = null;
                        try {
                            // On malformed JSON the exception is only printed and obj stays null,
                            // which takes the outdated-app branch below.
                            obj = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (obj == null) {
                            message = "Please check that you are running the latest version";
                            if (language.equals("zh")) {
                                message = "请检查App是否是最新版本";
                            }
                            setErrorMessage(message);
                            Intent intent = new Intent(WifiConnection.this, SetupFailure.class);
                            startActivity(intent);
                        } else {
                            System.out.println("运行回调：" + response);
                            // optInt yields 0 when "response" is missing or not numeric, so such
                            // replies go to the failure branch.
                            if (obj.optInt("response") == 200) {
                                    Intent intent = new Intent(WifiConnection.this, ProcessInfo.class);
                                    startActivity(intent);
                                } else {
                                    message = "No connection was found with those details. Please check the connection name and password and try again.";
                                    if (language.equals("zh")) {
                                        message = "连接失败，请检查连接名称和密码,再试一次。";
                                    }
                                    setErrorMessage(message);

                                    Intent intent = new Intent(WifiConnection.this, SetupFailure.class);
                                    startActivity(intent);
                                }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on timeouts, unreachable hosts and HTTP error statuses, so the message
                // points at the hotspot link.
                message = "Please check that the streamer is on with the antenna attached and you are connected to the device's hotspot";
                if (language.equals("zh")) {
                    message = "请检查App连接到设备的热点。";
                }
                setErrorMessage(message);
                Intent intent = new Intent(WifiConnection.this, SetupFailure.class);
                startActivity(intent);
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };
        // Volley sends the request in the background and delivers both listeners on the main
        // thread, so they can start activities directly.
        queue.add(stringRequest);
    }

    public void setErrorMessage(String m) {
        errorMessage = m;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume fires after onCreate and on every return to this screen, so a request is sent
        // each time the activity resumes while on the hotspot.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        System.out.println("运行获取iFi-Streamer信息：" + wifiInfo);
        // getSSID usually wraps the name in double quotes, e.g. "\"iFi-Streamer\"" becomes
        // iFi-Streamer after the quotes are removed.
        String ssid = wifiInfo.getSSID().replace("SSID: ", "").replaceAll("\"", "");
        // On any other network nothing is sent, and the user stays here to use the settings
        // button.
        if (ssid.equals("iFi-Streamer")) {
            System.out.println("运行mac地址：" + wifiInfo.getBSSID() + wifiInfo.getMacAddress());
            try {
                queryStreamer();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
