/*
 * Handles one download per intent on the IntentService worker thread. It checks the target, opens
 * an HTTP connection with an optional Accept header, rejects responses outside 2xx and listed
 * content types, then streams the body into a .part file beside TO_PATH and renames it into place.
 * Each report is a copy of the request with a new action, so receivers get back every extra they
 * sent plus PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE. All failures pass through IOException
 * into one ERROR report, and the part file is deleted on every path that reaches the end.
 */
package com.elrizo.ArijitSinghSongs;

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
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, off the main thread. Each step
 * is a local broadcast, FileDownloader.broadcast.*, that carries all the extras of its request.
 * The file is written beside TO_PATH and moved there once whole, so a failed or cancelled download
 * leaves no partial file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.elrizo.ArijitSinghSongs.extra.";
    private static final String BROADCAST = "com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.";
    /**
     * Set by onDestroy on the main thread and polled by the read loop on the worker thread.
     */
    private volatile boolean destroyed = false;

    public FileDownloader(){
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent){
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        // Starts as DOWNLOADED and is replaced by CANCELLED or ERROR below, so it stays only when
        // the rename succeeded.
        Intent result = result(intent, "DOWNLOADED");
        try {
            // Unless OVERWRITE is true, an existing target is an error before any network traffic.
            if(file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)){
                throw new IOException(toPath + " already exists");
            }
            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it is
            // reported as ERROR too.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) { connection.setRequestProperty("Accept", accept); }
            // getResponseCode sends the request, so a refused connection surfaces here as ERROR; a
            // 404 gives a message starting HTTP 404, followed by the server's reason phrase.
            int code = connection.getResponseCode();
            if((code < 200)||(code > 299)){
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if((type != null)&&(unacceptableMimeTypes != null)){
                for(String mimeType : unacceptableMimeTypes){
                    // A prefix test, so listing text/html also rejects text/html; charset=utf-8.
                    if(type.startsWith(mimeType)) { throw new IOException("Unacceptable content type " + type); }
                }
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            // Sent only once the response has passed every check, so DOWNLOADING always precedes a
            // body being written.
            broadcast(result(intent, "DOWNLOADING"));
            // lastProgressTime starts at 0, so the first chunk always reports.
            long bytes = 0, lastProgressTime = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)){
                byte[] buffer = new byte[8192];
                int count;
                // destroyed is tested before each read, so a cancel takes effect only once the
                // current read returns; a read waiting on a slow server is not interrupted.
                while((!destroyed)&&((count = in.read(buffer)) >= 0)){
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most four progress reports a second.
                    long now = System.currentTimeMillis();
                    if(now - lastProgressTime >= 250){
                        lastProgressTime = now;
                        // Each PROGRESS report is a fresh copy of the request with the running
                        // count; a last chunk arriving within 250 ms of the previous report is not
                        // reported before the final event.
                        broadcast(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if(destroyed){
                result = result(intent, "CANCELLED");
            } else if(!partFile.renameTo(file)){
                throw new IOException("Unable to write " + toPath);
            }
        } catch(IOException e) {
            // Some IOExceptions have no message; toString still gives at least the exception's
            // class name.
            String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
            result = result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message);
        } finally {
            // Runs on success, error and cancel alike, after try-with-resources has closed both
            // streams.
            if(connection != null) { connection.disconnect(); }
        }
        // Once the download is in TO_PATH there is no part file; otherwise nothing partial stays.
        partFile.delete();
        broadcast(result);
    }

    private Intent result(Intent request, String event){
        // putExtras copies every extra of the request into the report.
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent result){
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A download still running stops at its next read and is reported as CANCELLED.
     */
    @Override
    public void onDestroy(){
        destroyed = true;
        super.onDestroy();
    }
}
