package com.telraren.streamer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telraren.streamer.serviceimpl.FindBandHostImpl;

/**
 * Runs the network scan that Scanner and AppStart start. FindBandHostImpl's resolve listener sends
 * BROADCAST_ACTION once a streamer is found.
 */
public class RouteFetchService extends Service {
    private final FindBandHostImpl fbhImplementation = new FindBandHostImpl();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        fbhImplementation.getRealUrl(this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
