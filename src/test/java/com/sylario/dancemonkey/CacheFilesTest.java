/*
 * Checks how AudioCacheService reads and writes cache files through the separate services it
 * starts: the loader, the saver, and the service that records a download for another cache file.
 * Each test triggers an action, runs the queued service with Broadcasts.startNextService, then
 * waits for that service's broadcast. The receiver is registered in setUp before anything starts,
 * and teardown destroys every started cache service.
 */
package com.sylario.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
    private Application context;
    private Broadcasts broadcasts;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
            AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED);
    }

    @After
    public void tearDown()
    {
        Broadcasts.destroyCacheServices();
    }

    @Test
    public void openingMissingFileGivesError() throws Exception
    {
        // No file of that name exists, so the loader that openCache queues ends with an error
        // broadcast.
        Broadcasts.startCacheService().get().openCache("missing.cache", false);
        Broadcasts.startNextService();
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
    }

    @Test
    public void savedCacheLoadsBack() throws Exception
    {
        ServiceController<AudioCacheService> controller = Broadcasts.startCacheService();
        AudioCacheService service = controller.get();
        service.openCache("tracks.cache", false);
        // Drops the loader start that openCache queued, so the next started service is the save
        // request below.
        shadowOf(context).clearStartedServices();
        service.setProgressAndStatus("song", 30, CacheItem.Status.CANCELLED);
        // The service asks to start itself with ACTION_SAVE_CACHE; that queued intent then goes
        // back to the same controller, as Android would send it, and handling it queues the saver.
        service.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class));
        controller.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
        Broadcasts.startNextService();
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);

        // nothing changed since: no save; a change and the service's end: the final save
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
            .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 3);
        assertNull(shadowOf(context).peekNextStartedService());
        Thread.sleep(2); // changes and saves are told apart by their millisecond
        service.setStatus("song", CacheItem.Status.READY);
        // The saver queued here is checked but never run, so the file keeps the first save, which
        // is why the load below still sees CANCELLED at 30.
        controller.destroy();
        assertEquals(AudioCacheSaver.class.getName(),
            shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Clears the static entry for this file name, so the new service's openCache has to read
        // the saved file.
        AudioCacheService.registerMap("tracks.cache", null);
        AudioCacheService loaded = Broadcasts.startCacheService().get();
        loaded.openCache("tracks.cache", false);
        Broadcasts.startNextService();
        assertEquals("tracks.cache", broadcasts.await(AudioCacheService.BROADCAST_LOADED)
            .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(30, loaded.getCacheItem("song").progress);
        assertEquals(CacheItem.Status.CANCELLED, loaded.getCacheItem("song").status);
    }

    @Test
    public void oldFileMergesIntoOpenCacheAndIsDeleted() throws Exception
    {
        AudioCacheService service = Broadcasts.startCacheService().get();
        service.setStatus("current track", CacheItem.Status.READY);
        // Written straight to app storage through a standalone map, so the loader below has a real
        // file to merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("old track", CacheItem.Status.DOWNLOADED);
        old.save(context, "old.cache");

        // The loader is started directly with merge-and-delete, so its entries join the cache of
        // the service already running instead of replacing it.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(context, AudioCacheLoader.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
            .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true)).create().startCommand(0, 1);
        broadcasts.await(AudioCacheService.BROADCAST_LOADED);

        assertTrue(service.hasItem("current track") && service.hasItem("old track"));
        // Once merged, the file's name no longer has an entry in the static registry.
        assertNull(AudioCacheService.getMap("old.cache"));
        File file = context.getFileStreamPath("old.cache");
        // The file may be deleted after the loaded broadcast, so this polls for up to about five
        // seconds (500 passes of 10 ms), running the main looper on each pass.
        for (int i = 0; i < 500 && file.exists(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        Broadcasts.startCacheService();
        // Sends the downloader's DOWNLOADED action by hand, naming a cache file other than the
        // service's, so the record must be written by a separately started service.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            new Intent("com.sylario.dancemonkey.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other.cache")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://example.com/a.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/music/a.mp3"));
        // Delivers the broadcast to the service's receiver, which queues the service start that
        // runs next.
        ShadowLooper.idleMainLooper();
        Broadcasts.startNextService();
        assertEquals("http://example.com/a.mp3", broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED)
            .getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A fresh map loaded from other.cache shows that the record reached that file itself.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(context, "other.cache");
        assertTrue(other.isCached("http://example.com/a.mp3"));
        assertEquals("/music/a.mp3", other.getPath("http://example.com/a.mp3"));
    }
}
