package com.telraren.streamer.serviceimpl;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telraren.streamer.AppStart;
import com.telraren.streamer.Scanner;
import com.telraren.streamer.service.Constants;

import java.net.InetAddress;

/**
 * Finds an ifi streamer on the local network through DNS-SD. It publishes the playback URL in
 * three places (url, webPath and Scanner.localUrl), then sends BROADCAST_ACTION with status
 * "completed" to receivers in this app.
 */
public class FindBandHostImpl {
    public static String webPath;

    private String url;
    private Context context;

    private NsdManager mNsdManager;
    private NsdManager.ResolveListener mResolveListener;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private static final String SERVICE_TYPE = "_workstation._tcp.";

    private NsdServiceInfo mServiceInfo;

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) { this.url = url; }

    /**
     * Discovery is asynchronous, so this returns before any host is found. A discovery still
     * running from an earlier call is stopped first, and a resolved streamer ends the discovery.
     * Any exception is printed and swallowed, which leaves url unchanged.
     */
    public void getRealUrl(Context context) {
        try {
            this.context = context;
            mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            stopDiscovery();

            initializeResolveListener();
            initializeDiscoveryListener();

            // NsdManager中的服务发现监听
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stops the discovery this object has running, if any. */
    private void stopDiscovery() {
        if (mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mDiscoveryListener = null;
        }
    }

    private void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {

            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Services reported after AppStart.discoveryRunning is cleared are ignored. The
                // flag is checked again once resolution completes.
                if(AppStart.discoveryRunning) {
                    String name = service.getServiceName();

                    // Check if the service is a workstation
                    if (!service.getServiceType().equals(SERVICE_TYPE)) return;

                    // Check if the current service name is an ifi streamer. Each resolution gets a
                    // listener of its own, as the platform refuses one that is still in use.
                    if(name.contains("ifi")) {
                        initializeResolveListener();
                        mNsdManager.resolveService(service, mResolveListener);
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {

            }

            @Override
            public void onDiscoveryStopped(String serviceType) {

            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // The platform has already dropped a search that fails to start
                mDiscoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // Stops the current search if it fails to stop
                mNsdManager.stopServiceDiscovery(this);
            }
        };
    }

    private void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                System.out.println("运行Resolve失败：" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                System.out.println("运行serviceInfo: "+ serviceInfo);

                if(AppStart.discoveryRunning) {
                    mServiceInfo = serviceInfo;
                    InetAddress playbackHost = mServiceInfo.getHost();
                    String ip = playbackHost.getHostAddress();

                    String urlGenerated = "http://" + ip + "/playback";
                    FindBandHostImpl.this.setUrl(urlGenerated);
                    FindBandHostImpl.webPath = urlGenerated;
                    Scanner.localUrl = urlGenerated;

                /*
                 * Creates a new Intent with the custom BROADCAST_ACTION
                 */
                    Intent localIntent = new Intent(Constants.BROADCAST_ACTION)
                            // Puts the status into the Intent
                            .putExtra(Constants.EXTENDED_DATA_STATUS, "completed");
                    // Broadcasts the Intent to receivers in this application.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                    // The search is over once a streamer is published
                    stopDiscovery();
                }
            }
        };
    }
}
