package com.telraren.streamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telraren.streamer.setup.ConnectStreamer;
import com.telraren.streamer.setup.ProcessInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * Does the phone's part under Robolectric, for the start and the tests: it opens the activities
 * and starts the services the app asks for, lets the clock and the app's threads run, and joins
 * a Wi-Fi network.
 */
public final class Phone {
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps static fields from one test to the next: this gives them the values of a
     * new process of the app.
     */
    public static void freshStart() throws ReflectiveOperationException {
        AppStart.language = "en";
        AppStart.discoveryRunning = true;
        Scanner.localUrl = null;
        ProcessInfo.isAfterSetup = false;
        ConnectStreamer.publicHostname = null;
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        System.clearProperty("streamer.api");
    }

    public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Opens the activity that the manifest names as the launcher, as the phone's launcher does. */
    public static Activity launch() throws Exception {
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public static Activity open(Class<? extends Activity> screen) throws Exception {
        return open(new Intent(app(), screen));
    }

    /** Creates, starts and resumes the activity that the intent names, if the manifest has it. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ReflectiveOperationException, NameNotFoundException {
        app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app has asked for, or null. */
    public static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The class name of the screen that an intent opens, or its action where it names none. */
    public static String target(Intent intent) {
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /** Starts each service the app has asked for and the manifest declares, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ReflectiveOperationException, NameNotFoundException {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            app().getPackageManager().getServiceInfo(intent.getComponent(), 0);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Advances the clock, giving the app's own threads real time too. */
    public static void idle(Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for what the app asks for from another thread or on an answer. */
    public static Intent await(Supplier<Intent> next) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = next.get();
            if (intent != null) return intent;
            Thread.sleep(20);
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
