/*
 * Runs an Android service that manages an audio download cache for one current cache file at a
 * time. Requests arrive as intents in onStartCommand or as direct calls through the binder, and
 * the service hands the work to separate downloader, loader, saver and updater services. Their
 * results come back as local broadcasts to four inner receivers, which update the current
 * AudioCacheMap and re-broadcast the outcome under this service's own actions. Maps are shared
 * with the saver and loader through a static registry keyed by filename. A count of running
 * downloads keeps the service in the foreground, and the cache is saved when the count drops to
 * zero.
 */
package com.sylario.dancemonkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCacheApi implementation returned through its binder, so bound clients
 * and intent senders reach the same current map.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Intent actions handled by onStartCommand; START and SET_ITEM are matched but do nothing, so
     * sending them only starts the service.
     */
    public static final String ACTION_START = "com.sylario.dancemonkey.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.sylario.dancemonkey.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.sylario.dancemonkey.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.sylario.dancemonkey.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.sylario.dancemonkey.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.sylario.dancemonkey.AudioCache.action.SET_ITEM";

    /**
     * Local broadcast actions sent to this service's listeners; all of them carry
     * CATEGORY_DEFAULT, so receivers must register that category.
     */
    public static final String BROADCAST_DOWNLOADED = "com.sylario.dancemonkey.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.sylario.dancemonkey.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.sylario.dancemonkey.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.sylario.dancemonkey.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.sylario.dancemonkey.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.sylario.dancemonkey.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.sylario.dancemonkey.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.sylario.dancemonkey.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.sylario.dancemonkey.AudioCache.broadcast.DOWNLOADING";

    /**
     * Extra keys shared with the helper services and listeners; the same keys are read from
     * incoming broadcasts and written to outgoing ones.
     */
    static final String EXTRA_FROM_URI = "com.sylario.dancemonkey.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.sylario.dancemonkey.extra.TO_PATH";
    static final String EXTRA_FILENAME = "com.sylario.dancemonkey.extra.FILENAME";
    static final String EXTRA_FILE = "com.sylario.dancemonkey.extra.FILE";
    static final String EXTRA_STATUS = "com.sylario.dancemonkey.extra.STATUS";
    static final String EXTRA_AUTOPLAY = "com.sylario.dancemonkey.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.sylario.dancemonkey.extra.AUTOPLAY_INTENT";
    /**
     * Tags each download with the cache file that requested it, so the downloader receiver can
     * tell whether a result belongs to the current map or must go to the updater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sylario.dancemonkey.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.sylario.dancemonkey.extra.ERROR_MESSAGE";
    /**
     * Read only by ACTION_SAVE_CACHE; when true, the save is skipped unless hasChangedSinceSave
     * reports unsaved changes.
     */
    static final String EXTRA_ONLY_IF_CHANGED = "com.sylario.dancemonkey.extra.ONLY_IF_CHANGED";
    /**
     * Read from loader broadcasts to pick the merge path over the plain-load path.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.sylario.dancemonkey.extra.MERGE_AND_DELETE";
    static final String EXTRA_TIMESTAMP = "com.sylario.dancemonkey.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.sylario.dancemonkey.extra.OVERWRITE";

    /**
     * Notification channel for download progress; it is created in onCreate on API 26 and later.
     */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * SharedPreferences file that markNotFound writes to.
     */
    static final String PREFS_NAME = "AudioCacheService";

    /**
     * Prefix for preference keys written by markNotFound, so a file named "a.cache" is stored
     * under "notfound_a.cache".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Passed as the first constructor argument to each AudioCacheMap this class creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static so that registered maps outlive a single service instance and can be found by name;
     * it stays null until the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Goes up once per foreground notification shown and down once per finished, cancelled or
     * failed tracked download; it is clamped at zero, and reaching zero triggers a save and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads were started here and have not yet finished; an ArraySet, so a URI is
     * held once, and reset to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcaster;
    /**
     * Set when the saver reports SAVED for the file being saved.
     */
    private long lastSavedMillis;
    /**
     * Set on every status change and after a load; a value later than lastSavedMillis means the
     * current map has unsaved changes.
     */
    private long lastChangeMillis;
    /**
     * Name of the file whose load or save is in progress, or an empty string; loadCache and
     * startSaver use these to refuse a second request for the same file while one is running.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Empty until openCache is called; download results tagged with a different name are treated
     * as belonging to another cache file.
     */
    String currentFilename = "";
    /**
     * A filename to load once the running save ends; each saver outcome starts loadCache with it
     * and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Optional external listener, called after the status-change broadcast is sent.
     */
    private AudioCacheApi.StatusListener statusCallback;

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts, so map-initiated deletions
     * are reported like those made by deleteItem.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener()
    {
        @Override
        public final void onMapDelete(String what, String where, boolean result)
        {
            if (result) broadcastDeleted(what, where);
            else broadcastErrorMessage(what, getString(R.string.unable_to_delete_file, where));
        }
    };
    /**
     * Each map that becomes current gets this delete listener and statusListener, so its changes
     * are broadcast and mark the cache as changed.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * Records the change time first, so hasChangedSinceSave turns true before any listener runs;
     * then broadcasts the item and new status name and forwards to statusCallback.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String what, CacheItem.Status newStatus)
        {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, newStatus.name());
            intent.putExtra(EXTRA_FILE, what);
            broadcaster.sendBroadcast(intent);

            if (statusCallback != null) statusCallback.onStatusChanged(what, newStatus);
        }
    };

    /**
     * Exposes the constructor size for callers that build their own AudioCacheMap.
     */
    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call raises activeDownloads, and startForeground with the same id replaces the shown
     * notification, so the count, not the number of notifications, tracks the downloads.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save; used when the
     * last download ends and on destroy.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            saveCache(currentFilename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getMap(String filename)
    {
        if (filename != null && !filename.isEmpty() && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * A null map unregisters the name; a null or empty name is ignored; the registry is created on
     * first use.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && !filename.isEmpty())
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null) cacheMaps.put(filename, map);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Writes key NOTFOUND_PREFIX plus filename as true with apply, which commits to memory at once
     * and writes to disk in the background; null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && !filename.isEmpty())
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String key = NOTFOUND_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the saver starts because only the filename is sent to
     * AudioCacheSaver. A request for the file already being saved is dropped, while a different
     * name replaces savingFilename, so results for the earlier save no longer match in the saver
     * receiver.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && !filename.isEmpty() && map != null
            && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built once and reused, so progress updates only change text and progress on the same
     * builder; the low-key settings keep repeated updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use because completion handlers null it out when it empties.
     */
    private void addPending(String uri)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Always saves the current map, whatever its registered name; the filename only labels where
     * it is saved.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, currentCache);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A filename with no registered map gets a fresh empty map, is registered at once and loaded
     * in the background, and the load result later merges into it. An already registered map is
     * adopted directly: it takes this service's listeners and, when merge is true and it differs
     * from the current map, is merged with the current map before replacing it. Either way
     * currentFilename changes right away.
     */
    final void openCache(String filename, boolean merge)
    {
        AudioCacheMap tempCache = getMap(filename);
        if (tempCache == null)
        {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            currentCache.statusListener = statusListener;

            registerMap(filename, currentCache);
            loadCache(filename);
        }
        else
        {
            tempCache.deleteListener = mapListener;
            tempCache.statusListener = statusListener;

            if (merge && currentCache != null && tempCache != currentCache)
            {
                tempCache.merge(currentCache);
            }
            currentCache = tempCache;
        }
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader for the file and records it as loading; the result arrives later as
     * a loader broadcast. A request for the file already loading, or for a null or empty name,
     * does nothing.
     */
    final void loadCache(String filename)
    {
        if (filename != null && !filename.isEmpty()
            && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);

            // Clears the queue entry when the queued file is the one now being loaded, so it is
            // not loaded a second time after the next save.
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, for failures that have no specific item
     * or text.
     */
    final void broadcastGenericError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR carrying both the item and a message for listeners to show.
     */
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null-safe, so startDownload can call it before it checks the URI.
     */
    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Example: a change at time 1000 after a save recorded at 900 gives true. Because
     * lastSavedMillis is set when SAVED arrives, a change made while a save is still running, such
     * as 950 with SAVED at 980, counts as saved.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeMillis > lastSavedMillis;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a new binder wrapping this instance, which clients use to call the AudioCacheApi
        // methods directly.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate()
    {
        // The broadcaster must be set before anything else here, because registering receivers and
        // every broadcast method depend on it.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; IMPORTANCE_LOW together with the settings
        // below keeps the progress notification silent and off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so statusListener is never attached
        // to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
             currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        currentCache.statusListener = statusListener;

        // Each receiver is registered only if it is not already set, and onDestroy nulls them
        // after unregistering, so one instance never registers twice. The filters list the helper
        // services' broadcast actions, and all of them include CATEGORY_DEFAULT to match those
        // broadcasts.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.sylario.dancemonkey.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sylario.dancemonkey.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sylario.dancemonkey.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sylario.dancemonkey.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sylario.dancemonkey.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.sylario.dancemonkey.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sylario.dancemonkey.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sylario.dancemonkey.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Clears the in-flight save name along with registration, so a new instance does
                // not refuse a save because of an earlier one.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.sylario.dancemonkey.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sylario.dancemonkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sylario.dancemonkey.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sylario.dancemonkey.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Clears the in-flight load name for the same reason.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.sylario.dancemonkey.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sylario.dancemonkey.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sylario.dancemonkey.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so that no helper result can reach this instance while it is
        // being torn down.
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the map is dropped, because saveIfChanged passes currentCache to the saver;
        // the listeners are then detached so the map, which may stay in the static registry, no
        // longer calls into this instance.
        saveIfChanged();
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action is compared with equals on the received action, and unknown actions fall
        // through to the return.
        final String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // nothing to do here
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing or empty filename falls back to currentFilename; if both are empty,
            // startSaver rejects the empty name and nothing is saved.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save runs even when nothing has changed.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Uses the same fallback as the save branch; loadCache ignores an empty result.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // nothing to do here
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // A missing overwrite or autoplay extra reads as false, and a missing autoplay intent
            // as null.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }

        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Handles downloader broadcasts; a result is applied to the current map when its cache-file
     * tag equals currentFilename or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the tag is missing, so untagged results rely only on the hasItem check.
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.sylario.dancemonkey.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the item DOWNLOADING and pending, then forwards the start under this
                // service's DOWNLOADING action together with the target path.
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.hasItem(uri)))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);

                    Intent copy = new Intent();
                    copy.setAction(BROADCAST_DOWNLOADING);
                    copy.addCategory(Intent.CATEGORY_DEFAULT);
                    copy.putExtra(EXTRA_FROM_URI, uri);
                    copy.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(copy);
                }
            }

            if ("com.sylario.dancemonkey.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || currentCache.hasItem(uri))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so status listeners
                        // already see the item as downloaded.
                        currentCache.setDownloaded(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The caller's PendingIntent fires only when autoplay was requested; a
                        // cancelled PendingIntent is skipped without affecting the rest of the
                        // handling.
                        if (isAutoplay)
                        {
                            PendingIntent pendingIntent;
                            pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // ignored
                                }
                            }
                        }

                        // Computed before the URI is removed from the pending set, because
                        // isPending would return false afterwards.
                        boolean tracked = isCurrent || isPending(uri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);

                        if (tracked)
                        {
                            // Only downloads started here or tagged with the current file change
                            // the count; when the last one ends, the map is saved if changed and
                            // the notification is removed.
                            if (--activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch can also run after the one above, when a download tagged for
                    // another file also has its URI in the current map.
                    if (!isCurrent) // the download belongs to another cache file; let the updater record it
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty()
                            && uri != null && !uri.isEmpty()
                            && path != null && !path.isEmpty())
                        {
                            // The updater gets every original extra, including the autoplay flag
                            // and intent, plus explicit filename, key and path; it is started as a
                            // foreground service with the application context as its package
                            // context.
                            Intent copy = new Intent(
                                "com.sylario.dancemonkey.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) copy.putExtras(intent.getExtras());
                            copy.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            copy.putExtra("com.sylario.dancemonkey.extra.KEY", uri);
                            copy.putExtra("com.sylario.dancemonkey.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, copy);
                        }
                    }
                }
            }

            if ("com.sylario.dancemonkey.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.hasItem(uri)))
                {
                    // Missing byte counts read as zero.
                    long downloaded = intent.getLongExtra("com.sylario.dancemonkey.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.sylario.dancemonkey.extra.TOTAL_BYTES", 0);
                    String displayName = "";

                    // Shows only the last path segment, trying '/' first and then '\\'; for
                    // "/music/cache/song.mp3" the text is "song.mp3", and a path without
                    // separators is shown whole.
                    String savedPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (savedPath != null)
                    {
                        int slashPos = savedPath.lastIndexOf('/');
                        if (slashPos < 0) slashPos = savedPath.lastIndexOf('\\');
                        if (slashPos >= 0) savedPath = savedPath.substring(slashPos + 1);
                        displayName = savedPath;
                    }

                    // The long byte counts are cast to int for the progress bar, and the same
                    // builder and notification id are reused so each update replaces the last.
                    Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int)total, (int)downloaded, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The item is marked CANCELLED whenever it matches the current map, but the pending
            // set and count change only for downloads tracked here.
            if ("com.sylario.dancemonkey.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.hasItem(uri)))
                {
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.sylario.dancemonkey.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // ERROR sets the item status, then reports the downloader's message when one is
                // present or a generic error otherwise; the tracked-download cleanup matches the
                // cancel branch.
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.hasItem(uri)))
                {
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(uri, errorMessage);
                    else broadcastGenericError();

                    if (isCurrent || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists on disk
     * (reported as ALREADY_IN_CACHE with status READY), or when a download starts. Returns false
     * for a missing map, a null or empty URI, or no connectivity. A cached entry whose file is
     * missing falls through and is downloaded again.
     */
    public final boolean startDownload(String uri,
                                        boolean overwrite,
                                        boolean autoplay,
                                        PendingIntent callback)
    {
        if (isPending(uri))
        {
            return true;
        }

        if (currentCache == null || uri == null || uri.isEmpty())
        {
            return false;
        }

        if (!overwrite && currentCache.isCached(uri))
        {
            String path = currentCache.getPath(uri);
            if ((new File(path)).exists())
            {
                currentCache.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        if (!ConnectivityChecker.isConnected())
        {
            return false;
        }

        // QUEUED is set and the cache directory is created before the target path is built, so the
        // downloader writes into an existing directory.
        currentCache.setStatus(uri, CacheItem.Status.QUEUED);
        (new File(currentCache.getCachePath())).mkdirs();
        currentCache.setPath(uri, currentCache.buildPath(uri));

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));
        intent.putExtra("com.sylario.dancemonkey.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current file so later broadcasts can be routed even if a
        // different cache becomes current meanwhile.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (callback != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, callback);
        // The downloader always receives overwrite false; the overwrite argument only decides
        // whether the cached-file shortcut above is skipped.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        intent.putStringArrayListExtra("com.sylario.dancemonkey.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        // Raises activeDownloads before the download starts, which pairs with the decrement made
        // when it finishes, is cancelled or fails.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        addPending(uri);
        return true;
    }

    /**
     * Replaces any earlier callback; null removes it.
     */
    public final void setStatusCallback(AudioCacheApi.StatusListener callback)
    {
        statusCallback = callback;
    }

    /**
     * These setters do nothing once onDestroy has nulled the map, and otherwise pass straight to
     * the current map.
     */
    public final void setStatus(String uri, CacheItem.Status status)
    {
        if (currentCache == null) return;
        currentCache.setStatus(uri, status);
    }

    public final void setProgress(String uri, int percent)
    {
        if (currentCache == null) return;
        currentCache.setProgress(uri, percent);
    }

    public final void setProgressAndStatus(String uri, int percent, CacheItem.Status status)
    {
        if (currentCache == null) return;
        currentCache.setProgressAndStatus(uri, percent, status);
    }

    public final void setFlag(String uri, boolean isDownloaded)
    {
        if (currentCache == null) return;
        currentCache.setDownloaded(uri, isDownloaded);
    }

    /**
     * Plain download with no overwrite, no autoplay and no callback.
     */
    public final boolean downloadItem(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false for a missing map, an empty URI, no connectivity or an uncached item;
     * otherwise returns true before the asynchronous delete finishes.
     */
    public final boolean deleteItem(final String uri)
    {
        if (currentCache == null || uri == null || uri.length() == 0)
        {
            return false;
        }

        if (!ConnectivityChecker.isConnected())
        {
            return false;
        }

        if (!currentCache.isCached(uri))
        {
            return false;
        }

        final String path = currentCache.getPath(uri);
        if (path != null && path.length() > 0)
        {
            File file = new File(path);
            if (file.exists())
            {
                // Runs when FileDeleteTask reports back: success clears the downloaded flag, sets
                // READY and broadcasts DELETED, and failure broadcasts an error naming the path.
                FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onDeleteResult(boolean result)
                    {
                        if (result)
                        {
                            currentCache.setDownloaded(uri, false);
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        }
                        else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                };
                new FileDeleteTask(deleteCallback).execute(path);
            }
            else
            {
                // A file that is already gone is reset the same way as after a delete, but without
                // a DELETED broadcast.
                currentCache.setDownloaded(uri, false);
                currentCache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Each read falls back to an empty item, false or an empty string once the map is gone, so
     * binder calls after onDestroy do not fail on a null map.
     */
    public final CacheItem getCacheItem(String uri)
    {
        return (currentCache == null) ? CacheItem.empty() : currentCache.getItem(uri);
    }

    public final boolean hasItem(String uri)
    {
        return currentCache != null && currentCache.hasItem(uri);
    }

    public final boolean isCached(String uri)
    {
        return currentCache != null && currentCache.isCached(uri);
    }

    public final String getItemPath(String uri)
    {
        return currentCache == null ? "" : currentCache.getPath(uri);
    }

    public final String getItemName(String uri)
    {
        return currentCache == null ? "" : currentCache.getName(uri);
    }

    public final String getCachePath()
    {
        return (currentCache == null) ? "" : currentCache.getCachePath();
    }

    /**
     * Handles loader results; apart from the merge path, a result counts only when its filename
     * matches the current or loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.sylario.dancemonkey.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) return;

                // Merge path: the map registered under the loaded file's name is given this
                // service's listeners, merged with the current map, made current and registered
                // under currentFilename. The loaded file is then deleted from internal storage,
                // marked not found and removed from the registry under its own name.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if (filename == null || filename.length() == 0) return;
                    else if (filename.equals(currentFilename)) return;

                    AudioCacheMap srcCache = getMap(filename);
                    if (srcCache == null) return;
                    else if (srcCache != null)
                    {
                        srcCache.deleteListener = mapListener;
                        srcCache.statusListener = statusListener;
                        if (srcCache != currentCache && currentCache != null)
                            srcCache.merge(currentCache);

                        currentCache = srcCache;
                        registerMap(currentFilename, currentCache);
                    }

                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists())
                    {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onDeleteResult(boolean result)
                            {
                                // the result of deleting the merged file is not used
                            }
                        };
                        new FileDeleteTask(callback).execute(path);
                    }
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0)
                    {
                        if (cacheMaps != null) cacheMaps.remove(filename);
                    }

                    // Marks the merged map as changed so the next conditional save writes it under
                    // the current name.
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                else if (filename.equals(currentFilename))
                {
                    openCache(filename, true);
                    if (filename.equals(queuedFilename)) queuedFilename = "";

                    lastChangeMillis = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }

            // Only a cancel for the file being loaded is broadcast and clears the loading guard.
            if ("com.sylario.dancemonkey.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.sylario.dancemonkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode, a missing file is only marked not found and no error is
                // broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }

            if ("com.sylario.dancemonkey.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-mode errors are dropped silently; otherwise the rule matches
                // FILE_NOT_FOUND.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                    && filename != null && filename.equals(loadingFilename))
                {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver results only for the file recorded as being saved. Each of SAVED, CANCELLED
     * and ERROR clears the save guard and then starts loading any queued filename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.sylario.dancemonkey.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // This time is what hasChangedSinceSave compares against.
                    lastSavedMillis = System.currentTimeMillis();
                    Intent copy = new Intent();
                    copy.setAction(BROADCAST_SAVED);
                    copy.addCategory(Intent.CATEGORY_DEFAULT);
                    copy.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(copy);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.sylario.dancemonkey.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.sylario.dancemonkey.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastGenericError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads made for cache files other than
     * the current one, keyed by URI under the extra named KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.sylario.dancemonkey.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.sylario.dancemonkey.extra.KEY");
                if (uri == null || uri.length() == 0) return;

                String path = intent.getStringExtra("com.sylario.dancemonkey.extra.PATH");

                // The updater's SAVED result fires the autoplay PendingIntent passed along from
                // the downloader broadcast, when autoplay was set.
                boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (isAutoplay)
                {
                    PendingIntent pendingIntent = intent
                        .getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    if (pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // ignored
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a URI still pending here is
                // removed and ends a counted download.
                if (isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);

                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else broadcastDownloaded(uri, path);
            }

            if ("com.sylario.dancemonkey.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.sylario.dancemonkey.extra.KEY");
                // Updater cancels and errors only release pending URIs and the count, and send no
                // broadcast of their own.
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.sylario.dancemonkey.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.sylario.dancemonkey.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
