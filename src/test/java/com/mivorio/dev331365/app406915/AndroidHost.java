package com.mivorio.dev331365.app406915;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import station.StationServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric: each intent the app starts is
 * delivered to one instance of its service (created on first use), a service the app binds gets its
 * real binder, and the main and background loopers run until a condition holds.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, so every onStartCommand gets a new id, the first being 1.
     */
    private int startId;
    /**
     * Static, so one station serves every test in the JVM.
     */
    private static StationServer station;
    /** The actions the app binds its services with (a screen binds the player and the cache at once). */
    private static final String[] BIND_ACTIONS = {"com.mivorio.dev331365.app406915.audio.action.START",
            "com.mivorio.dev331365.app406915.AudioCache.action.START"};

    /** Starts the stand-in station on the port the app's data names, unless one already runs there. */
    static synchronized void startStation() throws IOException {
        if (station != null) return;
        try {
            // Port 8931 is the one in the tests' track URLs; the files path is relative to the
            // working directory.
            station = new StationServer(8931, new File("stubs/files")).start();
        } catch (BindException alreadyRunning) {
            // Another run, or the README's command, serves the same files there.
        }
    }

    /**
     * Creates the service now and hands its binder to every later bindService for it: to one with a bind action
     * below whatever else is bindable, to any other while it is the last made bindable.
     */
    <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        // The binder is taken once, so every later bind of this service gets the same object.
        IBinder binder = service.onBind(new Intent(app, type));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        for (String action : BIND_ACTIONS) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
        return service;
    }

    /** The one instance of the service, created when first needed. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type);
        if (c == null) {
            // create() runs onCreate once; later calls reuse this controller and instance.
            c = Robolectric.buildService(type).create();
            services.put(type, c);
        }
        return (T) c.get();
    }

    /** Delivers every intent started so far to its service; returns whether there was one. */
    boolean deliverStarted() {
        boolean any = false;
        Intent intent;
        // Loops until the queue is empty, so intents started while delivering are delivered in the
        // same call.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            any = true;
            try {
                // Only explicit intents can be delivered; an intent without a component fails
                // here.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service for " + intent, e);
            }
        }
        return any;
    }

    /** Runs the loopers and delivers started intents until the condition holds, or fails after a minute. */
    void runUntil(BooleanSupplier condition) {
        // Wall-clock time, since background threads and the station run in real time.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            runOnce();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a last round that meets it still
            // passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The pause lets real threads, such as downloads and the station, make progress
                // between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the loopers and delivers started intents until nothing is left to do for a moment. */
    void settle() {
        int quiet = 0;
        // Five quiet rounds in a row, about 100 ms; any work starts the count again.
        while (quiet < 5) {
            quiet = runOnce() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean runOnce() {
        boolean any = deliverStarted();
        // Background loopers run first, so what they post to the main looper runs in this same
        // round.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Only started intents and queued main-looper messages count as work; background loopers
        // do not.
        if (!main.isIdle()) {
            any = true;
            main.idle();
        }
        return any;
    }
}
