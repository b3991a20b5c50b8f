/*
 * Downloads one URL per intent on the IntentService worker thread, writing to TO_PATH plus ".tmp"
 * and renaming that file to TO_PATH once complete, and reports each stage as a local broadcast
 * that carries the request's identifying extras. Cancelling takes two steps. onStartCommand, on
 * the main thread, adds FROM_URI to cancelledUris at once, so a running download of that URI stops
 * and a queued one is skipped. When the worker reaches the CANCEL intent itself, it removes the
 * URI, so later requests for it run again. A request can also set OVERWRITE, an Accept header and
 * a list of content types to refuse.
 */
package com.elbedor.app;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that downloads one file per intent, FROM_URI to TO_PATH through a temporary file, and
// reports its progress in local broadcasts. The CANCEL action stops the download of FROM_URI.
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.elbedor.app.FileDownloader.action.CANCEL";

    // URIs whose download was cancelled; the CANCEL intent clears its own when it is handled in turn
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here, and every broadcast below is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a cancel is marked at once, as the download it stops may be running on the worker thread
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without FROM_URI marks nothing.
            String fromUri = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // Every intent, CANCEL included, still goes into the worker queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.elbedor.app.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the downloads queued before this cancel have been handled
            cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra("com.elbedor.app.extra.TO_PATH");
        File target = new File(toPath);
        // A URI cancelled while this request waited in the queue is answered with CANCELLED and no
        // connection is made.
        if (cancelledUris.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Without OVERWRITE, an existing target counts as already downloaded and the network is
        // not touched.
        if (!intent.getBooleanExtra("com.elbedor.app.extra.OVERWRITE", false) && target.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        // Data goes to a sibling .tmp file, so the target is only created by the rename after a
        // complete read.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.elbedor.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, and any code other than 200 ends with an error
            // message such as "HTTP 404 Not Found: " followed by the URI.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elbedor.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Text/HTML; charset=UTF-8" becomes "text/html", so the listed types must be lower
            // case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }

            broadcast(intent, "DOWNLOADING");
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    // Checked after every read, so a cancel takes effect within one buffer of at
                    // most 8192 bytes, and the bytes just read are not written.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most once per 250 ms; lastProgress starts at 0, so the
                    // first chunk always reports.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Both streams are closed by this point, so the partial temp file can be deleted.
            if (cancelledUris.contains(fromUri)) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // A last progress broadcast gives the final count, which the throttle may have
            // skipped.
            broadcastProgress(intent, done, total);
            // renameTo reports failure by returning false rather than throwing, so it is turned
            // into an IOException to reach the temp cleanup and the ERROR broadcast.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move the download to " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException exc) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            broadcastError(intent, exc.toString());
        }
        finally {
            // Runs on every path, including the early returns for a bad status code or content
            // type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // creates a broadcast of this service with the extras that identify the download
    private Intent createBroadcast(Intent request, String name)
    {
        // Every stage's broadcast carries these extras so that receivers can tell which download
        // it is about.
        Intent broadcast = new Intent("com.elbedor.app.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbedor.app.extra.FROM_URI", request.getStringExtra("com.elbedor.app.extra.FROM_URI"));
        broadcast.putExtra("com.elbedor.app.extra.TO_PATH", request.getStringExtra("com.elbedor.app.extra.TO_PATH"));
        broadcast.putExtra("com.elbedor.app.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.elbedor.app.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.elbedor.app.extra.AUTOPLAY", request.getBooleanExtra("com.elbedor.app.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.elbedor.app.extra.AUTOPLAY_INTENT");
        // The autoplay intent is copied only when the request had one.
        if (autoplayIntent != null) {
            broadcast.putExtra("com.elbedor.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return broadcast;
    }

    private void broadcast(Intent request, String name) {
        broadcastManager.sendBroadcast(createBroadcast(request, name));
    }

    private void broadcastProgress(Intent request, long done, long total)
    {
        Intent broadcast = createBroadcast(request, "PROGRESS");
        // Progress counts are longs, since a download can exceed int range.
        broadcast.putExtra("com.elbedor.app.extra.PROGRESS_BYTES", done);
        broadcast.putExtra("com.elbedor.app.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message)
    {
        Intent broadcast = createBroadcast(request, "ERROR");
        broadcast.putExtra("com.elbedor.app.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
