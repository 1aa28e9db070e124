package com.sylario.dancemonkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new map and registers it with
 * AudioCacheService under the file's name. Each outcome is broadcast with the file name and
 * the request's EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.sylario.dancemonkey.AudioCacheLoader.broadcast.";

    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome = "LOADED";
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
        if (stopped) outcome = "CANCELLED";
        else if (outcome.equals("LOADED")) AudioCacheService.registerMap(filename, map);

        Intent result = new Intent(BROADCAST_PREFIX + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
