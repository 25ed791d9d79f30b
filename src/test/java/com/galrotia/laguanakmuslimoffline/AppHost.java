package com.galrotia.laguanakmuslimoffline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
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
        // A new process: the broadcast manager of an earlier test's application is dropped.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen binds AudioService only.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * Starts the player screen as the launcher does and lets its playlist load.
     */
    ActivityController<Audio209583> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio209583> screen = Robolectric.buildActivity(Audio209583.class, intent).setup();
        settle();
        return screen;
    }

    /**
     * The row view of a track on the screen.
     */
    static View row(Audio209583 screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /**
     * A long press on a view: its context menu as the framework builds it. The screen then gets
     * the chosen item in onContextItemSelected.
     */
    static MenuItem contextItem(View view, int groupId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int n = 0; n < menu.size(); n++) {
            if (menu.getItem(n).getGroupId() == groupId) {
                return menu.getItem(n);
            }
        }
        return null;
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
