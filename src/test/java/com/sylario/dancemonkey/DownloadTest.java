/*
 * Runs real HTTP downloads against a JDK HttpServer on a free loopback port that serves three
 * prefixes: audio, HTML and a 404. Requests reach the service through direct onStartCommand calls.
 * The transfer runs in the service started next through Broadcasts.startNextService, and its
 * progress shows in local broadcasts and in the status callback. After each test the server stops
 * and the started cache services are destroyed.
 */
package com.sylario.dancemonkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * C3 and C4: downloads through AudioCacheService and FileDownloader from an HTTP server on
 * loopback, and deleting the downloaded track.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * The bytes only need to round-trip: the saved file must equal them and the reported total
     * must equal their length.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Action of the downloader's progress broadcast, whose TOTAL_BYTES extra the first test
     * checks.
     */
    private static final String PROGRESS = "com.sylario.dancemonkey.FileDownloader.broadcast.PROGRESS";

    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception
    {
        // Port 0 lets the system pick a free port, which url reads back after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/audio/", 200, "audio/mpeg", AUDIO);
        serve("/html/", 200, "text/html", "<html>login</html>".getBytes(StandardCharsets.UTF_8));
        serve("/missing/", 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        server.start();
        service = Broadcasts.startCacheService().get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        Broadcasts.destroyCacheServices();
    }

    private void serve(String prefix, int code, String type, byte[] body)
    {
        server.createContext(prefix, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sending the exact body length as the content length gives the client the total size
            // up front, which the progress broadcast reports.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri, PendingIntent autoplay)
    {
        // EXTRA_AUTOPLAY is true only when a pending intent is given, and that intent rides along
        // as its own extra.
        Intent intent = new Intent(action, null, context, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
        // Start id 2 follows the id 1 that startCacheService used.
        service.onStartCommand(intent, 0, 2);
    }

    @Test
    public void downloadsIntoCacheThenReportsItCachedThenDeletesIt() throws Exception
    {
        Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_DOWNLOADING, PROGRESS,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
            AudioCacheService.BROADCAST_DELETED);
        List<CacheItem.Status> statuses = new ArrayList<>();
        service.setStatusCallback((what, status) -> statuses.add(status));
        Intent play = new Intent("com.sylario.dancemonkey.test.PLAY").setPackage(context.getPackageName());
        // Immutable pending broadcast that the download fires when done; the test later looks for
        // play among the sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, play, PendingIntent.FLAG_IMMUTABLE);
        String uri = url("/audio/c3-track.mp3");

        send(AudioCacheService.ACTION_DOWNLOAD, uri, autoplay);
        Broadcasts.startNextService();
        broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADING);
        assertEquals(AUDIO.length, broadcasts.await(PROGRESS)
            .getLongExtra("com.sylario.dancemonkey.extra.TOTAL_BYTES", 0));
        Intent downloaded = broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED);

        String path = service.getItemPath(uri);
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING,
            CacheItem.Status.DOWNLOADED), statuses);
        assertTrue(service.isCached(uri));
        // filterEquals ignores extras, so any sent broadcast with the same action and package
        // counts as the autoplay firing.
        assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> play.filterEquals(i)));

        // Asking again for a cached track answers straight from the cache with the stored path.
        send(AudioCacheService.ACTION_DOWNLOAD, uri, null);
        assertEquals(path, broadcasts.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
            .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // no download started, so the download notification stays down
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting removes the file and the cached state and broadcasts the URI.
        send(AudioCacheService.ACTION_DELETE, uri, null);
        assertEquals(uri, broadcasts.await(AudioCacheService.BROADCAST_DELETED)
            .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithNoFile() throws Exception
    {
        Broadcasts broadcasts = new Broadcasts(AudioCacheService.BROADCAST_ERROR);
        // The HTML reply is refused by content type even though the path ends in .mp3, and the 404
        // fails on its status; both must leave no file at the item's path.
        for (String uri : new String[] {url("/html/c3-page.mp3"), url("/missing/c3-gone.mp3")})
        {
            send(AudioCacheService.ACTION_DOWNLOAD, uri, null);
            Broadcasts.startNextService();
            broadcasts.await(AudioCacheService.BROADCAST_ERROR);
            // The URI is the assertion message, so a failure names which of the two downloads
            // failed.
            assertEquals(uri, CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(uri, new File(service.getItemPath(uri)).exists());
        }
    }
}
