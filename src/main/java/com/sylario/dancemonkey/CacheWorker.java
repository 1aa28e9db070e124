/*
 * The base of the cache's IntentService workers: onDestroy raises stopped, which the worker thread
 * polls to end a job early, and broadcast sends each outcome in-process through
 * LocalBroadcastManager.
 */
package com.sylario.dancemonkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's workers share: stopped tells a running job that the service was stopped
 * before it finished, and each outcome goes out as a local broadcast.
 */
abstract class CacheWorker extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile;
     * nothing clears it.
     */
    volatile boolean stopped;

    CacheWorker(String name)
    {
        super(name);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    /**
     * For a worker started with startForegroundService: into the foreground at once.
     */
    final void startForeground(int id)
    {
        startForeground(id, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    final void broadcast(String action, Intent result)
    {
        result.setAction(action);
        // A receiver's IntentFilter must also list CATEGORY_DEFAULT, since a filter matches only
        // if it has every category the intent carries.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
