/*
 * Test harness that plays the part of the Android system around the app's services. The
 * constructor resets process-wide static state and creates the two bound services at once. After
 * that, tests call step, runUntil or run, which advance the main looper and then drain the start
 * and stop requests that Robolectric has recorded. Service state is kept in three maps keyed by
 * class name.
 */
package com.mivorio.dev137436.app312526;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves to its host: it starts a new process, creates
 * the app's services, binds the two bound ones, and hands each recorded start intent to the live
 * service's onStartCommand. A service that is not bound is destroyed when it is stopped, or when it stops
 * itself after its last start.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers of the created services. A service is created on its first lookup and
     * removed only by destroy.
     */
    private final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Stores the newest start id given to each service, which is compared with its stopSelf id.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Services listed here are never destroyed, and only bindable adds them.
     */
    private final Map<String, Boolean> bound = new HashMap<>();
    /**
     * Start ids are counted across all services, so each id is unique and the first is 1.
     */
    private int startId;
    private long lastStepNanos = System.nanoTime();

    AppHost() {
        // Runs before any service is created, so the services start from the reset state rather
        // than from what an earlier test left.
        newProcess();
        // The cache first: AudioService binds it in onCreate (without auto-create), and a device
        // connects that binding once the cache service runs.
        bindable(AudioCacheService.class,
                "com.mivorio.dev137436.app312526.AudioCache.action.START");
        bindable(AudioService.class,
                "com.mivorio.dev137436.app312526.audio.action.START",
                "com.mivorio.dev137436.app312526.audio.action.PLAY");
    }

    /**
     * Robolectric keeps the app's classes, and so their static fields, from one test to the next;
     * a device starts each run in a new process. Drops what a process keeps there: the local
     * broadcast receivers of earlier screens and services, the registered cache maps, the
     * manager's playlist.
     */
    private static void newProcess() {
        try {
            for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("cacheMaps")}) {
                field.setAccessible(true);
                // Both fields are static, so they are set with a null target object.
                // LocalBroadcastManager.getInstance then builds a new instance.
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Podcast7026_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates the service and answers a bind with any of these actions with its binder. */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass.getName());
        bound.put(serviceClass.getName(), true);
        ComponentName component = new ComponentName(app, serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // The binder is taken once per action from the service already created, so every later
            // bind to that intent reaches the same instance.
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
    }

    /** The live instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        return (S) service(serviceClass.getName());
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = live.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            live.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Runs the main looper, with its clock moved on by the real time since the last step, and the
     * service traffic once.
     */
    void step() {
        long now = System.nanoTime();
        // idleFor runs the tasks that fall due within that span, so delayed posts fire about when
        // they would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(now - lastStepNanos, TimeUnit.NANOSECONDS);
        lastStepNanos = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            // Example: starting A, then B, then A again gives ids 1, 2 and 3, and leaves A's last
            // id at 3.
            startId++;
            lastStartIds.put(className, startId);
            service(className).onStartCommand(intent, 0, startId);
            // Idling after each start runs what onStartCommand posted before the next intent is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Stops are handled after the starts, so a start and a stop in the same step leave the
            // service destroyed.
            destroy(intent.getComponent().getClassName());
        }
        // The keys are copied to an array because destroy removes entries from live during the
        // loop.
        for (String className : live.keySet().toArray(new String[0])) {
            ShadowService shadow = shadowOf(live.get(className).get());
            Integer last = lastStartIds.get(className);
            // A stop id of 0, or a service never started, always stops. Otherwise the service
            // stops only when the id is its newest start id: after ids 3 and 5, a stopSelf with 3
            // leaves it running.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || last == null
                    || shadow.getStopSelfId() == last)) {
                destroy(className);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroy(String className) {
        ServiceController<? extends Service> controller = live.get(className);
        // Bound services stay live, as a bound service outlives its stops on a device.
        if (controller != null && !bound.containsKey(className)) {
            live.remove(className);
            controller.destroy();
        }
    }

    /** Collects the local broadcasts with these actions (category DEFAULT) sent from now on. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only when all its categories are in the filter. This admits broadcasts
        // with no category, or with DEFAULT only.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Steps until the condition holds or the time is up; returns the condition. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The condition is tested after each step, so it gets at least one step even with a
        // timeout of 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep lets real time pass, so the next step's idleFor has a span to
                // run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Steps for the given time. */
    void run(long millis) {
        // A condition that never holds makes this step until the time runs out.
        runUntil(() -> false, millis);
    }
}
