/*
 * Stands in for the Android platform under Robolectric. Its constructor resets the app's static
 * state and installs binders, so each test must create a new Host before anything else. service()
 * keeps one instance per service class, startCommand delivers a single intent, and settle()
 * repeats idling IntentService workers and the main looper and delivering started intents until
 * none is left.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the platform's part that Robolectric leaves out, and no more: it creates each service that
 * the app starts or binds, hands back its binder, delivers each started intent to its service
 * (an IntentService handles it on its own worker thread), and tells the media player how long a
 * track is. AsyncTasks run at once on the calling thread; their results still arrive through the
 * main looper.
 */
final class Host {

    /**
     * Duration every fake media source reports: 185000 ms, shown as 3:05.
     */
    static final int TRACK_MILLIS = 185000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class, in creation order; the same object answers starts, binds and test
     * lookups.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Raised on each delivery, so every onStartCommand gets a new start id.
     */
    private int startId;
    // Robolectric lists bound intents among the started ones; the app only binds with these.
    private final Intent[] bindIntents = new Intent[2];

    Host() {
        // The app's statics outlive a test: start each one from a fresh process.
        Audio492987_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio492987_cache.dat", null);
        // LocalBroadcastManager keeps one instance for the JVM, holding the receivers of earlier tests.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset's descriptor is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric keeps one binder for any intent and others for given intents: the player
        // is bound with several actions, the cache service with its plain intent.
        Intent cacheIntent = bindIntents[0] = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        // Kept only so settle() can tell this bind from a start request.
        bindIntents[1] = new Intent("com.belvotor.lagufatinshidqialubislengkap.audio.action.START", null, app, AudioService.class);
    }

    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds and creates a service only on first request; later calls return
        // the same object, so state a test sets is what the app sees.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; settle then runs the binds
        // and starts those steps caused.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Hands a started intent to its service, as the platform does, without waiting for its work. */
    void startCommand(Intent intent) {
        try {
            // The service class is read from the intent's component, so the intent must name one
            // explicitly.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the app has set going (started services, workers, the main looper) until nothing is left. */
    void settle() {
        // A round idles every IntentService worker, then the main looper, and delivers at most one
        // started intent.
        for (int round = 0; round < 1000; round++) {
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
            }
            // The main looper runs after the workers so their posted results are handled in the
            // same round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Bind intents show up among started ones; delivering them would call onStartCommand
            // for a mere bind.
            if (!next.filterEquals(bindIntents[0]) && !next.filterEquals(bindIntents[1])) {
                startCommand(next);
            }
        }
        // A thousand rounds without quiet means the app keeps starting services, which fails the
        // test.
        throw new AssertionError("the app kept starting services");
    }

    static Looper workerLooper(IntentService service) {
        try {
            // The worker looper is IntentService's private field, read by reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            // Used on static fields only, so the target object is null.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
