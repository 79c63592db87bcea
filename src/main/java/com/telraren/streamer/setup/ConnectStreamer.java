/*
 * Collects the WiFi name and password that the streamer setup goes on to use. On creation it
 * restores saved name/password pairs from the "wifi-names" preferences, lists the saved names in a
 * popup menu, and fills the name field with the phone's current SSID and, if one is stored, its
 * password. The Next button checks that both fields are filled, copies the values into static
 * fields that other classes read through the getters and publicHostname, merges the pair into the
 * saved map, rewrites the stored JSON and opens WifiConnection. getCurrentNetwork runs again on
 * every resume, so returning from the system WiFi settings refreshes the fields.
 */
package com.telraren.streamer.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.gson.Gson;
import com.telraren.streamer.AppStart;
import com.telraren.streamer.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectStreamer extends AppCompatActivity {

    private TextView hostName;
    private EditText hostPassword;
    /**
     * Static, so the last values confirmed with Next stay readable through getHostname and
     * getPassword from any class, with no instance of this activity.
     */
    private static String hostname;
    private static String password;
    /**
     * Set together with hostname when Next succeeds; ProcessInfo.onResume compares the current
     * SSID against it.
     */
    public static String publicHostname;
    private Drawable showHideButton;
    private Context context;
    /**
     * A non-null value marks the open dialog as the network-mismatch dialog, so its confirm button
     * clears it and opens the WiFi settings; the other dialogs leave it null.
     */
    private String wrongMessage = null;
    private String message = null;
    private String confirmText = null;
    private List<String> dropdownItems = new ArrayList<>();
    private String language = "en";

    private WifiManager mWifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences("wifi-names", Context.MODE_PRIVATE);
        // Null until Next has saved something once, in which case wifiDetails starts empty.
        String hashMapString = settings.getString("hashString", null);
        if(hashMapString != null){
            try {
                // Expected shape, as written by the Next handler:
                // {"wifi":[{"key1":name,"key2":password},...]}. A malformed string or a missing
                // key throws JSONException, which is printed; entries read before the failure stay
                // in the map.
                storedWifiJson = new JSONObject(hashMapString);

                JSONArray array =  storedWifiJson.getJSONArray("wifi");
                for (int i = 0; i < array.length(); i++) {
                    // A name that appears twice keeps the password of its last entry.
                    wifiDetails.put(array.getJSONObject(i).getString("key1"), array.getJSONObject(i).getString("key2"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before any findViewById below, since the views come from this layout.
        setContentView(R.layout.activity_wifi);

        // Receiving language from AppStart
        language = AppStart.language;
        // Only "zh" swaps in the Chinese strings; any other value keeps the layout's default text.
        if(language.equals("zh")) {
            TextView textGuide = findViewById(R.id.textGuide);
            textGuide.setText(R.string.textGuide_zh);
        }


        TextView back = findViewById(R.id.back);
        if(language.equals("zh")) back.setText(R.string.back_zh);

        // Starts a new AppStart activity instead of finishing this one, so this screen stays on
        // the back stack.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConnectStreamer.this, AppStart.class);
                startActivity(intent);
            }
        });

        // Set up WifI name and password
        Button setupButton = findViewById(R.id.nextConnectStreamer);
        if(language.equals("zh")) setupButton.setText(R.string.next_zh);

        hostName = findViewById(R.id.hostName);
        hostPassword = findViewById(R.id.hostPassword);
        context = getApplicationContext();
        showHideButton = hostName.getCompoundDrawables()[2];

        // Set up default hint text
        hostPassword.setHint("PASSWORD");

        // Remove button
        ImageView remove = findViewById(R.id.remove);
        // A touch listener is called for each event of a gesture (down, move, up), so the fields
        // are cleared on each one; returning false leaves the event to the view.
        remove.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                hostName.setText("");
                hostName.setHint("HOSTNAME");

                hostPassword.setText("");
                hostPassword.setHint("PASSWORD");

                return false;
            }
        });

        // Adding "Change to another Wifi network" in Drop Down menu
        dropdownItems.add("");
        if(language.equals("zh")) dropdownItems.add("切换到另一个WiFi网络");
        else dropdownItems.add("Change to another WiFi network");

        Set<String> keys = wifiDetails.keySet();

        final ImageView dropdownIcon = findViewById(R.id.dropdown_icon);
        // The wrapper applies the Dropdown_PopupMenu style to the popup, which is anchored to the
        // name field.
        final Context wrapper = new ContextThemeWrapper(this, R.style.Dropdown_PopupMenu);
        final PopupMenu menu =  new PopupMenu(wrapper, hostName);

        // Adding the item
        if(language.equals("zh")) {
            // The change-network entry always comes first; the saved names follow in the
            // Hashtable's iteration order, which is not sorted.
            menu.getMenu().add("切换到另一个WiFi网络");
        }
        else
            menu.getMenu().add("Change to another WiFi network");

        // The menu is filled once, here; names saved later by Next only appear after the activity
        // is created again.
        for (String key : keys)
        {
            menu.getMenu().add(key);
        }

        // Change the arrow to triangle_up_fill when it is clicked
        dropdownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow points up only while the menu is open; the dismiss listener below
                // turns it back.
                dropdownIcon.setImageResource(R.drawable.triangle_up_fill);
                menu.show();
            }
        });

        // Change back the arrow to triangle_down_fill when it clicks anywhere else
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                dropdownIcon.setImageResource(R.drawable.triangle_down_fill);
            }
        });

        // Show the selected item in WiFi Name text view, and load it's associated password
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                WifiInfo info;

                if(item.toString() == "Change to another WiFi network" || item.toString() == "切换到另一个WiFi网络")
                {
                    // Switch to the WiFi system setting
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } else
                {
                    // Get current SSID
                    info = mWifiManager.getConnectionInfo();
                    // getSSID wraps a readable name in double quotes, so for example "\"Home\""
                    // becomes Home; the "SSID: " prefix is removed as well.
                    String possibleCurrentNetwork = info.getSSID().replace("SSID: ","").replaceAll("\"","");

                    // Matching current Wifi connection with selected Wifi in drop down menu --> Successful
                    if(possibleCurrentNetwork.equals(item.toString()))
                    {
                        // A saved name is put in the field only while the phone is connected to
                        // that same network; otherwise the mismatch dialog is shown.
                        hostName.setText(item.toString());

                        // If the password of that selected Wifi is exits, we will load it
                        if(!wifiDetails.get(item.toString()).isEmpty()) {
                            hostPassword.setText(wifiDetails.get(item.toString()));
                        }
                    } else
                    {
                        // Matching current Wifi connection with selected Wifi in drop down menu --> Failed
                        if(language.equals("zh")){
                            message = "当前连接WiFi与输入WiFi名字不匹配";
                            confirmText = "确认";
                        } else{
                            message = "The current wifi is inconsistent with the selected wifi, please connect to the wifi you want to bind first";
                            confirmText = "OKay";
                        }
                        // Setting wrongMessage makes this dialog's confirm button open the WiFi
                        // settings.
                        wrongMessage = message;
                        noNetworkSelected(message, confirmText);
                    }
                }
                return false;
            }
        });

        // Dismiss the keyboard when ENTER key pressed
        hostName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key event on the "enter" button
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hostName.getWindowToken(), 0);
                    hostName.clearFocus();

                    return true;
                }
                return false;
            }
        });


        hostPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key event on the "enter" button
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hostPassword.getWindowToken(), 0);
                    hostPassword.clearFocus();

                    return true;
                }
                return false;
            }
        });


        // Clear the hint after clicking the password EditText
        hostPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking clears the hint; the focus listener below puts "PASSWORD" back on any
                // focus change, whether gained or lost.
                hostPassword.setHint("");
            }
        });


        hostPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hostPassword.setHint("PASSWORD");
            }
        });


        // From WiFi Activity to WiFi Connection Activity
        setupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is hostName empty? Are the password empty?
                if (hostName.getText().toString().equals(""))
                {
                    if(language.equals("zh")) {
                        message = "请先选择一个WiFi";
                        confirmText = "确认";
                    } else{
                        message = "Please select a network";
                        confirmText = "OKay";
                    }
                    noNetworkSelected(message,confirmText);
                } else if (hostPassword.getText().toString().equals(""))
                {
                    if(language.equals("zh")) {
                        message = "WiFi密码不能为空";
                        confirmText = "确认";
                    } else{
                        message = "Please enter the password";
                        confirmText = "OKay";
                    }
                    noNetworkSelected(message,confirmText);
                }
                // Ensure both fields are properly filled
                else
                {
                    // Static copies are set before WifiConnection starts, so they can be read
                    // through the getters once it is running.
                    setHostname(hostName.getText().toString());
                    setPassword(hostPassword.getText().toString());
                    publicHostname = hostName.getText().toString();

                    // put replaces the password of a name that is already saved, so each name is
                    // kept once, with its newest password.
                    wifiDetails.put(hostName.getText().toString(), hostPassword.getText().toString());
                    Set<String> newKeys = wifiDetails.keySet();
                    // The JSON array is assembled by hand. wifiEntry is reused and both keys
                    // are overwritten on each pass, so every toJson call captures only the current
                    // pair. Example with two entries: {"wifi":
                    // [{"key1":"A","key2":"p"},{"key1":"B","key2":"q"}]}.
                    String parsedValue = "";

                    Gson gson = new Gson();

                    for (String newKey : newKeys)
                    {
                        wifiEntry.put("key1", newKey);
                        wifiEntry.put("key2", wifiDetails.get(newKey));

                        if (parsedValue.isEmpty()) {
                            parsedValue += gson.toJson(wifiEntry);
                        } else {
                            parsedValue += "," + gson.toJson(wifiEntry);
                        }
                    }

                    // Gson escapes quotes and other special characters in names and passwords, so
                    // the assembled string parses with the JSONObject code in onCreate; key order
                    // inside each entry may vary, which does not matter since entries are read by
                    // key.
                    String wifiString = "{\"wifi\": ["+parsedValue+"]}";

                    // settings is the local from onCreate captured by this listener; apply writes
                    // in the background, and the next read of the same preferences already sees
                    // the new value.
                    settings.edit().putString("hashString",wifiString).apply();

                    Intent intent = new Intent(ConnectStreamer.this, WifiConnection.class);
                    startActivity(intent);
                }
            }
        });

        // Has to be assigned before getCurrentNetwork on the next line and before any menu click,
        // as both read the connection info through it.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        getCurrentNetwork();
    }

    // Gather the current Wifi
    public void getCurrentNetwork()
    {
        // Gather current Wifi
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Same quote stripping as in the menu handler; Android reports "<unknown ssid>" when no
        // network is connected or the name cannot be read.
        String possibleCurrentNetwork = info.getSSID().replace("SSID: ","").replaceAll("\"","");

        // Checking
        if(possibleCurrentNetwork.equals("<unknown ssid>")) {
            hostName.setHint("CONNECT DEVICE TO WIFI");
        } else
        {
            // EDITABLE keeps the filled-in name open to changes by the user.
            hostName.setText(possibleCurrentNetwork, TextView.BufferType.EDITABLE);
            // For a network with no saved password, the password field keeps the text it already
            // had.
            if(!wifiDetails.isEmpty())
            {
                if (wifiDetails.containsKey(possibleCurrentNetwork)) {
                    // Set the text for a known network
                    hostPassword.setText(wifiDetails.get(possibleCurrentNetwork));
                }
            }
        }
    }

    /**
     * Builds the shared message dialog from module_dialog with the given text and button label;
     * only its confirm button closes it.
     */
    public void my_dialog(Context context, String message, String confirmText)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog = inflater.inflate(R.layout.module_dialog, null);
        final TextView messageText = dialog.findViewById(R.id.message);
        messageText.setText(message);

        final Button btn_confirm = dialog.findViewById(R.id.btn_confirm);
        btn_confirm.setText(confirmText);

        // setCancelable(false) stops Back and taps outside from dismissing it, so the confirm
        // handler always runs.
        final AlertDialog builderDialog = new AlertDialog.Builder(context).setView(dialog).setCancelable(false).create();
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the mismatch dialog sets wrongMessage, in either language
                if(wrongMessage != null)
                {
                    wrongMessage = null;
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                builderDialog.dismiss();            }
        });

        builderDialog.show();
    }

    /**
     * Passes the activity rather than the stored application context, since a dialog needs an
     * activity window to be shown.
     */
    public void noNetworkSelected(String message, String confirmText)
    {
        my_dialog(this, message, confirmText);
    }

    private void setHostname(String nameOfHost)
    {
        hostname = nameOfHost;
    }

    public static String getHostname(){
        return hostname;
    }

    private void setPassword(String password1)
    {
        password = password1;
    }

    public static String getPassword(){
        return password;
    }

    /**
     * Maps network name to password; filled from preferences in onCreate and added to by Next.
     * Field initializers run before onCreate, so it already exists when onCreate reads it.
     */
    private Hashtable<String, String> wifiDetails = new Hashtable<String, String>();

    /**
     * Scratch map for serializing one entry at a time in the Next handler.
     */
    private Hashtable<String, String> wifiEntry = new Hashtable<String, String>();

    /**
     * Holds the parsed preferences only while the saved pairs are being restored.
     */
    private JSONObject storedWifiJson;

    @Override
    public void onResume()
    {
        super.onResume();
        // Also runs right after onCreate on first start, so getCurrentNetwork runs twice then; on
        // later resumes, such as coming back from the WiFi settings, it picks up the network the
        // phone is now on.
        getCurrentNetwork();
    }
}
