/*
 * Runs file downloads one intent at a time on the IntentService worker thread, saving a remote
 * resource to a file and reporting each stage through broadcasts keyed by the source URI.
 * onStartCommand runs on the main thread and can flag a cancel for the current source while
 * onHandleIntent is busy. onHandleIntent reads the extras, calls downloadFile, then broadcasts
 * cancelled, nothing, or downloaded. The volatile cancelled and sourceUri fields, plus the
 * reporter's own cancelled flag, are the state the two threads share.
 */
package com.welreren.jan.app;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";

    public static final String BROADCAST_CANCELLED = "com.example.audioplayer.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.example.audioplayer.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.example.audioplayer.FileDownloader.broadcast.ERROR";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_ACCEPT_HEADER = "com.example.audioplayer.extra.ACCEPT_HEADER";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_PROGRESS_BYTES = "com.example.audioplayer.extra.PROGRESS_BYTES";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_TOTAL_BYTES = "com.example.audioplayer.extra.TOTAL_BYTES";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_OVERWRITE = "com.example.audioplayer.extra.OVERWRITE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker after
     * downloadFile returns; volatile makes that write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Holds the URI of the intent the worker most recently took, so a cancel can be matched
     * against it; it keeps that value after the download ends.
     */
    private volatile String sourceUri;
    /**
     * Replaced for each download; its cancelled flag is set together with this service's flag on
     * every cancel path.
     */
    DownloadProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success or when it already exists and overwrite is false,
     * and null on a null argument or an IOException, the latter after broadcasting an error. An
     * IllegalArgumentException from filename guessing is not caught here.
     */
    private File downloadFile(String spec, String toPath, String acceptContentType, Collection<String> unacceptableContentTypes, boolean overwrite) {
        if (spec == null || toPath == null)
            return null;

        File file = new File(toPath);
        // determine filename
        if (file.isDirectory()) {
            // With only the URL to go on, a spec ending in /song.mp3 yields song.mp3 placed inside
            // the given directory.
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // check if file exists
        if (!overwrite && file.exists()) {
            // An existing file short-circuits the network entirely, so the caller broadcasts
            // DOWNLOADED for it with no DOWNLOADING broadcast before.
            return file;
        }

        // acquire a wifi lock to prevent the device from going to sleep while downloading stuff from the web
        @SuppressLint("WifiManagerPotentialLeak") WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // Download the file
            if (wifiLock != null) {
                // Without reference counting one release undoes any acquire, so the single release
                // in finally is enough.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged and the download proceeds without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destPath = file.getAbsolutePath();

            // Sent before the connection opens, carrying the resolved absolute path rather than
            // the raw toPath.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, spec);
            broadcastIntent.putExtra(EXTRA_TO_PATH, destPath);
            sendBroadcast(broadcastIntent);

            progressReporter = new DownloadProgressReporter(this, spec);
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(spec, acceptContentType, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so this rejection reaches the catch
                // below and is reported as an error with the message "Unacceptable content-type."
                if (unacceptableContentTypes != null && HttpUtils.hasContentType(connection, unacceptableContentTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, file, progressReporter);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The broadcast message is the exception's message, which may be null.
            broadcastError(spec, e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early return in the catch and uncaught exceptions,
            // so the lock never outlives the call.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Package-visible so code elsewhere in the package can report byte counts; both counts are
     * passed through unchanged.
     */
    final void broadcastProgress(String fromSource, long numBytes, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromSource);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, numBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the reporter so a download still in progress can see the
        // cancel.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the worker takes it only so that the service
        // stops after its last intent.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Reset for each new intent so a cancel aimed at an earlier download does not affect this
        // one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptContentType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing destination is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // sanity checks
        if (sourceUri == null || toPath == null) {
            // sourceUri may itself be null here, so listeners can receive an error with no source
            // URI.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        // download the file
        File file = downloadFile(sourceUri, toPath, acceptContentType, unacceptableContentTypes, overwrite);

        // Checked before the null result, so a cancelled download that also failed with an
        // IOException sends both ERROR and CANCELLED.
        if (cancelled) {
            broadcastCancelled(sourceUri);
            return;
        }

        // any error?
        if (file == null)
            return;

        // The autoplay flag is not used here; it is only copied from the request into the
        // DOWNLOADED broadcast.
        boolean autoPlay= intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);

        // report the downloaded file
        String toFile = file.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toFile);
        broadcastIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoPlay);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel with no URI extra stops whatever is current; one with an empty URI or a
                // different URI is ignored. For example, with sourceUri "a", a cancel for "b"
                // changes nothing, yet it is still queued by super.
                if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(sourceUri)))
                    return super.onStartCommand(intent, flags, startId);

                // CANCELLED is broadcast at once as an acknowledgement, with the current
                // sourceUri, which is null if nothing has run yet; onHandleIntent sends another
                // when the download returns.
                cancelled = true;
                if (this.progressReporter != null) {
                    progressReporter.cancelled = true;
                }
                broadcastCancelled(sourceUri); // let the caller know that we got this
            }
        }

        // Every intent, cancel included, is passed on and queued, which is why onHandleIntent must
        // skip ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
