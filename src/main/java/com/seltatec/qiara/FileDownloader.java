/*
 * Works through request intents one by one on the IntentService worker thread. Each request is
 * checked for a cancel and skipped if its target already exists; otherwise FROM_URI is streamed
 * into a part file that is then renamed to TO_PATH. Every stage is reported as a local broadcast
 * named BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Cancels skip
 * the queue: onStartCommand stores a cancel time per URI in cancelTimes, and the worker compares
 * it with each request's TIMESTAMP before and during the copy. onCreate must run first, since
 * every broadcast goes through broadcastManager.
 */
package com.seltatec.qiara;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads http, https and file: URIs one at a time into a local file, through a part file
 * that is renamed when the download completes.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action of an intent that cancels earlier requests for its FROM_URI; an intent with any other
     * action is handled as a download request.
     */
    private static final String ACTION_CANCEL = "com.seltatec.qiara.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus a stage name, so receivers must filter on the full
     * string, for example the prefix followed by PROGRESS.
     */
    private static final String BROADCAST_PREFIX = "com.seltatec.qiara.FileDownloader.broadcast.";

    /**
     * Time of the last cancel of each URI: a request made before it is cancelled, whether it waits
     * or runs. Written on the main thread by onStartCommand, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here, on the main thread, so that it reaches a download that is running or
     * queued. onHandleIntent then ignores the queued CANCEL intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");

            if (fromUri != null)
            {
                // A cancel without TIMESTAMP takes the time it arrives, so it stops every request
                // stamped up to that moment; a later cancel for the same URI replaces the earlier
                // time.
                cancelTimes.put(fromUri, intent.getLongExtra("com.seltatec.qiara.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }

        // Passing the CANCEL intent on still queues it for the worker, which drops it at the top
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.seltatec.qiara.extra.FROM_URI"));

        // A request counts as cancelled when the stored cancel time is at or after its own
        // TIMESTAMP: after a cancel at 1000, a request stamped 900 is cancelled and one stamped
        // 1100 is not. A request without TIMESTAMP reads as 0, so any recorded cancel for its URI
        // stops it.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra("com.seltatec.qiara.extra.TIMESTAMP", 0));
    }

    private Intent createBroadcast(String name, Intent request)
    {
        // Progress, error and cancel broadcasts carry only these three extras copied from the
        // request, enough for a receiver to match them by URI, path or cache file name.
        Intent intent = new Intent(BROADCAST_PREFIX + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.seltatec.qiara.extra.FROM_URI", request.getStringExtra("com.seltatec.qiara.extra.FROM_URI"));
        intent.putExtra("com.seltatec.qiara.extra.TO_PATH", request.getStringExtra("com.seltatec.qiara.extra.TO_PATH"));
        intent.putExtra("com.seltatec.qiara.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.seltatec.qiara.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcastError(Intent request, String message)
    {
        broadcastManager.sendBroadcast(createBroadcast("ERROR", request).putExtra("com.seltatec.qiara.extra.ERROR_MESSAGE", message));
    }

    /**
     * DOWNLOADED carries all the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void broadcastDownloaded(Intent request)
    {
        // Copying every extra lets a receiver act on the request's own options once the file is
        // ready.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Null intents are dropped here, and so are queued CANCEL intents, which onStartCommand
        // has already handled.
        if ((request == null) || ACTION_CANCEL.equals(request.getAction()))
        {
            return;
        }

        String fromUri = request.getStringExtra("com.seltatec.qiara.extra.FROM_URI");
        String toPath = request.getStringExtra("com.seltatec.qiara.extra.TO_PATH");

        // Checked before any file or network work, so a request cancelled while queued reports
        // CANCELLED without opening a connection.
        if (isCancelled(request))
        {
            broadcastManager.sendBroadcast(createBroadcast("CANCELLED", request));
            return;
        }

        File toFile = new File(toPath);

        // Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent with no
        // DOWNLOADING before it, and nothing is fetched.
        if (!request.getBooleanExtra("com.seltatec.qiara.extra.OVERWRITE", false) && toFile.exists())
        {
            broadcastDownloaded(request);
            return;
        }

        broadcastManager.sendBroadcast(createBroadcast("DOWNLOADING", request));

        // Data goes to the part file first, so TO_PATH only appears once the copy is complete,
        // through the rename at the end.
        File partFile = new File(AudioCacheMap.getPartPath(toPath));

        try
        {
            URLConnection connection = new URL(fromUri).openConnection();
            String acceptHeader = request.getStringExtra("com.seltatec.qiara.extra.ACCEPT_HEADER");

            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // Only HTTP connections have a status, so a file: URI skips this check. Integer
            // division groups codes by class: 404 / 100 is 4 and fails, while 200 or 206 give 2
            // and pass.
            if ((connection instanceof HttpURLConnection) && (((HttpURLConnection) connection).getResponseCode() / 100 != 2))
            {
                broadcastError(request, "HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + fromUri);
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.seltatec.qiara.extra.UNACCEPTABLE_MIME_TYPES");

            // The type is compared without its parameters and in lower case: text/html;
            // charset=utf-8 becomes text/html. The listed types must therefore be lower case to
            // match.
            if ((contentType != null) && (unacceptableTypes != null)
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase()))
            {
                broadcastError(request, "Unacceptable type " + contentType + " for " + fromUri);
                return;
            }

            // Can be -1 when the length is unknown; it is sent unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            byte[] buffer = new byte[65536];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
            {
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    // A cancel seen after a read stops the copy before that chunk is written; the
                    // partial part file is dealt with after the streams close.
                    if (isCancelled(request))
                    {
                        break;
                    }

                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS is sent per chunk, carrying the running total: a 150000-byte
                    // body read in full buffers reports 65536, then 131072, then 150000.
                    broadcastManager.sendBroadcast(createBroadcast("PROGRESS", request)
                            .putExtra("com.seltatec.qiara.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.seltatec.qiara.extra.TOTAL_BYTES", totalBytes));
                }
            }

            // Checked again after the streams are closed. A cancel that lands after the last read
            // still discards the file, and the delete acts on a closed file.
            if (isCancelled(request))
            {
                partFile.delete();
                broadcastManager.sendBroadcast(createBroadcast("CANCELLED", request));
            }
            else if (partFile.renameTo(toFile))
            {
                broadcastDownloaded(request);
            }
            else
            {
                // renameTo reports failure by returning false rather than throwing, so this branch
                // is the only way a failed move becomes an ERROR.
                broadcastError(request, "Unable to write " + toPath);
            }
        }
        catch (IOException e)
        {
            // Any I/O failure while connecting, reading or writing removes whatever part file
            // exists and sends the exception text as ERROR_MESSAGE. The HTTP and type errors above
            // return before the part file is opened.
            partFile.delete();
            broadcastError(request, e.toString());
        }
    }
}
