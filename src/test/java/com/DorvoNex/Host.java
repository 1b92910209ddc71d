/*
 * Builds the device-side state each test needs and hands the app's recorded service starts to real
 * service instances until none are left, idling the main looper between them so broadcasts arrive
 * and new starts get recorded. Services live in one map from construction through start to
 * self-stop, and the cache instance is shared by binds and starts. The static helpers give a
 * loopback HTTP server whose path picks the content type, and the URL to reach it.
 */
package com.DorvoNex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device does it: storage mounted, media playable, the services that the app
 * starts run (an IntentService on its worker looper until it stops itself), AudioCacheService
 * bound to whoever binds it, and the main looper run. Each Host is a new process of the app.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; start() looks here first, so a service keeps one instance until
     * it is removed after stopping itself.
     */
    final Map<String, Service> running = new HashMap<>();
    final AudioCacheService cache;

    Host() {
        // A new process: no broadcast receivers, no registered caches, no current playlist.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audioplayer_1579125940_a25e788d9b_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 1000 ms duration and zero preparation delay, so prepare
        // completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered as running so that a start intent for AudioCacheService reaches this instance
        // rather than building a second one.
        running.put(AudioCacheService.class.getName(), cache);
        // Binding returns this instance's binder, so bound clients and started requests share one
        // cache.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs what the app started, until nothing is left. */
    Host run() {
        // Main looper first, so work the app posted before starting services runs and its starts
        // are recorded.
        idle();
        // After each start the main looper is idled, which delivers broadcasts and may record more
        // starts; the loop ends only when no recorded start is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Robolectric records a bind with the starts; the app binds only AudioCacheService.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                start(intent);
            }
        }
        return this;
    }

    /** Hands one start to its service, creating it first where it isn't running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            try {
                // The intent given to buildService becomes the new service's creation intent.
                service = Robolectric.buildService((Class<T>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, service);
        }
        // Every start uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            // onStartCommand only queues the work on the IntentService's own looper, so idling
            // that looper is what runs onHandleIntent.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                // Destroyed and removed so the next start builds a fresh instance, as after
                // stopSelf on a device.
                service.onDestroy();
                running.remove(name);
            }
        }
        return (T) service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; on timeout it returns quietly and the
        // caller's asserts fail instead.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** An HTTP server on a free loopback port: the path /type/NAME answers with that content type. */
    static HttpServer server(byte[] body) throws java.io.IOException {
        // Port 0 takes any free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // "/audio_wav/one.wav" splits into "", "audio_wav" and "one.wav", so parts[1] yields
            // the type "audio/wav"; a path needs at least one segment.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int code = parts[1].equals("missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", parts[1].replace('_', '/'));
            // A length of -1 sends no body for the 404; a 200 sends the whole body.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // Reads the port back from the server, since it was only picked at start.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
