/*
 * Each start intent names a download by its FROM_URI. onStartCommand drops a uri that is already
 * running; otherwise it counts the download in active and runs download on a new thread. download
 * streams the response into TO_PATH plus ".part", checks the cancelled set between reads, and
 * renames the part file onto the target only once it is complete. Each worker posts back to the
 * main-thread handler to decrement active, so active is only touched on the main thread, and the
 * service stops itself when active reaches zero. running and cancelled are concurrent sets because
 * both threads change them.
 */
package com.beldemex.jefactorymp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each request on its own thread, refusing answers whose
 * type is in UNACCEPTABLE_MIME_TYPES. CANCEL stops the running download of FROM_URI. Every
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.beldemex.jefactorymp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.beldemex.jefactorymp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.beldemex.jefactorymp3.extra.";

    /**
     * A uri stays in running from its start until download's finally block, so a second request
     * for it in the meantime is dropped without any broadcast.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private final Handler handler = new Handler();
    private int active;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling a uri that is not running does nothing, except that an idle service stops
            // itself.
            if (uri != null && running.contains(uri)) {
                cancelled.add(uri);
            } else if (active == 0) {
                stopSelf();
            }
        } else if (uri != null && running.add(uri)) {
            active++;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (--active == 0) {
                                stopSelf();
                            }
                        }

                    });
                }

            }).start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to a separate part file means the target only ever appears complete, through the
        // rename below.
        File part = new File(target.getPath() + ".part");
        List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        report(request, "DOWNLOADING", null);
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + uri);
            }
            String type = connection.getContentType();
            // "audio/MPEG; charset=x" becomes "audio/mpeg", and a missing type becomes "". Refused
            // entries therefore match only when written in lower case without parameters.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (refused != null && refused.contains(type)) {
                throw new IOException("Refused " + type + ": " + uri);
            }
            // This is -1 when the server sends no length. In that case done never equals total,
            // and progress goes out only every 64 KiB.
            long total = connection.getContentLengthLong();
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0, reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect after at most one more
                    // read, and that chunk is dropped.
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out every 64 KiB and at the end.
                    if (done - reported >= 65536 || done == total) {
                        reported = done;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtras(request);
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A cancel that arrives after the last read but before this check still discards the
            // file.
            if (cancelled.contains(uri)) {
                part.delete();
                report(request, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                report(request, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a bad uri or an unwritable path, deletes the part file. A
            // null exception message is sent as the text "null".
            part.delete();
            report(request, "ERROR", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing both sets lets the same uri be downloaded again, and keeps a cancel from
            // carrying over to a later request.
            cancelled.remove(uri);
            running.remove(uri);
        }
    }

    private void report(Intent request, String broadcast, String errorMessage) {
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
