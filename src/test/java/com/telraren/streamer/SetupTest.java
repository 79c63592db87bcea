/*
 * Takes the streamer through setup under Robolectric against a local streamer whose address is
 * passed through the streamer.api system property. ConnectStreamer reads the joined network, saves
 * its name and password as JSON in the wifi-names preferences, and leads to WifiConnection.
 * WifiConnection sends the details only while the phone is on the iFi-Streamer hotspot, and goes
 * to ProcessInfo on success or SetupFailure otherwise. ProcessInfo waits for the chosen network to
 * return before opening Scanner. Most tests must join a network before opening a screen, because
 * the screens read the current SSID when they are created.
 */
package com.telraren.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telraren.streamer.setup.ConnectStreamer;
import com.telraren.streamer.setup.ProcessInfo;
import com.telraren.streamer.setup.SetupFailure;
import com.telraren.streamer.setup.SetupSuccessful;
import com.telraren.streamer.setup.Start;
import com.telraren.streamer.setup.WifiConnection;
import com.telraren.streamer.stubs.StandInStreamer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Putting the streamer on the home Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * A new streamer is made for each test and closed after it.
     */
    private StandInStreamer streamer;

    @Before
    public void setUp() throws Exception {
        Phone.freshStart();
        streamer = new StandInStreamer();
        // Every request the app sends in these tests goes to this streamer's address; freshStart
        // clears the property again before the next test.
        System.setProperty("streamer.api", streamer.baseUrl());
    }

    @After
    public void tearDown() {
        streamer.close();
    }

    /**
     * The app's dialogs share the R.id.message and R.id.btn_confirm ids, so this reads whichever
     * dialog appeared last.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    // The setup start shows the chosen device and leads on to ConnectStreamer.
    @Test
    public void startShowsTheDeviceAndLeadsOn() throws Exception {
        Activity start = Phone.open(new Intent(Phone.app(), Start.class).putExtra("choiceDevice", "neo"));
        // Shows the English setupDevice string with "neo" as its argument.
        assertEquals("Setting up your neo", Phone.text(start, R.id.chosenDevice));
        start.findViewById(R.id.startSetup).performClick();
        assertEquals(ConnectStreamer.class.getName(), Phone.target(Phone.nextActivity()));
    }

    // The current network's name and a password are saved as JSON and lead on; a second
    // launch fills the saved password in; back opens AppStart.
    @Test
    public void wifiNameAndPasswordAreSavedAndLeadOn() throws Exception {
        // Joining Home before the screen opens lets ConnectStreamer fill hostName from the current
        // network.
        Phone.joinWifi("Home");
        Activity screen = Phone.open(ConnectStreamer.class);
        assertEquals("Home", Phone.text(screen, R.id.hostName));
        ((EditText) screen.findViewById(R.id.hostPassword)).setText("secret");
        screen.findViewById(R.id.nextConnectStreamer).performClick();
        assertEquals(WifiConnection.class.getName(), Phone.target(Phone.nextActivity()));
        // ProcessInfo later compares this static with the joined network; see
        // backOnTheHomeWifiOpensTheScanner.
        assertEquals("Home", ConnectStreamer.publicHostname);
        // Saved as {"wifi":[{"key1":name,"key2":password}]} under key hashString; key2 holds the
        // password.
        JSONObject saved = new JSONObject(Phone.app().getSharedPreferences("wifi-names", 0).getString("hashString", null));
        assertEquals("secret", saved.getJSONArray("wifi").getJSONObject(0).getString("key2"));

        // A new ConnectStreamer reads the saved JSON back, and since the network is still Home, it
        // fills the password in.
        Activity again = Phone.open(ConnectStreamer.class);
        assertEquals("secret", Phone.text(again, R.id.hostPassword));
        again.findViewById(R.id.back).performClick();
        assertEquals(AppStart.class.getName(), Phone.target(Phone.nextActivity()));
    }

    // An empty name, then an empty password, each show their dialog and open nothing.
    @Test
    public void emptyNameOrPasswordShowsADialog() throws Exception {
        // No network is joined, so hostName starts empty.
        Activity screen = Phone.open(ConnectStreamer.class);
        screen.findViewById(R.id.nextConnectStreamer).performClick();
        assertEquals("Please select a network", dialogMessage());
        // Closes the first dialog before the second click shows the password message.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ((EditText) screen.findViewById(R.id.hostName)).setText("Home");
        screen.findViewById(R.id.nextConnectStreamer).performClick();
        assertEquals("Please enter the password", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Neither failed click started an activity.
        assertNull(Phone.nextActivity());
    }

    // Remove clears both fields; the drop-down's saved current network fills its
    // password in, another saved network shows a dialog whose OK opens the Wi-Fi settings, and
    // the menu's first item opens them too.
    @Test
    public void removeAndTheDropDown() throws Exception {
        // Two saved networks give the drop-down three items: item 0, which opens the Wi-Fi
        // settings, then Home and Office.
        Phone.app().getSharedPreferences("wifi-names", 0).edit().putString("hashString",
                "{\"wifi\": [{\"key1\":\"Home\",\"key2\":\"pw1\"},{\"key1\":\"Office\",\"key2\":\"pw2\"}]}").commit();
        Phone.joinWifi("Home");
        Activity screen = Phone.open(ConnectStreamer.class);
        assertEquals("pw1", Phone.text(screen, R.id.hostPassword));
        // Remove reacts to a touch-down, not a click, so a raw ACTION_DOWN event is dispatched.
        screen.findViewById(R.id.remove).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("", Phone.text(screen, R.id.hostName));
        assertEquals("", Phone.text(screen, R.id.hostPassword));

        screen.findViewById(R.id.dropdown_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        assertEquals(3, menu.size());
        // Items are picked by title, so the test does not depend on the order of the saved
        // networks.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).toString().equals("Home")) listener.onMenuItemClick(menu.getItem(i));
        }
        assertEquals("Home", Phone.text(screen, R.id.hostName));
        assertEquals("pw1", Phone.text(screen, R.id.hostPassword));
        // Choosing the joined network only fills in the fields and opens nothing.
        assertNull(Phone.nextActivity());

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).toString().equals("Office")) listener.onMenuItemClick(menu.getItem(i));
        }
        // Office differs from the joined Home network, so the mismatch dialog shows; only the
        // start of its message is checked.
        assertTrue(dialogMessage().startsWith("The current wifi is inconsistent"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Phone.target(Phone.nextActivity()));

        // Item 0 opens the settings directly, with no dialog.
        listener.onMenuItemClick(menu.getItem(0));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Phone.target(Phone.nextActivity()));
    }

    // On the streamer's hotspot the chosen Wi-Fi goes to the streamer; its 200 opens
    // ProcessInfo.
    @Test
    public void wifiIsSentToTheStreamer() throws Exception {
        Phone.joinWifi("Home");
        Activity connect = Phone.open(ConnectStreamer.class);
        ((EditText) connect.findViewById(R.id.hostPassword)).setText("p&ss wörd");
        connect.findViewById(R.id.nextConnectStreamer).performClick();
        // The WifiConnection intent is kept and opened later, after the phone switches networks.
        Intent next = Phone.nextActivity();

        // WifiConnection sends the details only while the phone is on this hotspot.
        Phone.joinWifi("iFi-Streamer");
        Phone.open(next);
        // The reply arrives off the main thread, so await polls until ProcessInfo is requested.
        assertEquals(ProcessInfo.class.getName(), Phone.target(Phone.await(Phone::nextActivity)));
        assertEquals("Home", streamer.receivedSsid());
        assertEquals("p&ss wörd", streamer.receivedPassword());
    }

    // Off the hotspot nothing is sent; a refusal, a body that is not
    // JSON and no answer each open SetupFailure, which shows their own message and leads back.
    @Test
    public void failedSendsOpenSetupFailureWithTheirMessage() throws Exception {
        // Sets ConnectStreamer's private statics by reflection, in place of going through its
        // screen.
        Phone.setStatic(ConnectStreamer.class, "hostname", "Home");
        Phone.setStatic(ConnectStreamer.class, "password", "");
        Phone.joinWifi("Home");
        // The phone is still on Home, so nothing is sent and no toast appears.
        Phone.open(WifiConnection.class);
        assertNull(ShadowToast.getLatestToast());

        Phone.joinWifi("iFi-Streamer");
        // Each case pairs a streamer.api address with the start of its message: the base URL
        // refuses, /playback answers with a body that is not JSON, and port 1 gives no answer.
        String[][] cases = {
                {streamer.baseUrl(), "No connection was found with those details."},
                {streamer.baseUrl() + "/playback", "Please check that you are running the latest version"},
                {"http://127.0.0.1:1", "Please check that the streamer is on"}};
        Activity failure = null;
        for (String[] sent : cases) {
            System.setProperty("streamer.api", sent[0]);
            Phone.open(WifiConnection.class);
            Intent next = Phone.await(Phone::nextActivity);
            assertEquals(SetupFailure.class.getName(), Phone.target(next));
            // The SetupFailure intent is opened to read the message it shows for this case.
            failure = Phone.open(next);
            assertTrue(Phone.text(failure, R.id.errorMessage).startsWith(sent[1]));
        }
        // Retry is pressed only on the last failure screen.
        failure.findViewById(R.id.retry).performClick();
        assertEquals(AppStart.class.getName(), Phone.target(Phone.nextActivity()));
    }

    // ProcessInfo's button opens the Wi-Fi settings; on another network the screen stays; on the
    // chosen one Scanner opens after setup and this screen closes.
    @Test
    public void backOnTheHomeWifiOpensTheScanner() throws Exception {
        // ProcessInfo waits for this network name.
        ConnectStreamer.publicHostname = "Home";
        Phone.joinWifi("iFi-Streamer");
        // The controller is kept so the screen can be paused and resumed after the network
        // changes.
        ActivityController<ProcessInfo> controller = Robolectric.buildActivity(ProcessInfo.class).setup();
        // The hotspot is not Home, so the screen stays open.
        assertNull(Phone.nextActivity());
        controller.get().findViewById(R.id.connectWifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Phone.target(Phone.nextActivity()));

        Phone.joinWifi("Home");
        // The check runs on resume, so pause and resume stand for the user returning from the
        // settings.
        controller.pause().resume();
        assertEquals(Scanner.class.getName(), Phone.target(Phone.nextActivity()));
        // With this flag set, Scanner opens SetupSuccessful instead of the player, as SearchTest
        // shows.
        assertTrue(ProcessInfo.isAfterSetup);
        assertTrue(controller.get().isFinishing());
    }

    // After setup, one button opens the player, the other the home screen.
    @Test
    public void successLeadsToThePlayerOrHome() throws Exception {
        Activity success = Phone.open(SetupSuccessful.class);
        success.findViewById(R.id.streamerButton).performClick();
        assertEquals(IfiPlayer.class.getName(), Phone.target(Phone.nextActivity()));
        success.findViewById(R.id.homeButton).performClick();
        // The home intent names no component, so it is checked by its action and category instead
        // of by target.
        Intent home = Phone.nextActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
