/*
 * Shared test helper with two roles. An instance registers with the app's LocalBroadcastManager
 * for the given actions, queues what it hears, and await takes from that queue. The static methods
 * do Android's part for services: starting AudioCacheService, starting whatever service the app
 * asked for next, and destroying the cache services a test started. The started list is static and
 * outlives each test, so every test class that starts services must call destroyCacheServices in
 * teardown.
 */
package com.sylario.dancemonkey;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: records the app's local broadcasts of the given actions and waits for them,
 * running the main looper meanwhile, since workers broadcast from their own threads.
 */
class Broadcasts extends BroadcastReceiver
{
    /**
     * Static so destroyCacheServices reaches every controller made by startCacheService, whichever
     * test made it.
     */
    private static final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    /**
     * Copy-on-write so onReceive can add while await iterates and removes without a concurrent
     * modification error.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Lets broadcasts that carry the default category still match, as the downloader's does;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        received.add(intent);
    }

    /**
     * The first broadcast of the action not taken yet; fails after ten seconds.
     */
    Intent await(String action)
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline)
        {
            // Posts pending local broadcasts to their receivers, so one sent from a worker thread
            // reaches onReceive during the wait.
            ShadowLooper.idleMainLooper();
            for (Intent intent : received)
            {
                if (action.equals(intent.getAction()))
                {
                    // Taking the intent out means a second await for the same action returns the
                    // next broadcast, not this one again.
                    received.remove(intent);
                    return intent;
                }
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        fail("no broadcast " + action);
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    /**
     * Does Android's part for the next service that the app started: creates it and hands it the
     * intent.
     */
    @SuppressWarnings("unchecked")
    static Service startNextService() throws ClassNotFoundException
    {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The class comes from the intent's component name, so this works only for explicit
        // intents.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Create then one onStartCommand with flags 0 and start id 1, the same steps that
        // startCacheService takes.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * Starts AudioCacheService with ACTION_START, as Android does.
     */
    static ServiceController<AudioCacheService> startCacheService()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class);
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        // Recorded so teardown can destroy it and unregister the service's receivers.
        started.add(controller);
        return controller;
    }

    /**
     * Ends the services that startCacheService started, so that their receivers, registered with
     * the one LocalBroadcastManager, hear no later test.
     */
    static void destroyCacheServices()
    {
        for (ServiceController<AudioCacheService> controller : started) controller.destroy();
        started.clear();
    }
}
