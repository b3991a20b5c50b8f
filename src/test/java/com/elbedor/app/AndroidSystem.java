package com.elbedor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: it runs each service that an intent asks for (one
 * instance per class while it runs, an IntentService until it stops itself) and hands the bound
 * AudioCacheService's binder. It also starts the stub audio server of stubs/ that the playlist's URLs name.
 */
final class AndroidSystem {

    /**
     * The track URLs of the tests and of the playlist name this port, so the stub server must
     * listen on it.
     */
    static final int AUDIO_PORT = 8765;

    /**
     * One controller per service class, held only while that service runs; the AudioCacheService
     * entry stays until shutDown.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared by all services, so start ids rise across classes; the first start gets 1.
     */
    private int startId;

    AndroidSystem() {
        // what the tests before this one left in static fields, as a new process would not have it
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheRegistry");
        // Created but never started: bindService hands the binder of this same instance, so a
        // bound client and service() see one object.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                cache.get().onBind(new Intent()));
    }

    /**
     * A field that is not found fails the test rather than leaving the earlier state in place.
     */
    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException exc) {
            throw new AssertionError(exc);
        }
    }

    /**
     * Null while the class does not run: never started, or an IntentService that has stopped and
     * been destroyed.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return controller != null ? (T) controller.get() : null;
    }

    /** Records the local broadcasts of the given actions, from now on. */
    static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent without categories still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Filled as the main looper runs; the receiver stays registered until the next
        // AndroidSystem clears the manager.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the services asked for until the condition holds. */
    void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first delivers posted work, which may queue further starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                start(intent);
                // Every queued start is handed over before stops or the condition are looked at,
                // so a condition that reads what a start creates already sees it.
                continue;
            }
            stopFinishedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // The deadline is wall-clock time; fail throws, which ends the loop.
                fail("Timed out waiting for the services");
            }
            sleep(5);
        }
    }

    /** Runs the services asked for until none is asked for and each IntentService has done its work. */
    void settle() {
        runUntil(() -> {
            // An IntentService still held has not stopped itself yet; other services stay and do
            // not hold this up.
            for (Class<?> serviceClass : services.keySet()) {
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    return false;
                }
            }
            // Idling may queue a new start, so the queue is checked only after it.
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
        });
    }

    /** Ends the services, as the system does when the app's process goes. */
    void shutDown() {
        // Settling first keeps any IntentService from being destroyed in the middle of its work.
        settle();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // Dropped so that a later AndroidSystem does not start what was asked of this one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private void start(Intent intent) {
        Class<?> serviceClass;
        try {
            // Only explicit intents work here: their component names the service class.
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException exc) {
            throw new AssertionError(exc);
        }
        ServiceController<? extends Service> controller = services.get(serviceClass);
        // A running service gets further starts on the same instance.
        if (controller == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) serviceClass;
            controller = Robolectric.buildService(type, intent).create();
            services.put(serviceClass, controller);
        }
        // Recorded before the start, so a stopSelf with an older id leaves the service running.
        lastStartIds.put(serviceClass, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    // an IntentService stops itself with the id of the last start it handled
    private void stopFinishedServices() {
        // Iterates over a copy of the keys because the loop removes entries.
        for (Class<?> serviceClass : services.keySet().toArray(new Class<?>[0])) {
            Service service = services.get(serviceClass).get();
            if (service instanceof IntentService
                    && shadowOf(service).getStopSelfId() == lastStartIds.get(serviceClass)) {
                services.remove(serviceClass).destroy();
            }
        }
    }

    /** Starts the stub audio server on this machine, once, serving stubs/audio. */
    static void startAudioServer() {
        // A server already on the port, such as one from an earlier test in this JVM, is reused.
        if (isListening()) {
            return;
        }
        try {
            // Runs the stub as a single source file with the launcher of the running JVM, or
            // "java" from the path; the stubs/ paths are relative to the working directory.
            String java = ProcessHandle.current().info().command().orElse("java");
            Process server = new ProcessBuilder(java, "stubs/StubAudioServer.java", String.valueOf(AUDIO_PORT), "stubs/audio")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        } catch (IOException exc) {
            throw new AssertionError(exc);
        }
        long deadline = System.currentTimeMillis() + 30000;
        while (!isListening()) {
            if (System.currentTimeMillis() > deadline) {
                fail("The stub audio server did not start");
            }
            sleep(100);
        }
    }

    private static boolean isListening() {
        // Any process that accepts a connection on the port counts; the socket is closed at once.
        try (Socket socket = new Socket("localhost", AUDIO_PORT)) {
            return true;
        } catch (IOException exc) {
            return false;
        }
    }

    /** Empties the folder of the cached audio files, which outlives a test. */
    static void clearAudioFiles() {
        // listFiles gives null when the folder does not exist yet, which leaves nothing to do.
        File[] files = new File(AudioCacheMap.EMPTY.getBasePath()).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exc) {
            // The interrupt is kept on the thread's flag; the caller's deadline still ends its
            // wait.
            Thread.currentThread().interrupt();
        }
    }
}
