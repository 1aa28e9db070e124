/*
 * Declares the service operations a bound client uses on the open audio cache: starting or queuing
 * downloads, deleting items, querying an item's state, path and name, and writing its status,
 * progress and downloaded flag.
 */
package com.sylario.dancemonkey;

import android.app.PendingIntent;

/**
 * What a bound client can do with AudioCacheService. ServiceBinder hands the service over as
 * this type.
 */
public interface AudioCacheApi
{
    /**
     * AudioCacheMap calls this with the item's URI as what, after leaving its synchronized block,
     * so the map's lock is not held during the call.
     */
    interface StatusListener
    {
        void onStatusChanged(String what, CacheItem.Status newStatus);
    }

    /**
     * The listener is told of every status change of the open cache, after it is broadcast.
     */
    void setStatusCallback(StatusListener callback);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent callback);

    boolean downloadItem(String uri);

    boolean deleteItem(String uri);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getItemPath(String uri);

    String getItemName(String uri);

    String getCachePath();

    void setStatus(String uri, CacheItem.Status status);

    void setProgress(String uri, int percent);

    void setProgressAndStatus(String uri, int percent, CacheItem.Status status);

    void setFlag(String uri, boolean isDownloaded);
}
