package com.galrotia.laguanakmuslimoffline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: it creates the services that the app starts or binds,
 * delivers each started intent to its service, and lets the loopers and tasks run, as the system
 * would. AsyncTasks run on the calling thread, so each settle() ends with their results posted.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new LinkedHashMap<Class<?>, Service>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen binds AudioService only.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Delivers every intent that the app has started, until no looper has work left. A service
     * that has stopped itself is destroyed once its work is done.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            idleLoopers();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                idleLoopers();
                if (shadowOf(app).peekNextStartedService() == null) {
                    break;
                }
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(next, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Map.Entry<Class<?>, Service> entry : running.entrySet().toArray(new Map.Entry[0])) {
            Service service = entry.getValue();
            if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioService)
                    && !(service instanceof AudioCacheService)) {
                service.onDestroy();
                running.remove(entry.getKey());
            }
        }
        idleLoopers();
    }

    private static void idleLoopers() {
        for (int pass = 0; pass < 3; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
