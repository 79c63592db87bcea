/*
 * Stand-in for the network audio streamer, a device that can't be had here; it is not the device.
 * It serves the two HTTP paths the app calls, on 127.0.0.1 at a free port, and announces itself by
 * DNS-SD through Robolectric's ShadowNsdManager, which records the app's discovery and resolve
 * listeners but joins nothing: the stand-in answers through them, as the network would.
 */
package com.telraren.streamer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInStreamer implements AutoCloseable {
    /** Its DNS-SD name holds "ifi", as the streamers' names do. */
    public static final String SERVICE_NAME = "standin-ifi-streamer";
    public static final String SERVICE_TYPE = "_workstation._tcp.";

    private final HttpServer server;
    private volatile String receivedSsid;
    private volatile String receivedPassword;

    public StandInStreamer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // the player page: its title begins as the app's reachability check expects
        server.createContext("/playback", exchange -> answer(exchange, "text/html",
                "<!DOCTYPE html><html><head><title>iFi stand-in player</title></head>"
                        + "<body>Stand-in player</body></html>"));
        server.createContext("/api/pushwifi/", this::pushWifi);
        server.start();
    }

    /** The address of its HTTP API, for the app's "streamer.api" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String receivedSsid() {
        return receivedSsid;
    }

    public String receivedPassword() {
        return receivedPassword;
    }

    private void pushWifi(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        receivedSsid = query.get("ssid");
        receivedPassword = query.get("psw");
        boolean complete = receivedSsid != null && !receivedSsid.isEmpty()
                && receivedPassword != null && !receivedPassword.isEmpty();
        answer(exchange, "application/json", "{\"response\":" + (complete ? 200 : 400) + "}");
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Answers the discoveries the app has started: each listener for SERVICE_TYPE finds the
     * stand-in, and each resolve the app then asks for gets 127.0.0.1 and the HTTP port.
     */
    public void announce(Context context) throws IOException {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(SERVICE_NAME);
        found.setServiceType(SERVICE_TYPE);
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE)) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(SERVICE_NAME);
        resolved.setServiceType(SERVICE_TYPE);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(server.getAddress().getPort());
        List<NsdManager.ResolveListener> resolves = shadowOf(nsd).getResolveListeners(found);
        for (NsdManager.ResolveListener listener : resolves == null ? List.<NsdManager.ResolveListener>of() : resolves) {
            listener.onServiceResolved(resolved);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
