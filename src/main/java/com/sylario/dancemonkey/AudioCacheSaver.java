package com.sylario.dancemonkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the file's name to that file in the
 * app's private files. Started as a foreground service. Each outcome is broadcast with the file
 * name.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.sylario.dancemonkey.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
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
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String outcome = "SAVED";
        if (map == null) outcome = "ERROR";
        else if (stopped) outcome = "CANCELLED";
        else
        {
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

        Intent result = new Intent(BROADCAST_PREFIX + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
