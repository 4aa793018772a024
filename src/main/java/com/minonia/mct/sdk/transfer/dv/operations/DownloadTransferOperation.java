/*
 * Downloads one remote file over HTTP into the configured download directory and returns its local
 * path, or null when the download does not complete. createFile turns a local path string into a
 * File carrying that path's on-disk size. download checks that the target path stays inside the
 * download directory, sends an authorized GET, streams the body through a per-instance 32 KiB
 * buffer and reports progress after each write through notifyProgress. cancelTransfer may run on
 * another thread: it sets a volatile flag that stops the read loop and cancels the in-flight call.
 * Partial output is deleted before null is returned.
 */
package com.minonia.mct.sdk.transfer.dv.operations;

import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DownloadTransferOperation extends TransferOperation {

    /**
     * Reused for every read of every download run by this instance, so two downloads on the same
     * instance must not overlap.
     */
    private final byte[] buffer = new byte[32 * 1024];
    /**
     * Set by cancelTransfer; once true, the read loop in download exits at its next check and the
     * download returns null. Volatile so a cancel from another thread is seen by the downloading
     * thread.
     */
    private volatile boolean cancelled = false;
    /**
     * The OkHttp call in flight, kept so cancelTransfer can abort a blocking execute or read.
     */
    private volatile Call activeCall = null;

    public DownloadTransferOperation(Log log,
                                     DvConfiguration configuration,
                                     CloudAuthHelper cloudAuthHelper,
                                     DvApi dvApi) {

        super(log, configuration, cloudAuthHelper, dvApi);
    }

    /**
     * Accepts only a non-empty String path; any other source gives null. The size comes from the
     * local file's length, which java.io.File reports as 0 for a missing file, and any exception
     * while reading it leaves the size unset.
     */
    @Override
    protected final File createFile(Object source) {
        File file = null;
        if(source instanceof String) {
            String filePath = (String)source;
            if(!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
                try {
                    file.setSize(new java.io.File(file.getPath()).length());
                }
                catch(Exception e) {}
            }
        }

        return file;
    }

    /**
     * The flag is set before the call is cancelled, so a loop woken by the cancelled read sees it
     * and stops; with no active call, only the flag is set.
     */
    @Override
    public final void cancelTransfer() {
        cancelled = true;
        if(activeCall != null) {
            log.debug("TransferOperation", "Downloads, cancelTransfer");
            activeCall.cancel();
            activeCall = null;
        }
    }

    /**
     * Returns the local path only when the whole body was read and its length matches
     * file.getSize(). A 401 or 403 throws AuthenticationException, an IOException from path
     * canonicalization propagates, and every other outcome returns null.
     */
    @Override
    protected final Object download(File file, RemoteStorageManager.TransferCallback callback)
            throws IOException, AuthenticationException {

        String absoluteFilePath = null;
        String localFilePath = configuration.getDownloadDirectory().getAbsolutePath();
        // The trailing slash is stripped because file.getPath() is appended directly; e.g.
        // directory /sdcard/dl/ with path /photos/a.jpg gives /sdcard/dl/photos/a.jpg.
        if(localFilePath.endsWith("/"))
            localFilePath = localFilePath.substring(0, localFilePath.length() - 1);
        localFilePath += file.getPath();
        log.debug("TransferOperation", "Downloads: localFilePath=%s", localFilePath);
        // The canonical comparison rejects remote paths that resolve outside the directory through
        // .. segments, and nothing is requested in that case.
        if(!isInsideDirectory(configuration.getDownloadDirectory(), localFilePath)) {
            log.debug("TransferOperation", "Download path outside download directory: %s", localFilePath);
            return null;
        }

        // Report the file size as the transfer total
        transferProgress.setMaximum(file.getSize());

        // The cast requires the File to be a CloudFile; its URL is the download source.
        String url = ((CloudFile)file).getUrl();

        Request.Builder requestBuilder = new Request.Builder().url(url);

        Map<String, String> requestHeaders = configuration.getRequestHeaders();
        for(Map.Entry<String, String> requestHeader : requestHeaders.entrySet())
            requestBuilder.addHeader(requestHeader.getKey(), requestHeader.getValue());
        // Appended after the configured headers, built from the token currently held by the auth
        // helper.
        requestBuilder.addHeader("Authorization",
                    configuration.getAuthorizationHeader(authHelper.getAuthInfo().getToken()));

        Request request = requestBuilder.build();

        // A new client is created for each download with 120-second connect, read and write
        // timeouts, so a stalled read fails with IOException after that time.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(120L, TimeUnit.SECONDS);
        client.setReadTimeout(120L, TimeUnit.SECONDS);
        client.setWriteTimeout(120L, TimeUnit.SECONDS);

        Response response = null;

        try {
            // Reports zero before the request so listeners see the transfer start.
            notifyProgress(0);
            log.debug("TransferOperation", "Executing download request for URL %s", url);
            // Stored before execute so cancelTransfer can abort it while execute blocks.
            activeCall = client.newCall(request);
            response = activeCall.execute();
            log.debug("TransferOperation", "Download request executed.");
        }
        catch(IOException ioe) {
            log.debug("TransferOperation", "Executing download request failed.");
        }

        // A failed execute leaves response null, which becomes -1 and falls to the default branch.
        // Non-200 bodies are closed here because only the 200 branch reads and closes the stream.
        int statusCode = response == null ? -1 : response.code();
        if(statusCode != 200 && response != null) {
            try { response.body().close(); } catch(IOException ioe) {}
        }

        // Thrown before the cleanup below, so a file already at the target path is left untouched
        // in this case.
        if(statusCode == 403 || statusCode == 401)
            throw new AuthenticationException("Authentication Error in downloads");

        switch(statusCode) {
            case 200: {
                // If localFilePath already exists, delete it now
                java.io.File fLocalFile = new java.io.File(localFilePath);
                if(fLocalFile.exists())
                    fLocalFile.delete();

                // In case subfolder in the path didn't exist yet
                String dirPath = localFilePath.substring(0, localFilePath.lastIndexOf(java.io.File.separator));
                // dirPath is everything before the last separator, e.g. /sdcard/dl/photos for
                // /sdcard/dl/photos/a.jpg; if it is still not a directory after mkdirs, the branch
                // ends with a null result.
                java.io.File fDir = new java.io.File(dirPath);
                if(!fDir.exists())
                    fDir.mkdirs();
                if(!fDir.exists() || !fDir.isDirectory()) {
                    log.debug("TransferOperation", "Could not create directory: %s", dirPath);
                    break;
                }

                // Read the response and save to file
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(new java.io.File(localFilePath));
                    long bytesTransferred = 0;

                    ResponseBody body = response == null ? null : response.body();
                    InputStream inputStream = body == null ? null : body.byteStream();
                    if(inputStream != null) {
                        try {
                            // Each pass reads at most 32 KiB. The flag is checked only between
                            // reads, so a blocked read is ended by activeCall.cancel rather than
                            // by the flag.
                            while(!cancelled) {
                                try {
                                    int cnt = inputStream.read(buffer);
                                    // A zero-length read carries no data and simply retries.
                                    if(cnt == 0) {
                                        log.debug("TransferOperation", "cnt==0, continue loop");
                                        continue;
                                    }
                                    if(cnt < 0) {
                                        log.debug("TransferOperation", "cnt<0, break loop");
                                        // Success needs an exact byte count: for a 100000-byte
                                        // file, three full 32768-byte reads plus one of 1696 reach
                                        // 100000 and set the result; a shorter or longer body
                                        // leaves it null.
                                        if(bytesTransferred == file.getSize()) {
                                            log.debug("TransferOperation", "Download result set to %s", localFilePath);
                                            absoluteFilePath = localFilePath;
                                        }
                                        else
                                            log.debug("TransferOperation", "bytesTransferred!=file.getSize()! %d vs %d", bytesTransferred, file.getSize());
                                        break;
                                    }
                                    log.debug("TransferOperation", "cnt==%d, write to file, continue loop", cnt);
                                    outputStream.write(buffer, 0, cnt);
                                    bytesTransferred += cnt;
                                    // Progress is reported after every chunk with the running
                                    // total.
                                    notifyProgress(bytesTransferred);
                                }
                                catch(IOException ioe) {
                                    // A read or write failure, including one caused by
                                    // cancelTransfer, ends the loop with no result, so the partial
                                    // file is deleted below.
                                    break;
                                }
                            }
                        }
                        finally {
                            try { inputStream.close(); } catch(IOException ioe2) {}
                        }
                    }
                    else
                        log.debug("TransferOperation", "Null input stream in download (bodyIsNull==%b, responseIsNull==%b, statusCode=%d)", body == null, response == null, statusCode);
                }
                catch(FileNotFoundException fnfe) {
                    // The output file could not be opened, so the result stays null and the
                    // cleanup below runs.
                    log.debug("TransferOperation", "Could not create FileOutputStream for %s", localFilePath);
                    absoluteFilePath = null;
                }
                finally {
                    try { if(outputStream != null) outputStream.close(); } catch(IOException ioe2) {}
                }
                break;
            }
            default: {
                log.debug("TransferOperation", "Unsupported status code in downloads: %d", statusCode);
                break;
            }
        } // switch

        if(absoluteFilePath == null) {
            // If we didn't download the file
            java.io.File fLocalFile = new java.io.File(localFilePath);
            if(fLocalFile.exists())
                fLocalFile.delete();
        }
        return absoluteFilePath;
    }

    /**
     * Appending a separator to the base stops a sibling such as /sdcard/dl2/x from matching base
     * /sdcard/dl. Canonicalization resolves .. and symbolic links and may throw IOException, which
     * download lets propagate.
     */
    private static boolean isInsideDirectory(java.io.File dir, String path) throws IOException {
        String base = dir.getCanonicalPath();
        if(!base.endsWith(java.io.File.separator))
            base += java.io.File.separator;
        String target = new java.io.File(path).getCanonicalPath();
        return target.startsWith(base);
    }

    /**
     * Reads the callback through the inherited weak reference, copied to a local so the null check
     * and get use the same reference; a collected callback misses the update, but transferProgress
     * is still set.
     */
    private void notifyProgress(long bytesTransferred) {
        log.debug("TransferOperation", "Downloads, bytesTransferred=%d (total=%d)", bytesTransferred, transferProgress.getTotal());
        final WeakReference<RemoteStorageManager.TransferCallback> refCallback = callbackReference;
        RemoteStorageManager.TransferCallback callback = refCallback == null ? null : refCallback.get();
        transferProgress.setProgress(bytesTransferred);
        if(callback != null)
            callback.onProgress(transferProgress);
    }
}
