/*
 * A plain mutable record; AudioCacheMap changes its fields only inside its own synchronized blocks
 * and writes all five to JSON.
 */
package com.sylario.dancemonkey;

/**
 * One cached track: where its file is, the name shown for it, whether the file is downloaded,
 * the download progress in percent and its status.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String name = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    /**
     * A new item that is not in any cache.
     */
    static CacheItem empty()
    {
        // A new object on every call, so the empty item getItem returns for an unknown URI is
        // never shared or stored.
        return new CacheItem();
    }
}
