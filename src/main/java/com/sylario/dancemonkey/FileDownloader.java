/*
 * Handles one download per request on the worker thread. It opens the URL and rejects a non-2xx
 * status or a listed content type. It then streams the body into the target file in 8 KiB reads
 * while polling stopped. Every broadcast carries the request's extras plus outcome-specific ones,
 * so receivers can match a result to its request. After the connection is closed, the target file
 * is deleted whenever the job failed or was stopped.
 */
package com.sylario.dancemonkey;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH. Each broadcast carries the request's
 * extras: DOWNLOADING, PROGRESS while bytes arrive, then DOWNLOADED, ERROR with a message, or
 * CANCELLED when the service is stopped first. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends CacheWorker
{
    private static final String BROADCAST_PREFIX = "com.sylario.dancemonkey.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * putExtras copies the request's extras after the result's own, so a request extra with the
     * same key replaces the result's value.
     */
    private void broadcast(String outcome, Intent request, Intent result)
    {
        broadcast(BROADCAST_PREFIX + outcome, result.putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Sent before connecting, so a receiver sees DOWNLOADING even for a request that fails at
        // once.
        broadcast("DOWNLOADING", intent, new Intent());
        HttpURLConnection connection = null;
        String error = null;
        try
        {
            connection = (HttpURLConnection) new URL(
                intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.sylario.dancemonkey.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request and waits for the headers, which is why the Accept
            // header is set before it.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra(
                "com.sylario.dancemonkey.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: 404 gives 404 / 100 = 4, so the error reads HTTP 404 plus the server's
            // message; 200, 204 and 206 pass. A code of -1, returned for a response that is not
            // valid HTTP, also fails.
            if (code / 100 != 2)
            {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (type != null && badTypes != null
                && badTypes.contains(type.split(";")[0].trim().toLowerCase()))
            {
                // The Content-Type is cut at the first semicolon, trimmed and lower-cased, so
                // text/HTML; charset=UTF-8 matches a listed text/html; list entries must be lower
                // case without parameters. A missing list or type skips this test.
                error = "Unacceptable content type " + type;
            }
            else
            {
                // -1 when the server sends no length; TOTAL_BYTES then carries -1.
                long total = connection.getContentLengthLong();
                long received = 0;
                // Starting at 0 makes the first chunk always report. After that there is at most
                // one PROGRESS every 500 ms, so the last bytes may get none before DOWNLOADED.
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                // FileOutputStream truncates any file already at the path.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file))
                {
                    int count;
                    // stopped is read before each read, so a stop waits for a blocked read to
                    // return; the loop then ends without error, and the partial file is removed
                    // below.
                    while (!stopped && (count = in.read(buffer)) >= 0)
                    {
                        out.write(buffer, 0, count);
                        received += count;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                        {
                            lastProgress = now;
                            broadcast("PROGRESS", intent, new Intent()
                                .putExtra("com.sylario.dancemonkey.extra.PROGRESS_BYTES", received)
                                .putExtra("com.sylario.dancemonkey.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Also covers a failed connection, a malformed URL and a write failure; toString keeps
            // the exception class in the message.
            error = e.toString();
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }

        // Runs after disconnect; on an error raised before the stream opened, it still removes any
        // file already at the path.
        if (error != null || stopped) file.delete();
        // An error outranks a stop, so a job that both failed and was stopped reports ERROR.
        if (error != null)
            broadcast("ERROR", intent, new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
        else if (stopped) broadcast("CANCELLED", intent, new Intent());
        else broadcast("DOWNLOADED", intent, new Intent());
    }
}
