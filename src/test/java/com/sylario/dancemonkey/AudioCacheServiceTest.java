/*
 * Exercises AudioCacheService through the API that its binder hands out, under Robolectric. Each
 * test starts the service with ACTION_START through Broadcasts and binds by calling onBind
 * directly. Teardown destroys every started service, so no receiver survives into a later test.
 * The first test covers progress, status, naming, callbacks and the status broadcast; the second
 * fills the cache to its default size to check least-recently-used eviction.
 */
package com.sylario.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private Context context;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind()
    {
        context = RuntimeEnvironment.getApplication();
        service = Broadcasts.startCacheService().get();
        // onBind returns a ServiceBinder, and the unchecked cast takes its service as an
        // AudioCacheApi.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown()
    {
        Broadcasts.destroyCacheServices();
    }

    @Test
    public void boundClientSetsAndReadsItems()
    {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));

        // Registered before anything changes so the DOWNLOADING broadcast is recorded; await runs
        // the main looper to deliver it.
        Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_STATUS_CHANGE);
        List<String> told = new ArrayList<>();
        api.setStatusCallback((what, newStatus) -> told.add(what + " " + newStatus));
        String uri = "http://example.com/music/song.mp3";

        assertFalse(api.hasItem(uri));
        api.setProgressAndStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        api.setProgress(uri, 60);
        assertTrue(api.hasItem(uri));
        assertEquals(60, api.getCacheItem(uri).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, api.getCacheItem(uri).status);
        assertEquals("song.mp3", api.getItemName(uri));
        assertEquals("DOWNLOADING", broadcasts.await(AudioCacheService.BROADCAST_STATUS_CHANGE)
            .getStringExtra(AudioCacheService.EXTRA_STATUS));

        api.setStatus(uri, CacheItem.Status.READY);
        // setProgress changed no status and raised no callback, so only the two status changes
        // appear, in order.
        assertEquals(List.of(uri + " DOWNLOADING", uri + " READY"), told);

        // downloaded and with a path counts as cached
        assertFalse(api.isCached(uri));
        api.setFlag(uri, true);
        assertFalse(api.isCached(uri));
        // buildPath names the file after the URI's last segment under the cache path, as the path
        // check below confirms.
        service.currentCache.setPath(uri, service.currentCache.buildPath(uri));
        assertTrue(api.isCached(uri));
        assertEquals(new File(api.getCachePath(), "song.mp3").getPath(), api.getItemPath(uri));
    }

    @Test
    public void sizeLimitEvictsLeastRecentlyUsedAndDeletesItsFile() throws Exception
    {
        Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DELETED);
        File first = File.createTempFile("first", ".mp3");
        File second = File.createTempFile("second", ".mp3");
        service.currentCache.setPath("first", first.getPath());
        service.currentCache.setPath("second", second.getPath());
        // Starts at 2 because first and second already hold entries, so with 2 plus track2 to
        // track(N-1) the cache holds exactly N, its default size.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++)
        {
            api.setStatus("track" + i, CacheItem.Status.READY);
        }
        // Reading first marks it as recently used, which leaves second as the least recently used
        // entry.
        api.getCacheItem("first");
        // One entry past the limit evicts second, deletes its file and sends a deleted broadcast
        // carrying its URI and path.
        api.setStatus("one more", CacheItem.Status.READY);

        assertTrue(api.hasItem("first") && first.exists());
        assertFalse(api.hasItem("second") || second.exists());
        Intent deleted = broadcasts.await(AudioCacheService.BROADCAST_DELETED);
        assertEquals("second", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(second.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
