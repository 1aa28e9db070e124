/*
 * Takes a finished download's KEY and PATH and applies them to the map registered for
 * EXTRA_AUDIO_CACHE_FILENAME or, when none is registered, to a map loaded from that file. It then
 * writes that map back. Each non-null request gets one broadcast, SAVED, CANCELLED or ERROR, that
 * carries all of the request's extras.
 */
package com.sylario.dancemonkey;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one: the item KEY is set
 * downloaded at PATH and the file is written. Started as a foreground service. Each outcome is
 * broadcast with the request's extras, so KEY, PATH and the autoplay extras are passed on.
 */
public class AudioCacheUpdater extends CacheWorker
{
    private static final String BROADCAST_PREFIX = "com.sylario.dancemonkey.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.sylario.dancemonkey.extra.KEY");
        String path = intent.getStringExtra("com.sylario.dancemonkey.extra.PATH");
        String outcome = "SAVED";
        try
        {
            // The file's map if it is registered, else the file itself; a missing file is begun.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                // A temporary map with no delete listener; if the file lists more items than the
                // default size, the oldest are evicted here and their files deleted.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try
                {
                    map.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // nothing recorded yet
                }
            }
            // setPath and setDownloaded go through put, so a KEY not yet in the map is added,
            // which may evict the least recent item; neither call tells the status listener.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // The stop is checked after the change, so a registered map keeps the change in memory
            // even though the file is not written.
            if (stopped) outcome = "CANCELLED";
            else map.save(this, filename);
        }
        catch (IOException e)
        {
            // A failed read of an existing file ends here before any change is made, as does a
            // failed write.
            e.printStackTrace();
            outcome = "ERROR";
        }

        broadcast(BROADCAST_PREFIX + outcome, new Intent().putExtras(intent));
    }
}
