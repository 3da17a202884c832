/*
 * Downloads one URL per intent in a background IntentService. It writes to TO_PATH plus ".tmp" and
 * renames that file onto TO_PATH only when the whole body has arrived. Each stage is announced by
 * a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * Every broadcast copies all extras of the request, so receivers can tell which download it
 * concerns. Optional extras set the Accept header and list MIME types to refuse, and onDestroy
 * sets a flag that stops the copy loop.
 */
package com.zaldenex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, through a temporary file beside it that is renamed when complete,
 * and reports by local broadcasts that carry the extras it was given.
 */
public class FileDownloader extends IntentService
{
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String strFromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        String strToPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        File toFile = new File(strToPath);

        // An existing file is kept unless the caller asked to overwrite it.
        if (toFile.exists() && !intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false))
        {
            // No DOWNLOADING precedes this, so receivers may see DOWNLOADED alone.
            broadcast("DOWNLOADED", intent);
            return;
        }

        broadcast("DOWNLOADING", intent);

        // Writing to a separate file keeps an incomplete body from ever appearing at TO_PATH.
        File tempFile = new File(strToPath + ".tmp");
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(strFromUri).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");

            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request; any status outside 200 to 299, such as 404, ends
            // with ERROR and writes no file.
            int code = connection.getResponseCode();

            if (code < 200 || code >= 300)
            {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");

            // Only the media type before any parameters is compared, lowercased: "Text/HTML;
            // charset=utf-8" becomes "text/html". List entries are compared as given, so they must
            // be lowercase to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // total is -1 when the server sends no length, and receivers get it unchanged with
            // each chunk.
            long total = connection.getContentLengthLong();
            long progress = 0;
            byte[] buffer = new byte[8192];
            int read;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
            {
                while ((read = in.read(buffer)) != -1)
                {
                    // The check follows a read, so the chunk just read is discarded; a blocked
                    // read is not interrupted.
                    if (cancelled)
                        break;

                    out.write(buffer, 0, read);
                    progress += read;

                    // One PROGRESS broadcast goes out per buffer of up to 8192 bytes.
                    Intent intentProgress = broadcastIntent("PROGRESS", intent);
                    intentProgress.putExtra("com.example.app.extra.PROGRESS_BYTES", progress);
                    intentProgress.putExtra("com.example.app.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentProgress);
                }
            }

            // On cancel the partial file is removed; a failed rename leaves the temporary file in
            // place.
            if (cancelled)
            {
                tempFile.delete();
                broadcast("CANCELLED", intent);
            }
            else if (tempFile.renameTo(toFile))
                broadcast("DOWNLOADED", intent);
            else
                broadcastError(intent, "Unable to rename " + tempFile + " to " + toFile);
        }
        catch (IOException e)
        {
            // Any I/O failure, including a malformed URL, removes the partial file and reports the
            // exception text.
            tempFile.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcastIntent(String what, Intent source)
    {
        Intent intent = new Intent("com.example.app.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(source);
        return intent;
    }

    private void broadcast(String what, Intent source)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(what, source));
    }

    private void broadcastError(Intent source, String message)
    {
        Intent intent = broadcastIntent("ERROR", source);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
