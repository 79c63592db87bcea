/*
 * Runs the app's screens under Robolectric with the device set to Chinese through the "zh"
 * qualifier. Each screen's texts are checked against its string resources. AppStart must be opened
 * first in each test, because freshStart resets AppStart.language to "en". The second test walks
 * ConnectStreamer's drop-down to the Wi-Fi mismatch dialog and checks both its Chinese message and
 * where its OK button leads.
 */
package com.telraren.streamer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telraren.streamer.setup.ConnectStreamer;
import com.telraren.streamer.setup.ProcessInfo;
import com.telraren.streamer.setup.SetupFailure;
import com.telraren.streamer.setup.SetupSuccessful;
import com.telraren.streamer.setup.Start;
import com.telraren.streamer.setup.WifiConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** On a phone set to Chinese each screen shows its Chinese texts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class ChineseTest {

    @Before
    public void setUp() throws Exception {
        // Resets the static fields, AppStart.language among them, so nothing carries over from an
        // earlier test.
        Phone.freshStart();
    }

    /**
     * The expected text is resolved through the same activity, so plain ids such as
     * R.string.lookingFor resolve under the zh qualifier too.
     */
    private static void assertShows(Activity screen, int id, int string) {
        assertEquals(screen.getString(string), Phone.text(screen, id));
    }

    // AppStart reads the language that the later screens and Scanner follow.
    @Test
    public void screensShowTheirChineseTexts() throws Exception {
        // AppStart comes first because the language is still "en" until it is opened.
        assertShows(Phone.open(AppStart.class), R.id.selectDevice, R.string.select_app_zh);
        assertShows(Phone.open(Scanner.class), R.id.lookingFor, R.string.lookingFor);
        // Start formats its device line from the choiceDevice extra, so one is supplied, although
        // only the button label is checked.
        assertShows(Phone.open(new Intent(Phone.app(), Start.class).putExtra("choiceDevice", "zen")),
                R.id.startSetup, R.string.next_zh);
        Activity connect = Phone.open(ConnectStreamer.class);
        assertShows(connect, R.id.textGuide, R.string.textGuide_zh);
        assertShows(connect, R.id.back, R.string.back_zh);
        assertShows(connect, R.id.nextConnectStreamer, R.string.next_zh);
        Activity wifi = Phone.open(WifiConnection.class);
        assertShows(wifi, R.id.connectWifi, R.string.toSet);
        assertShows(wifi, R.id.textGuide, R.string.textGuide1_zh);
        assertShows(wifi, R.id.textGuide2, R.string.textGuide2_zh);
        Activity process = Phone.open(ProcessInfo.class);
        assertShows(process, R.id.connectWifi, R.string.connectWifi);
        assertShows(process, R.id.textGuide, R.string.textGuide3_zh);
        Activity success = Phone.open(SetupSuccessful.class);
        assertShows(success, R.id.successConnectionText, R.string.successConnectionText);
        assertShows(success, R.id.streamerButton, R.string.streamerButton);
        assertShows(success, R.id.homeButton, R.string.homeButton);
        // Only the Retry label is checked, since it is the one text that SetupFailure switches in
        // code.
        assertShows(Phone.open(SetupFailure.class), R.id.retry, R.string.retry_zh);
    }

    // The Chinese mismatch dialog's OK opens the Wi-Fi settings too.
    @Test
    public void mismatchDialogOpensTheWifiSettings() throws Exception {
        // AppStart is opened here only to set the language for ConnectStreamer's dialog.
        Phone.open(AppStart.class);
        // One saved network, Office, differs from the Home network joined next; key1 holds the
        // name and key2 the password.
        Phone.app().getSharedPreferences("wifi-names", 0).edit()
                .putString("hashString", "{\"wifi\": [{\"key1\":\"Office\",\"key2\":\"pw\"}]}").commit();
        Phone.joinWifi("Home");
        Phone.open(ConnectStreamer.class).findViewById(R.id.dropdown_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 opens the Wi-Fi settings and the saved networks follow it, so item 1 is Office,
        // which triggers the mismatch dialog.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // The Chinese message is compared as a literal, not through a resource id.
        assertEquals("当前连接WiFi与输入WiFi名字不匹配", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // OK starts an intent that names only the settings action, so target returns that action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Phone.target(Phone.nextActivity()));
    }
}
