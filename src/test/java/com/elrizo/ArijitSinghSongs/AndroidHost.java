/*
 * Stands in for the Android framework in Robolectric tests. Under Robolectric, startService only
 * queues the intent, so runStartedServices takes each one and drives the matching
 * ServiceController by hand, keeping one controller per class. Local broadcasts arrive only when
 * the main looper idles, so waitUntil alternates running queued starts, idling the looper and
 * testing a condition, sleeping 10 ms between rounds. One receiver records the
 * AudioCache.broadcast actions in heard, and await hands them out one per call by counting how
 * many of each action it has returned.
 */
package com.elrizo.ArijitSinghSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: mounts storage, hands every intent that the code starts
 * to the one running service of its class, runs the main looper so that local broadcasts arrive,
 * and records each AudioCache.broadcast.* heard.
 */
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated starts reach the same instance, as Android's
     * would.
     */
    final Map<Class<?>,ServiceController<? extends Service>> services = new HashMap<>();
    /** Every AudioCache.broadcast.* heard, in order. */
    final List<Intent> heard = new ArrayList<>();
    /**
     * How many of each action await has already returned, so the next await for that event waits
     * for a newer one.
     */
    private final Map<String,Integer> awaited = new HashMap<>();
    /**
     * Shared by every service class, so each startCommand gets a larger startId than the one
     * before.
     */
    private int startId = 0;
    /**
     * Runs on the main looper, so heard changes only while the test thread idles that looper.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){ heard.add(intent); }
    };

    AndroidHost(){
        // Mounted first, so storage checks in the code under test pass unless a test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; the helper services' own broadcasts never reach heard.
        for(String event : new String[]{"SAVED", "LOADED", "ERROR", "CANCELLED", "STATUS_CHANGE", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING"}){
            filter.addAction("com.elrizo.ArijitSinghSongs.AudioCache.broadcast." + event);
        }
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Delivers what is pending, then destroys every service and stops listening. LocalBroadcastManager
     * is one instance for the whole run, so nothing of this host may stay registered with it.
     */
    void stop(){
        // Idling first delivers broadcasts still queued, before the services that would receive
        // them are destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        for(ServiceController<? extends Service> controller : services.values()) { controller.destroy(); }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Runs whatever was posted while the services were being destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts AudioCacheService with ACTION_START and binds to it, as a client does. */
    AudioCacheService start(){
        // Under Robolectric this only queues the intent; runStartedServices is what creates and
        // starts the service.
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
        runStartedServices();
        ServiceController<? extends Service> controller = services.get(AudioCacheService.class);
        // The cast means this host needs onBind to return a ServiceBinder.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.getService();
    }

    /** Hands each started intent to the service of its class, creating that service when none runs. */
    void runStartedServices(){
        // Loops until the queue is empty, so intents a service starts during its own startCommand
        // are run in the same call.
        for(Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()){
            try {
                // The intent's component names the class, which picks the controller.
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(serviceClass);
                if(controller == null){
                    // The first intent of a class is also the one the service is built with; later
                    // intents go only through startCommand.
                    controller = Robolectric.buildService(serviceClass, intent).create();
                    services.put(serviceClass, controller);
                }
                // For an IntentService, onStartCommand hands the intent to its worker thread, so
                // the work may still be running when this returns.
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch(ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs services and the main looper until the condition holds; fails after ten seconds. */
    void waitUntil(BooleanSupplier condition){
        // A wall-clock deadline; each round sleeps at least 10 ms, so about a thousand rounds fit
        // into it.
        long deadline = System.currentTimeMillis() + 10000;
        while(true){
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // Tested after idling, so broadcasts sent from worker threads have been delivered
            // before the condition reads heard.
            if(condition.getAsBoolean()) { return; }
            // The failure lists every recorded broadcast with its extras, to show what did arrive.
            if(System.currentTimeMillis() > deadline) { throw new AssertionError("timed out; heard " + describe(heard)); }
            try { Thread.sleep(10); } catch(InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits for the next AudioCache.broadcast.[event] not yet awaited, and returns it. */
    Intent await(String event){
        final String action = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast." + event;
        // After two awaits of SAVED, seen is 2, so this call waits for a third SAVED and returns
        // it.
        final int seen = awaited.containsKey(action) ? awaited.get(action) : 0;
        waitUntil(() -> all(event).size() > seen);
        awaited.put(action, seen + 1);
        // Returned by index rather than taking the latest, so broadcasts arriving in a burst are
        // handed out one per await, in order.
        return all(event).get(seen);
    }

    /** Every AudioCache.broadcast.[event] heard so far. */
    List<Intent> all(String event){
        List<Intent> found = new ArrayList<>();
        for(Intent intent : heard){
            // An exact match on the action, the event being its suffix.
            if(intent.getAction().equals("com.elrizo.ArijitSinghSongs.AudioCache.broadcast." + event)) { found.add(intent); }
        }
        return found;
    }

    static String describe(List<Intent> intents){
        StringBuilder text = new StringBuilder();
        for(Intent intent : intents){
            text.append(intent.getAction());
            if(intent.getExtras() != null){
                for(String key : intent.getExtras().keySet()) { text.append(' ').append(key).append('=').append(intent.getExtras().get(key)); }
            }
            text.append('\n');
        }
        return text.toString();
    }
}
