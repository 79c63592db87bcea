package com.telraren.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telraren.streamer.service.Constants;
import com.telraren.streamer.service.RouteFetchService;
import com.telraren.streamer.setup.ProcessInfo;
import com.telraren.streamer.setup.SetupFailure;
import com.telraren.streamer.setup.SetupSuccessful;
import com.telraren.streamer.setup.Start;
import com.telraren.streamer.stubs.StandInStreamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The search at startup, the scan, the device choice and the player. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final String PLAYER = "http://127.0.0.1/playback";
    private StandInStreamer streamer;

    @Before
    public void setUp() throws Exception {
        Phone.freshStart();
        streamer = new StandInStreamer();
    }

    @After
    public void tearDown() {
        streamer.close();
    }

    private NsdManager nsd() {
        return (NsdManager) Phone.app().getSystemService(Context.NSD_SERVICE);
    }

    // The manifest's launcher searches with a progress bar; a found streamer opens the player.
    @Test
    public void launcherSearchesAndOpensThePlayerForAFoundStreamer() throws Exception {
        Activity scanner = Phone.launch();
        assertEquals(Scanner.class, scanner.getClass());
        Phone.runServices();
        assertFalse(shadowOf(nsd()).getDiscoveryListeners("_workstation._tcp.").isEmpty());
        Phone.idle(Duration.ofSeconds(2));
        assertEquals(3, ((ProgressBar) scanner.findViewById(R.id.pbHeaderProgress)).getProgress());

        streamer.announce(Phone.app());
        assertEquals(IfiPlayer.class.getName(), Phone.target(Phone.await(Phone::nextActivity)));
        assertEquals(PLAYER, Scanner.localUrl);
    }

    // A result after five ticks opens at once, after setup the success screen.
    @Test
    public void resultAfterFiveTicksOpensAtOnceAndAfterSetupTheSuccessScreen() throws Exception {
        ProcessInfo.isAfterSetup = true;
        Phone.launch();
        Phone.runServices();
        Phone.idle(Duration.ofSeconds(5));
        streamer.announce(Phone.app());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupSuccessful.class.getName(), Phone.target(Phone.nextActivity()));
    }

    // The countdown's end leaves for SetupFailure, or for AppStart when its ticks
    // fell short, as when the phone sleeps during the search.
    @Test
    public void countdownEndLeavesTheSearch() throws Exception {
        Phone.launch();
        Phone.idle(Duration.ofSeconds(26));
        assertEquals(SetupFailure.class.getName(), Phone.target(Phone.nextActivity()));

        ProcessInfo.isAfterSetup = true;
        Phone.launch();
        Phone.idle(Duration.ofSeconds(2));
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(30));
        Phone.idle(Duration.ofSeconds(1));
        assertEquals(AppStart.class.getName(), Phone.target(Phone.nextActivity()));
        assertFalse(ProcessInfo.isAfterSetup);
    }

    // A scan result is for the screen on show. A search or device-choice
    // screen that another screen covers opens nothing, and acts again once it is back.
    @Test
    public void coveredScreensLeaveScanResultsAlone() throws Exception {
        ActivityController<Scanner> scanner = Robolectric.buildActivity(Scanner.class).setup();
        Phone.idle(Duration.ofSeconds(5));
        ActivityController<AppStart> appStart = Robolectric.buildActivity(AppStart.class).setup();
        scanner.pause().stop();
        appStart.pause().stop();
        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent(Constants.BROADCAST_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Phone.nextActivity());

        appStart.restart().resume();
        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent(Constants.BROADCAST_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IfiPlayer.class.getName(), Phone.target(Phone.nextActivity()));
        assertNull(Phone.nextActivity());
    }

    // A saved address that answers with the player page opens the player at once.
    @Test
    public void savedAddressThatAnswersOpensThePlayer() throws Exception {
        String saved = streamer.baseUrl() + "/playback";
        Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("url", saved).commit();
        Phone.launch();
        assertEquals(IfiPlayer.class.getName(), Phone.target(Phone.await(Phone::nextActivity)));
        assertEquals(saved, Scanner.localUrl);
        assertNull(shadowOf(Phone.app()).getNextStartedService());
    }

    // A saved address that does not answer starts the scan instead.
    @Test
    public void savedAddressThatDoesNotAnswerStartsTheScan() throws Exception {
        Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("url", "http://127.0.0.1:1/playback").commit();
        Phone.launch();
        Intent service = Phone.await(() -> shadowOf(Phone.app()).getNextStartedService());
        assertEquals(RouteFetchService.class.getName(), Phone.target(service));
    }

    // The service discovers _workstation._tcp., resolves a streamer and broadcasts its URL,
    // then ends the discovery. Started again, it runs one discovery; two streamers found at once
    // are each resolved.
    @Test
    public void serviceFindsTheStreamerAndBroadcasts() throws Exception {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(Constants.BROADCAST_ACTION));
        Robolectric.buildService(RouteFetchService.class).create().startCommand(0, 1).startCommand(0, 2);
        List<NsdManager.DiscoveryListener> discoveries = shadowOf(nsd()).getDiscoveryListeners(StandInStreamer.SERVICE_TYPE);
        assertEquals(1, discoveries.size());
        NsdServiceInfo second = new NsdServiceInfo();
        second.setServiceName("ifi-streamer-2");
        second.setServiceType(StandInStreamer.SERVICE_TYPE);
        discoveries.get(0).onServiceFound(second);
        streamer.announce(Phone.app());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("completed", received.get(0).getStringExtra(Constants.EXTENDED_DATA_STATUS));
        assertEquals(PLAYER, Scanner.localUrl);
        assertNull(shadowOf(nsd()).getDiscoveryListeners(StandInStreamer.SERVICE_TYPE));
    }

    // Another type or a name without "ifi" is passed over; a late result is ignored;
    // after a discovery that failed to start, the next start runs a new one.
    @Test
    public void otherServicesAndLateResultsArePassedOver() throws Exception {
        ServiceController<RouteFetchService> scan = Robolectric.buildService(RouteFetchService.class).create().startCommand(0, 1);
        NsdManager.DiscoveryListener listener = shadowOf(nsd()).getDiscoveryListeners("_workstation._tcp.").get(0);
        for (String[] service : new String[][] {{"ifi-streamer", "_http._tcp."}, {"kitchen", "_workstation._tcp."}}) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(service[0]);
            info.setServiceType(service[1]);
            listener.onServiceFound(info);
            assertNull(shadowOf(nsd()).getResolveListeners(info));
        }

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(StandInStreamer.SERVICE_NAME);
        found.setServiceType(StandInStreamer.SERVICE_TYPE);
        listener.onServiceFound(found);
        AppStart.discoveryRunning = false;
        streamer.announce(Phone.app());
        assertNull(Scanner.localUrl);

        // the platform drops a discovery that fails to start, then tells its listener
        nsd().stopServiceDiscovery(listener);
        listener.onStartDiscoveryFailed("_workstation._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        scan.startCommand(0, 2);
        assertEquals(1, shadowOf(nsd()).getDiscoveryListeners("_workstation._tcp.").size());
    }

    // A scan result opens the player; each device button opens the setup start with its
    // choice and marks the discovery over.
    @Test
    public void scanResultOrDeviceChoiceLeavesAppStart() throws Exception {
        Activity appStart = Phone.open(AppStart.class);
        Phone.runServices();
        streamer.announce(Phone.app());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IfiPlayer.class.getName(), Phone.target(Phone.nextActivity()));

        AppStart.discoveryRunning = true;
        appStart.findViewById(R.id.choiceZen).performClick();
        Intent start = Phone.nextActivity();
        assertEquals(Start.class.getName(), Phone.target(start));
        assertEquals("zen", start.getStringExtra("choiceDevice"));
        assertFalse(AppStart.discoveryRunning);
        appStart.findViewById(R.id.choiceNeo).performClick();
        assertEquals("neo", Phone.nextActivity().getStringExtra("choiceDevice"));
    }

    // After setup a scan result opens the success screen and the discovery goes on.
    @Test
    public void scanResultAfterSetupOpensTheSuccessScreen() throws Exception {
        ProcessInfo.isAfterSetup = true;
        Phone.open(AppStart.class);
        Phone.runServices();
        streamer.announce(Phone.app());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetupSuccessful.class.getName(), Phone.target(Phone.nextActivity()));
        assertTrue(AppStart.discoveryRunning);
    }

    // The player shows the page, saves its address, and Back walks the page history.
    @Test
    public void playerShowsSavesAndGoesBack() throws Exception {
        Scanner.localUrl = PLAYER;
        Activity player = Phone.open(IfiPlayer.class);
        WebView web = player.findViewById(R.id.web_view);
        assertEquals(PLAYER, web.getUrl());
        assertEquals(PLAYER, Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).getString("url", "none"));

        // the page history that the device's page builds as the user follows its links
        shadowOf(web).pushEntryToHistory(PLAYER);
        shadowOf(web).pushEntryToHistory(PLAYER + "/queue");
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PLAYER, web.getUrl());
    }

    // With no address the player returns to AppStart, closes and keeps the saved one.
    @Test
    public void playerWithoutAddressReturnsToAppStart() throws Exception {
        Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("url", PLAYER).commit();
        Activity player = Phone.open(IfiPlayer.class);
        assertEquals(AppStart.class.getName(), Phone.target(Phone.nextActivity()));
        assertTrue(player.isFinishing());
        assertEquals(PLAYER, Phone.app().getSharedPreferences("data", Context.MODE_PRIVATE).getString("url", "none"));
    }
}
