/*
 * Downloads one file per request on IntentService's worker thread. onStartCommand runs first, on
 * the main thread, and sets the shared cancelled flag for a CANCEL; onHandleIntent clears that
 * flag as each download starts, checks the HTTP status and content type, streams the body into a
 * .part file and renames it to TO_PATH only once it is complete. Every outcome goes out as a local
 * broadcast whose action is BROADCAST_PREFIX plus the event name.
 */
package com.DorvoNex;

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
 * Worker service that downloads FROM_URI over HTTP to the file TO_PATH, one request at a time.
 * It sends DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE) as local broadcasts, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.DorvoNex.FileDownloader.broadcast.";

    /**
     * Written by onStartCommand on the main thread and read by the copy loop on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.DorvoNex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The CANCEL did its work in onStartCommand; by the time it gets here, nothing is left
            // to stop.
            return;
        }
        // Reset for each request, so a CANCEL stops only the download running when it arrives, not
        // later ones.
        cancelled = false;
        File file = new File(intent.getStringExtra("com.DorvoNex.extra.TO_PATH"));
        // The body is written beside the target, e.g. song.mp3.part, so TO_PATH never holds a
        // partial file.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.DorvoNex.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.DorvoNex.extra.ACCEPT_HEADER");
            if (accept != null) {
                // Sent only when the request has an ACCEPT_HEADER extra.
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status fails the request, with the code and reason in the message.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.DorvoNex.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type lowercased before the lookup, e.g. "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list must hold lowercase types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length, and passed on as such in TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast("DOWNLOADING", intent);
            // Creates any missing folders of the target.
            file.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                // The flag is checked before each read, so a cancel takes effect within one chunk;
                // the loop ends when read returns -1 at the end of the stream.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS per chunk of at most 16384 bytes, on a copy of the request;
                    // e.g. a 40000-byte body read in full chunks reports 16384, 32768 and 40000.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra("com.DorvoNex.extra.PROGRESS_BYTES", done)
                            .putExtra("com.DorvoNex.extra.TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                // A cancelled download leaves no part file behind.
                partFile.delete();
                broadcast("CANCELLED", intent);
            } else if (partFile.renameTo(file)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // A failed rename is reported like any other error, and the catch below removes
                // the part file.
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions are caught too, so such failures inside the try still end in an
            // ERROR broadcast.
            partFile.delete();
            // Falls back to the exception's class and text when it has no message.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcast("ERROR", new Intent(intent).putExtra("com.DorvoNex.extra.ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                // Closes the connection whatever the outcome.
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, Intent request) {
        Intent message = new Intent(BROADCAST_PREFIX + name);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    /**
     * A CANCEL stops the download at work at once, on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.DorvoNex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Set at once on the main thread, while the worker may still be inside the copy loop.
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
