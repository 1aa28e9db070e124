/*
 * Keeps cache items in a LinkedHashMap in access order, so every get or put moves an entry to the
 * most recent end, and removeEldestEntry evicts from the other end, deleting the evicted item's
 * file and telling deleteListener. All item access goes through methods synchronized on the map,
 * while the status listener is called outside that lock. load and save carry the whole map through
 * a JSON object with an items array, written in eviction order, so a saved map reloads with the
 * same recency.
 */
package com.sylario.dancemonkey;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks by URI, at most size of them. When one more is added the least recently used
 * item goes, and its file is deleted. The loader, saver and updater keep the map in a private
 * file of the app, as JSON, through load and save.
 */
public class AudioCacheMap
{
    interface MapDeleteListener
    {
        void onMapDelete(String what, String where, boolean result);
    }

    /**
     * With size 0 every added item is evicted at once, so EMPTY never holds an item and answers
     * every query as for an unknown URI.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before the null check, so a concurrent change to
     * null between the check and the call cannot throw.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile MapDeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int size, MapDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true selects access order: get, and put on an existing key, move the
        // entry to the most recent end, while containsKey and iteration leave the order alone.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs inside put while the caller holds the map's lock. Example with size 2
                // holding A then B: getItem(A) makes B eldest, so adding C evicts B and leaves A,
                // C.
                if (size() <= AudioCacheMap.this.size) return false;
                String path = eldest.getValue().path;
                File file = new File(path);
                // An item whose path is empty or whose file is gone leaves the map without a
                // delete or a listener call.
                if (!path.isEmpty() && file.exists())
                {
                    boolean deleted = file.delete();
                    MapDeleteListener listener = AudioCacheMap.this.deleteListener;
                    // The listener runs under the map's lock and is told whether File.delete
                    // succeeded.
                    if (listener != null) listener.onMapDelete(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * The item for uri, made and added when it is not in the map yet.
     */
    private CacheItem put(String uri)
    {
        // In access order this get also makes an existing item the most recent, so every setter
        // moves its item away from eviction.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = CacheItem.empty();
            // A URI with no path segment is shown under the whole URI string.
            String name = Uri.parse(uri).getLastPathSegment();
            item.name = (name == null) ? uri : name;
            items.put(uri, item);
        }
        return item;
    }

    private void tell(String uri, CacheItem.Status status)
    {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    final synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * An empty item when uri is not in the map.
     */
    final synchronized CacheItem getItem(String uri)
    {
        // A missing URI gets a fresh item that is not added, so changes to it are lost and the
        // map's order is untouched.
        CacheItem item = items.get(uri);
        return (item == null) ? CacheItem.empty() : item;
    }

    /**
     * True when the item is downloaded and has a path.
     */
    final synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        // An item added by setPath alone is not cached until setDownloaded(uri, true), as
        // AudioCacheUpdater does for a finished download.
        return item != null && item.downloaded && !item.path.isEmpty();
    }

    final synchronized String getPath(String uri)
    {
        // Through getItem, a missing URI yields an empty string rather than null.
        return getItem(uri).path;
    }

    final synchronized void setPath(String uri, String path)
    {
        put(uri).path = path;
    }

    final synchronized String getName(String uri)
    {
        return getItem(uri).name;
    }

    final void setStatus(String uri, CacheItem.Status status)
    {
        synchronized (this)
        {
            put(uri).status = status;
        }
        // tell runs after the synchronized block, so the listener is called without the map's
        // lock.
        tell(uri, status);
    }

    final synchronized void setProgress(String uri, int percent)
    {
        put(uri).progress = percent;
    }

    final void setProgressAndStatus(String uri, int percent, CacheItem.Status status)
    {
        synchronized (this)
        {
            CacheItem item = put(uri);
            item.progress = percent;
            item.status = status;
        }
        tell(uri, status);
    }

    final synchronized void setDownloaded(String uri, boolean downloaded)
    {
        put(uri).downloaded = downloaded;
    }

    /**
     * Takes in the other map's items; they replace items of the same URI.
     */
    final void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> taken;
        // Copies the other map under its lock, then adds the copy under this lock, so the two
        // locks are never held together and two maps merging each other cannot deadlock.
        synchronized (other)
        {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            // Added in the other map's order, least recent first, so its most recent item ends
            // most recent here; each put may evict this map's oldest items and delete their files.
            items.putAll(taken);
        }
    }

    /**
     * The folder downloads go to, in the app's folder on external storage.
     */
    final String getCachePath()
    {
        // Example: an external storage root R gives
        // R/Android/data/com.sylario.dancemonkey/cache/audio; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * A file in the cache folder named after the URI's last segment.
     */
    final String buildPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a URI whose path ends in song.mp3 gives the cache folder plus song.mp3; a URI
        // with no path falls back to the hex of its hashCode.
        if (name == null || name.isEmpty()) name = Integer.toHexString(uri.hashCode());
        return new File(getCachePath(), name).getPath();
    }

    /**
     * Reads the items from the app's private file. A missing file throws FileNotFoundException,
     * content that doesn't parse an IOException.
     */
    final void load(Context context, String filename) throws IOException
    {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            context.openFileInput(filename), StandardCharsets.UTF_8)))
        {
            // readLine drops line breaks, which the JSON parser does not need between tokens.
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
        }
        try
        {
            JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
            synchronized (this)
            {
                // Items are put in file order, least recent first, so the reloaded map keeps the
                // saved recency; a URI listed twice keeps the later fields. A parse error partway
                // leaves the items read so far in this map.
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = put(json.getString("uri"));
                    item.path = json.getString("path");
                    item.name = json.getString("name");
                    item.downloaded = json.getBoolean("downloaded");
                    item.progress = json.getInt("progress");
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // A missing key and a status name not in the enum both end here, with the file name in
            // the message.
            throw new IOException(filename + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the items, least recently used first, to the app's private file.
     */
    final void save(Context context, String filename) throws IOException
    {
        JSONArray array = new JSONArray();
        String text;
        try
        {
            synchronized (this)
            {
                // Iterating the entry set is not an access, so saving leaves the order unchanged.
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("name", item.name)
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
                }
            }
            text = new JSONObject().put("items", array).toString();
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's content; the JSON is built before the file is opened,
        // so a JSON failure leaves the old file as it was.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
