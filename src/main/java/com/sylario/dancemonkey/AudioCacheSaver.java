/*
 * Writes a map that AudioCacheService has registered to the private file of the same name, one
 * request at a time on the worker thread, and reports SAVED, ERROR or CANCELLED by broadcast.
 */
package com.sylario.dancemonkey;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the file's name to that file in the
 * app's private files. Started as a foreground service. Each outcome is broadcast with the file
 * name.
 */
public class AudioCacheSaver extends CacheWorker
{
    private static final String BROADCAST_PREFIX = "com.sylario.dancemonkey.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs in onCreate so the service is in the foreground before its first request is
        // handled.
        startForeground(NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String outcome = "SAVED";
        // null means no map is registered under this file name; nothing is written.
        if (map == null) outcome = "ERROR";
        else if (stopped) outcome = "CANCELLED";
        else
        {
            // stopped is checked only before writing, so a stop during save still lets the write
            // finish and report SAVED.
            try
            {
                map.save(this, filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                outcome = "ERROR";
            }
        }

        broadcast(BROADCAST_PREFIX + outcome, new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
