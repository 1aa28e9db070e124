/*
 * For each non-null request, taken one at a time on the IntentService worker thread, it reads the
 * named file into a fresh AudioCacheMap. It registers that map with AudioCacheService only when
 * the read succeeded and the worker was not stopped. It then sends one broadcast whose action
 * suffix is LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
package com.sylario.dancemonkey;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new map and registers it with
 * AudioCacheService under the file's name. Each outcome is broadcast with the file name and
 * the request's EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker
{
    private static final String BROADCAST_PREFIX = "com.sylario.dancemonkey.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome = "LOADED";
        // The map has no delete listener, so if the file lists more items than the default size,
        // the oldest are evicted while loading and their files are deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try
        {
            map.load(this, filename);
        }
        catch (FileNotFoundException e)
        {
            outcome = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            outcome = "ERROR";
        }
        // stopped is read after the read, so a map that loaded fully before the stop is still
        // reported CANCELLED and dropped; FILE_NOT_FOUND and ERROR also leave it unregistered.
        if (stopped) outcome = "CANCELLED";
        else if (outcome.equals("LOADED")) AudioCacheService.registerMap(filename, map);

        broadcast(BROADCAST_PREFIX + outcome, new Intent()
            .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
            .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
