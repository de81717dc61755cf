/*
 * Transfers run on the IntentService worker thread, while onStartCommand watches for cancels on
 * the main thread. The two threads share currentUri, which is set only while a transfer runs, and
 * the cancelled flag, which the copy loop checks. Each request passes a status check, a content
 * type check, a copy into the part file and a rename. Every outcome goes out through broadcast,
 * which echoes the request's extras.
 */
package com.cyvinia.nissasabyan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The file is written beside TO_PATH and moved there only when complete. A CANCEL
 * intent is acted on as it arrives, not queued behind the transfer it stops.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onStartCommand reads them on the main thread while the worker thread writes
     * them; currentUri is null between transfers.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the transfer under way can be cancelled: a CANCEL naming a queued or unknown URI is
        // ignored, and that queued download still runs later.
        if (intent != null && "com.cyvinia.nissasabyan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // the cancel intent is queued as well, as a no-op, so the service stops once the queue is done
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.cyvinia.nissasabyan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
        String path = intent.getStringExtra("com.cyvinia.nissasabyan.extra.TO_PATH");
        String accept = intent.getStringExtra("com.cyvinia.nissasabyan.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", false);
        ArrayList<String> refused = intent.getStringArrayListExtra("com.cyvinia.nissasabyan.extra.UNACCEPTABLE_MIME_TYPES");

        // Cleared before currentUri is set, so a stale flag cannot stop this transfer, and a
        // cancel that matches the new URI is not wiped out afterwards.
        cancelled = false;
        currentUri = uri;
        // For example, a TO_PATH of /x/a.mp3 is written first as /x/a.mp3.part.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the status class: 206 gives 2 and passes, 304 gives 3 and
            // fails, and -1 for a response that is not valid HTTP gives 0 and fails.
            if (code / 100 != 2) {
                broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header becomes "".
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (refused != null && refused.contains(type)) {
                broadcast("ERROR", intent, "Unacceptable content type " + type + " from " + uri);
                return;
            }
            broadcast("DOWNLOADING", intent, null);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is tested after each read, so a cancel takes effect once the current
                // read returns, and that chunk is not written.
                while ((n = in.read(buffer)) != -1 && !cancelled) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", intent, null);
            } else if (part.renameTo(new File(path))) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                part.delete();
                broadcast("ERROR", intent, "Unable to write " + path);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            // Runs on every exit, including the early returns, so a later CANCEL for this URI no
            // longer matches.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String result, Intent request, String message) {
        // The result becomes the action, for example ...FileDownloader.broadcast.DOWNLOADED; the
        // echoed FROM_URI, TO_PATH and AUTOPLAY let receivers tie it to its request.
        Intent intent = new Intent("com.cyvinia.nissasabyan.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", request.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI"));
        intent.putExtra("com.cyvinia.nissasabyan.extra.TO_PATH", request.getStringExtra("com.cyvinia.nissasabyan.extra.TO_PATH"));
        intent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", request.getBooleanExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", false));
        if (message != null) {
            intent.putExtra("com.cyvinia.nissasabyan.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
