package com.telraren.streamer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telraren.streamer.stubs.StandInStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start (README): launches the app as the phone's launcher does, with the stand-in streamer on
 * the network, advances the clock a second each real second, as the app's own timers run in real
 * time, and prints each screen that opens. Not part of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        // -Dstreamer.standin=off leaves the stand-in silent: then no streamer is on the network
        boolean onNetwork = !"off".equals(System.getProperty("streamer.standin"));
        try (StandInStreamer streamer = new StandInStreamer()) {
            Phone.freshStart();
            System.setProperty("streamer.api", streamer.baseUrl());
            Activity screen = show(Phone.launch());
            String shown = texts(screen);
            for (int second = 1; second <= 30; second++) {
                Phone.runServices();
                if (onNetwork) {
                    System.out.println("(the stand-in streamer answers the search)");
                    streamer.announce(Phone.app());
                    onNetwork = false;
                }
                Thread.sleep(1000);
                Phone.idle(Duration.ofSeconds(1));
                Intent next = Phone.nextActivity();
                if (next != null) {
                    screen = show(Phone.open(next));
                    shown = texts(screen);
                } else if (!texts(screen).equals(shown)) {
                    shown = texts(screen);
                    System.out.println("  after " + second + " s" + shown);
                }
            }
        }
    }

    private static Activity show(Activity activity) {
        System.out.println("screen " + activity.getClass().getSimpleName() + texts(activity));
        return activity;
    }

    /** The texts that a screen shows, on one line. */
    private static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(" | ").append(text);
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            out.append(" | [progress ").append(bar.getProgress()).append('/').append(bar.getMax()).append(']');
        } else if (view instanceof WebView) {
            out.append(" | [web page ").append(((WebView) view).getUrl()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
