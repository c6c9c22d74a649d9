/*
 * Keeps a local copy of web UI resource files in line with a server manifest that lists each
 * file's path and MD5 checksum. fetchWebUIUpdate downloads the manifest. If the resource directory
 * is missing, it first unpacks the bundled raw ZIP. It then compares checksums with the local
 * manifest and stores the result in shared fields. updateWebUIResources runs a background task
 * that waits for that check, downloads changed files into a cache directory, verifies them, copies
 * them into the resource directory, writes the new manifest and relinks the theme directory.
 * cancel sets a volatile flag that every loop polls, and results reach listeners through
 * AsyncTask's main-thread callbacks.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanException;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

public class WebUiResourceUpdateManager {

    /**
     * Splits manifest text into lines, each of the form "path?checksum".
     */
    private static final String RESOURCE_LIST_DELIMITER = "\n";

    /**
     * serverURL is the base that relative paths are appended to for downloads; fileEntry maps each
     * relative path to its checksum string.
     */
    public static class WebUIResources {
        public String serverURL;
        public HashMap<String, String> fileEntry = new HashMap<String, String>();
    }

    /**
     * Eagerly created instance handed out by getInstance; the public constructor still allows
     * separate instances with their own state.
     */
    private static WebUiResourceUpdateManager instance = new WebUiResourceUpdateManager();

    /**
     * Both paths are re-read from settings at the start of updateWebUIResources and
     * fetchWebUIUpdate; getBackgroundBitmap and hasNeededWebUIResourceUpdate use whatever was last
     * set, which is the empty string before either call.
     */
    private String resourcePath = "";
    private String cachePath = "";
    private static final String MANIFEST_FILE_NAME = "manifest";
    /**
     * Set together only when a check succeeds, and cleared at the start of each check's background
     * work, so the update treats null as a failed check.
     */
    private String latestManifestData = null;
    private WebUIResources updateWebUIResources = null;
    /**
     * Failure of the last check, rethrown by the update when the fields above are null.
     */
    private Exception exception = null;
    /**
     * No-op default, so progress and result callbacks can be made before setUpdateResourceListener
     * is called.
     */
    private WebUiResourceUpdateManagerListener updateResourceListener = new WebUiResourceUpdateManagerListener() {};

    /**
     * Blocks a second concurrent update; cleared only in the update task's onPostExecute.
     */
    private boolean isUpdating = false;
    /**
     * True when the last check found at least one file to fetch; reset after a successful update.
     */
    private boolean hasUpdateExist = false;
    /**
     * False while a check is in flight and true once it ends, whether it succeeded or failed;
     * waitSessionCreated polls it.
     */
    private boolean hasUpdateChecked = false;

    /**
     * Written by the caller's thread and read inside background loops, hence volatile.
     */
    private volatile boolean hasCanceled = false;

    /**
     * Cached result of getBackgroundBitmap; dropped after an update so a new theme image gets
     * loaded.
     */
    private Bitmap backgroundBitmap = null;

    public WebUiResourceUpdateManager() {
    }

    /**
     * With extractOnly, the task only unpacks the bundled ZIP when the resource directory is
     * absent and never contacts the check or the server.
     */
    public void updateWebUIResources(final boolean extractOnly) {
        final Context context = GarbevanController.getInstance().getAppContext();
        resourcePath = InternalSettings.getWebUIResourcePath(context);
        cachePath = InternalSettings.getWebUIResourceCachePath(context);

        // The paths above are refreshed even when this call is rejected because an update is
        // already running.
        if (isUpdating) {
            return;
        }

        isUpdating = true;
        // Reset on each start, so an earlier cancel does not abort this run.
        hasCanceled = false;
        AsyncTask<Object, Integer, Exception> task = new AsyncTask<Object, Integer, Exception>() {

            // Helper methods report through this adapter, so their progress reaches
            // updateResourceListener on the main thread via onProgressUpdate.
            private WebUiResourceUpdateManagerListener publishProgressListener = new WebUiResourceUpdateManagerListener() {
                @Override
                public void onProgressChanged(int cause, int downloaded, int total) {
                    publishProgress(cause, downloaded, total);
                }
            };

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Always three values: phase constant, items done, items total.
                updateResourceListener.onProgressChanged(values[0], values[1], values[2]);
            }

            @Override
            protected Exception doInBackground(Object... params) {

                Exception result = null;

                try {

                    // If the directory already exists, nothing is done and onSuccess is still
                    // reported.
                    if (extractOnly) {
                        if (!new File(resourcePath).exists()) {
                            extractResourceZIP(publishProgressListener);
                        }
                        return null;
                    }

                    // Blocks until a check started by fetchWebUIUpdate finishes or cancel is
                    // called; if no check was ever started, only cancel ends the wait.
                    if (!hasUpdateChecked) {
                        waitSessionCreated();
                    }

                    if (latestManifestData == null
                            || updateWebUIResources == null) {
                        throw exception;
                    }
                    // When no file differs, nothing is downloaded and the task still succeeds.
                    if (hasUpdateExist) {
                        // Downloading and verifying finish before anything is copied, so a failed
                        // or cancelled download or checksum mismatch leaves the resource directory
                        // untouched.
                        downloadResources(updateWebUIResources,
                                publishProgressListener);

                        verifyDownloadedResources(updateWebUIResources,
                                publishProgressListener);

                        copyDownloadedResources(updateWebUIResources,
                                publishProgressListener);

                        // The manifest is written only after every copy, so if a copy fails the
                        // old manifest stays and the same files compare as changed on the next
                        // check.
                        BufferedWriter writer = new BufferedWriter(
                                new FileWriter(resourcePath + File.separator
                                        + MANIFEST_FILE_NAME, false));
                        writer.write(latestManifestData);
                        writer.close();

                        updateThemeSymLink();
                        // The cache is emptied only on success; after a failure, cached files stay
                        // and downloadResources skips those whose checksum already matches.
                        MiscUtil.removeFiles(new File(cachePath));
                    }

                } catch (Exception e) {
                    // Cancellation arrives here as a GarbevanException and is reported like any
                    // other failure.
                    result = e;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Exception result) {
                // Success clears hasUpdateExist, so hasNeededWebUIResourceUpdate turns false while
                // the resource directory exists.
                if (result == null) {
                    hasUpdateExist = false;
                    backgroundBitmap = null;
                    updateResourceListener.onSuccess();
                } else {
                    // Cancel, checksum and path errors are GarbevanExceptions and go to onFailed;
                    // I/O and other errors go to onException.
                    if (result instanceof GarbevanException) {
                        updateResourceListener
                                .onFailed(((GarbevanException) result).error);
                    } else {
                        updateResourceListener.onException(result);
                    }
                }

                // Cleared last, after the listener has run, so a new update can then start.
                isUpdating = false;
            }

			// The flag is polled every 200 ms on the main looper, the thread on which the check's
			// onPostExecute sets it, while the worker thread just waits on the latch.
			private void waitSessionCreated() throws InterruptedException,
					GarbevanException {
				// -1 for both counts, as this phase has no item totals.
				publishProgress(WebUiResourceUpdateManagerListener.PROGRESS_CHECK, -1, -1);

                Handler handler = new Handler(GarbevanController.getInstance().getAppContext().getMainLooper());
                final CountDownLatch latch = new CountDownLatch(1);

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!hasCanceled && !hasUpdateChecked) {
                            // Re-posts itself until the check ends or a cancel arrives.
                            handler.postDelayed(this, 200L);
                        } else {
                            latch.countDown();
                        }
                    }
                };

                handler.postDelayed(runnable, 200L);
                latch.await();

                // Cancellation is checked after release, because the latch also opens on cancel.
                if (hasCanceled) {
					throw new GarbevanException(
							new GarbevanError(
									null,
									0,
									"operation_canceled",
									"extract_canceled",
									"Extract cancele"));
				}
			}
        };

        MiscUtil.executeOnThreadPoolExecutor(task, null);
    }

    /**
     * Only sets the flag; each loop checks it before its next item, so the current file finishes
     * first.
     */
    public void cancel() {
        hasCanceled = true;
    }

    /**
     * manifestURL must contain "/manifests"; the result goes to the given listener, while
     * extraction progress goes to updateResourceListener.
     */
    public void fetchWebUIUpdate(final String manifestURL,
            final WebUiResourceUpdateManagerListener listener) {
        final Context context = GarbevanController.getInstance().getAppContext();
        resourcePath = InternalSettings.getWebUIResourcePath(context);
        cachePath = InternalSettings.getWebUIResourceCachePath(context);
        // An update started while this check runs waits for its result instead of reading the
        // fields it clears.
        hasUpdateChecked = false;

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(manifestURL, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // Stored before hasUpdateChecked is set, so a waiting update sees it when it
                // wakes.
                exception = new Exception(error);
                hasUpdateChecked = true;
                listener.onFailed(new GarbevanError(error));
            }

            @Override
            public void onSuccess(int statusCode, final Header[] headers,
                    final String manifestData) {
                // updateResources collects the files whose checksum is new or changed;
                // downloadedResources collects those already current.
                final WebUIResources updateResources = new WebUIResources();
                final WebUIResources downloadedResources = new WebUIResources();

                AsyncTask<Object, Integer, Exception> task = new AsyncTask<Object, Integer, Exception>() {

                    private WebUiResourceUpdateManagerListener publishProgressListener = new WebUiResourceUpdateManagerListener() {
                        @Override
                        public void onProgressChanged(int cause, int downloaded,
                                int total) {
                            publishProgress(cause, downloaded, total);
                        }
                    };

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        updateResourceListener.onProgressChanged(values[0],
                                values[1], values[2]);
                    }

                    @Override
                    protected Exception doInBackground(Object... params) {
                        Exception result = null;

                        // Cleared so that a failed check leaves them null.
                        latestManifestData = null;
                        updateWebUIResources = null;
                        exception = null;
                        try {
                            // On first run the bundled ZIP is unpacked, so a local manifest exists
                            // for the comparison.
                            if (!new File(resourcePath).exists()) {
                                extractResourceZIP(publishProgressListener);
                            }
                            // Exceptions from manifest parsing or classification are caught below
                            // and reported through the listener.
                            classifyUpdateInfo(manifestURL, manifestData,
                                    updateResources, downloadedResources);
                        } catch (Exception e) {
                            result = e;
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Exception result) {
                        if (result == null) {
                            // For example, if 3 of 10 manifest lines have a new or changed
                            // checksum, updateResources holds 3 entries and this becomes true.
                            hasUpdateExist = updateResources.fileEntry.size() > 0;
                            // Runs before the manifest and file set are stored and before
                            // hasUpdateChecked is set; an update started from this callback waits
                            // and sees them at its next poll.
                            listener.onAvailable(updateResources, manifestData);

                            latestManifestData = manifestData;
                            updateWebUIResources = updateResources;

                        } else {
                            result.printStackTrace();
                            exception = result;

                            if (result instanceof GarbevanException) {
                                listener.onFailed(((GarbevanException) result).error);
                            } else {
                                listener.onException(result);
                            }
                        }
                        // Set on both paths, which ends any update waiting in waitSessionCreated.
                        hasUpdateChecked = true;
                    }
                };

                MiscUtil.executeOnThreadPoolExecutor(task, null);
            }
        });
    }

    /**
     * Synchronized with getBackgroundBitmap, so a clear cannot interleave with a load.
     */
    public synchronized void clearBackgroundBitmap() {
        backgroundBitmap = null;
    }

    /**
     * Order: cached bitmap, then the user's Background.png, then the configured game background,
     * then the theme image; returns null if none exists, and a FileNotFoundException is only
     * logged.
     */
    public synchronized Bitmap getBackgroundBitmap() {
        if (backgroundBitmap != null) {
            return backgroundBitmap;
        }

        String userSpecificPath = GarbevanController.getInstance().getBackgroundImgDirectory()
                + "/Background.png";
        // Reached through the "theme" link that updateThemeSymLink points at the selected theme.
        String commonImgPath = resourcePath + "/theme/PNBackground.png";
        try {
            if (new File(userSpecificPath).exists()) {
                backgroundBitmap = MiscUtil.createBitmap(new File(
                        userSpecificPath));
            } else {
                if (GarbevanController.getInstance().getConfig().mGameBackground != null) {
                    backgroundBitmap = GarbevanController.getInstance().getConfig().mGameBackground;
                } else if (new File(commonImgPath).exists()) {
                    backgroundBitmap = MiscUtil.createBitmap(new File(
                            commonImgPath));
                }
            }
        } catch (FileNotFoundException e) {
            PNLog.e(e);
        }

        return backgroundBitmap;
    }

    /**
     * Returns the first file in the icon cache directory whose name starts with userId plus a dot,
     * so "42" matches "42.png" but not "420.png"; returns null when nothing matches or listFiles
     * returns null.
     */
    public String getCachedIconPath(String userId) {
        Context context = GarbevanController.getInstance().getAppContext();
        File cacheIconDir = new File(
                InternalSettings.getCachedIconPath(context));
        final String iconFileStartsWith = userId + ".";
        File[] cachedIcons = cacheIconDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(iconFileStartsWith);
            }
        });

        return (cachedIcons != null && cachedIcons.length != 0) ? cachedIcons[0]
                .getAbsolutePath() : null;
    }

    /**
     * Wraps the path from getCachedIconPath as a file URL, or returns null when no icon is cached.
     */
    public String getCachedIconUrl(String userId) {
        String filePath = getCachedIconPath(userId);

        return (filePath != null) ? "file://" + filePath : null;
    }

    public static WebUiResourceUpdateManager getInstance() {
        return instance;
    }

    /**
     * Also true on first run, when the resource directory has not been created yet.
     */
    public boolean hasNeededWebUIResourceUpdate() {
        return hasUpdateExist
                || !new File(resourcePath).exists();
    }

    public void setUpdateResourceListener(
            WebUiResourceUpdateManagerListener updateResourceListener) {
        this.updateResourceListener = updateResourceListener;
    }

    /**
     * Checks each cached file's MD5 against the manifest; a missing file counts as invalid, and
     * the first mismatch aborts the whole update.
     */
    private void verifyDownloadedResources(
            WebUIResources downloadedResources,
            WebUiResourceUpdateManagerListener callback)
            throws GarbevanException {

        int size = downloadedResources.fileEntry.size();
        int current = 0;
        callback.onProgressChanged(
                WebUiResourceUpdateManagerListener.PROGRESS_VERIFY, 0, size);

        Iterator<Entry<String, String>> iterator = downloadedResources.fileEntry
                .entrySet().iterator();

        while (iterator.hasNext()) {
            if (hasCanceled) {
                throw new GarbevanException(
                        new GarbevanError(
                                null,
                                0,
                                "operation_canceled",
                                "verify_canceled",
                                "Downloaded file verify cancelded."));
            }

            Entry<String, String> entry = iterator.next();
            PNLog.i(LogFilter.WEBUI_UPDATER, "verifing..." + entry.getKey());
            if (!isFileValid(entry.getKey(), entry.getValue(), cachePath)) {
                PNLog.i(LogFilter.WEBUI_UPDATER, "Validation failed at "
                        + entry.getKey());
                throw new GarbevanException(
                        new GarbevanError(
                                null,
                                0,
                                "verify_error",
                                "invalid_checksum",
                                "Downloaded file is not equal manifest."));
            }

            current++;
            callback.onProgressChanged(
                    WebUiResourceUpdateManagerListener.PROGRESS_VERIFY,
                    current, size);
        }
    }

    /**
     * The server base is everything before the last "/manifests", so "base/manifests/x.manifest"
     * gives "base"; without that segment, substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    private void classifyUpdateInfo(String manifestURL, String manifestData,
            WebUIResources updateResources,
            WebUIResources downloadedResources)
            throws HttpFailureException, GarbevanException, InterruptedException {

        String serverURL = manifestURL.substring(0,
                manifestURL.lastIndexOf("/manifests"));
        updateResources.serverURL = serverURL;
        downloadedResources.serverURL = serverURL;

        WebUIResources serverResources = this
                .generateWebUIResources(manifestData);

        assortUpdateInfo(serverResources, updateResources, downloadedResources);
    }

    /**
     * Copies each cached file over its counterpart in the resource directory, deleting the old
     * file first; a rejected path aborts before that entry is copied.
     */
    private void copyDownloadedResources(WebUIResources downloadedResources,
            WebUiResourceUpdateManagerListener callback) throws GarbevanException,
            IOException {

        int size = downloadedResources.fileEntry.size();
        int current = 0;
        callback.onProgressChanged(
                WebUiResourceUpdateManagerListener.PROGRESS_COPY, 0, size);

        Iterator<Entry<String, String>> iterator = downloadedResources.fileEntry
                .entrySet().iterator();

        while (iterator.hasNext()) {
            if (hasCanceled) {
                throw new GarbevanException(
                        new GarbevanError(
                                null,
                                0,
                                "operation_canceled",
                                "filecopy_canceled",
                                "File copy canceled."));
            }

            Entry<String, String> entry = iterator.next();

            File src = new File(cachePath + File.separator + entry.getKey());
            File dst = new File(resourcePath + File.separator + entry.getKey());
            // Canonical paths resolve "..", so a key such as "../x" that escapes either directory
            // is rejected.
            if (!isInsideDirectory(cachePath, src)
                    || !isInsideDirectory(resourcePath, dst)) {
                throw new GarbevanException(
                        new GarbevanError(
                                null,
                                0,
                                "verify_error",
                                "invalid_path",
                                "Manifest entry is outside resource directory."));
            }
            PNLog.i(LogFilter.WEBUI_UPDATER, "Copying...:" + dst.getPath());
            if (dst.exists()) {
                MiscUtil.removeFiles(dst);
            }
            createPath(dst.getParentFile());
            MiscUtil.copyFile(src.getPath(), dst.getPath());

            current++;
            callback.onProgressChanged(
                    WebUiResourceUpdateManagerListener.PROGRESS_COPY, current,
                    size);
        }
    }

    /**
     * Ensures path is a directory. A plain file at path is deleted. When path is missing, the
     * nearest existing ancestor is deleted if it is a file, so for "a/b/c" with "a/b" a file,
     * "a/b" is removed and mkdirs builds the chain; the mkdirs result is ignored.
     */
    private void createPath(File path) {
        File currentDir;
        if (path.exists()) {
            if (path.isDirectory()) {
                return;
            } else {
                path.delete();
            }
        } else {
            currentDir = path.getParentFile();
            while (currentDir != null && !currentDir.exists()) {
                currentDir = currentDir.getParentFile();
            }
            if (currentDir != null) {
                if (currentDir.isFile()) {
                    currentDir.delete();
                }
            }
        }
        path.mkdirs();
    }

    /**
     * Fetches each listed file into the cache unless a cached copy already matches its checksum,
     * which lets a retry after a failed run skip finished files.
     */
    private void downloadResources(WebUIResources updateResources,
            WebUiResourceUpdateManagerListener callback)
            throws GarbevanException, HttpFailureException {
        int size = updateResources.fileEntry.size();
        int current = 0;
        callback.onProgressChanged(
                WebUiResourceUpdateManagerListener.PROGRESS_DOWNLOAD, 0, size);

        Iterator<Entry<String, String>> iterator = updateResources.fileEntry
                .entrySet().iterator();
        while (iterator.hasNext()) {
            if (hasCanceled) {
                throw new GarbevanException(
                        new GarbevanError(
                                null,
                                0,
                                "operation_canceled",
                                "download_canceled",
                                "Download cancele"));
            }

            Entry<String, String> entry = iterator.next();

            // The cache path mirrors the manifest key, and the key is also appended to serverURL
            // to form the download URL.
            File localFile = new File(cachePath + File.separator
                    + entry.getKey());
            if (!isInsideDirectory(cachePath, localFile)) {
                throw new GarbevanException(
                        new GarbevanError(
                                null,
                                0,
                                "verify_error",
                                "invalid_path",
                                "Manifest entry is outside resource directory."));
            }

            createPath(localFile.getParentFile());

            if (isFileValid(entry.getKey(), entry.getValue(), cachePath)) {
                PNLog.d(LogFilter.WEBUI_UPDATER, entry.getKey() + " is exist.");
            } else {
                String urlPath = updateResources.serverURL + File.separator
                        + entry.getKey();

                HTTPService http = new HTTPService();
                http.downloadFromUrlToFile(urlPath, localFile.getPath());
            }
            current++;
            callback.onProgressChanged(
                    WebUiResourceUpdateManagerListener.PROGRESS_DOWNLOAD,
                    current, size);
        }
    }

    /**
     * Opens the raw resource three times: once to count files, once to find the root folder and
     * once to extract. After extraction it installs the theme manifest as the local manifest and
     * relinks the theme.
     */
    private void extractResourceZIP(WebUiResourceUpdateManagerListener callback)
            throws IOException, GarbevanException {
        Resources resources = GarbevanController.getInstance().getAppContext()
                .getResources();
        int rawId = GarbevanController.getInstance().getConfig()
                .getCustomUIResourceID();

        int current = 0;
        int size = getFileCountFromZip(resources.openRawResource(rawId));
        callback.onProgressChanged(
                WebUiResourceUpdateManagerListener.PROGRESS_EXTRACT, current,
                size);

        ZipInputStream stream = new ZipInputStream(
                resources.openRawResource(rawId));

        try {
            String root = getZipRootPath(resources.openRawResource(rawId));
            ZipEntry entry;

            byte[] buffer = new byte[4096];

            while ((entry = stream.getNextEntry()) != null) {
                // A cancel leaves the files written so far; the exception is thrown only after the
                // stream is closed.
                if (hasCanceled) {
                    break;
                }

                // Strips the root folder, so with root "webui/" the entry "webui/js/a.js" becomes
                // "js/a.js"; every entry is assumed to share the first entry's prefix.
                String name = entry.getName().substring(root.length());
                File outputFile = new File(
                        resourcePath + File.separator + name);

                PNLog.d(LogFilter.WEBUI_UPDATER,
                        "Extract " + entry.getName() + "  --->  " + outputFile);

                // A directory entry is made as a directory and, like in the file count, not counted.
                if (entry.isDirectory()) {
                    outputFile.mkdirs();
                    continue;
                }
                outputFile.getParentFile().mkdirs();
                OutputStream output = new FileOutputStream(outputFile, false);

                try {
                    int len = 0;
                    while ((len = stream.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                } finally {
                    output.close();
                }

                current++;
                callback.onProgressChanged(
                        WebUiResourceUpdateManagerListener.PROGRESS_EXTRACT,
                        current, size);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            stream.close();
        }

        // Checked after the loop so the stream is closed before the cancel is reported.
        if (hasCanceled) {
            throw new GarbevanException(
					new GarbevanError(
							null,
                    0,
					"operation_canceled",
					"extract_canceled",
							"Extract cancele"));
		}
        // The bundled manifest for the current theme becomes the local manifest that later checks
        // compare against.
        String srcFilePath = resourcePath + File.separator + "manifests"
                + File.separator + GameManager.getThemeName() + ".manifest";
        String dstFilePath = resourcePath + File.separator + MANIFEST_FILE_NAME;
        MiscUtil.copyFile(srcFilePath, dstFilePath);
        updateThemeSymLink();
    }

    /**
     * Zipストリームからファイル数を取得する。ディレクトリは数えない。
     */
    private int getFileCountFromZip(InputStream stream) throws IOException {
        int count = 0;
        ZipInputStream zip = new ZipInputStream(stream);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    count++;
                }
                // Cancelling stops the count early, so the total reported for extraction can be
                // short.
                if (hasCanceled) {
                    break;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            zip.close();
        }

        return count;
    }

    /**
     * ZipStreamよりzipEntryで最初に出てくる親ディレクトリを返す。
     */
    private String getZipRootPath(InputStream stream) throws IOException {
        String result = "";
        ZipInputStream zip = new ZipInputStream(stream);
        try {
            ZipEntry entry = zip.getNextEntry();
            String name = entry.getName();
            // If the first entry's name has no separator, indexOf gives -1, the root is empty and
            // names are used unchanged.
            result = name.substring(0,
                    name.indexOf(File.separator) + 1);
        } catch (IOException e) {
            throw e;
        } finally {
            zip.close();
        }

        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator keeps "res" from
     * matching a sibling such as "res2", and an I/O error counts as outside.
     */
    private static boolean isInsideDirectory(String base, File file) {
        try {
            String basePath = new File(base + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares the file's MD5 string exactly with the manifest value; a missing file gives false
     * instead of an exception.
     */
    private boolean isFileValid(String path, String checkSum, String root) {
        boolean result = false;
        try {
            String md5 = MiscUtil.getMD5FromFile(root + File.separator + path);

            result = checkSum.equals(md5);
        } catch (FileNotFoundException e) {
        }

        return result;
    }

    /**
     * Returns the file's lines, each ending in "\n", or null on an I/O error, which
     * assortUpdateInfo treats as no local manifest.
     */
    private String getLocalManifestData(File localManifestURL) {
        String result = null;
        try {
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(
                    localManifestURL));
            try {
                String entry = reader.readLine();
                while (entry != null) {
                    sb.append(entry).append("\n");
                    entry = reader.readLine();
                }
            } finally {
                reader.close();
            }

            result = sb.toString();
        } catch (IOException e) {
            PNLog.e(e);
        }

        return result;
    }

    /**
     * Only server entries are sorted; paths present locally but absent on the server are neither
     * updated nor removed.
     */
    private void assortUpdateInfo(WebUIResources serverResources,
            WebUIResources updateResources,
            WebUIResources downloadedResources) {

        File manifest = new File(resourcePath + File.separator
                + MANIFEST_FILE_NAME);
        String localManifestData = manifest.exists() ? getLocalManifestData(manifest) : null;
        if (localManifestData == null) {
            // マニフェストが存在しない、または読めない場合全部アップデートリソースにする
            updateResources.fileEntry.putAll(serverResources.fileEntry);
        } else {
            // マニフェストが存在する場合サーバーのマニフェストとの差分をアップデートリソースにする
            // アップデートリソースとしたもの以外はダウンロード済みリソースとする
            WebUIResources localResources = generateWebUIResources(localManifestData);

            Iterator<Entry<String, String>> iterator = serverResources.fileEntry
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
                String localCheckSum = localResources.fileEntry
                        .get(entry.getKey());
                if (localCheckSum == null
                        || !entry.getValue().equals(localCheckSum)) {
                    updateResources.fileEntry.put(entry.getKey(),
                            entry.getValue());
                } else {
                    downloadedResources.fileEntry.put(entry.getKey(),
                            entry.getValue());
                }
            }
        }
    }

    /**
     * Each line must contain "?"; a line without it, including an empty line in the middle, throws
     * ArrayIndexOutOfBoundsException, and text after a second "?" is dropped. Trailing empty lines
     * vanish in split, and a duplicate path keeps its last checksum.
     */
    private WebUIResources generateWebUIResources(String manifestData) {
        WebUIResources resources = new WebUIResources();
        String[] lines = manifestData.split(RESOURCE_LIST_DELIMITER);

        for (String line : lines) {
            String url = line.split("\\?")[0];
            String checkSum = line.split("\\?")[1];

            resources.fileEntry.put(url, checkSum);
        }

        return resources;
    }

    /**
     * Points "theme" at themes/<current theme>/ so fixed paths such as theme/PNBackground.png
     * follow the selected theme.
     */
    private void updateThemeSymLink() throws FileNotFoundException {
        File wuiResourceDir = new File(resourcePath);
        String srcThemePath = wuiResourceDir.getAbsolutePath() + File.separator
                + "themes" + File.separator + GameManager.getThemeName()
                + File.separator;
        String dstThemePath = wuiResourceDir.getAbsolutePath() + File.separator
                + "theme";

        // 既存の theme を削除してからリンクを張り直す
        if (new File(dstThemePath).exists()) {
            MiscUtil.removeFiles(new File(dstThemePath));
        }
        // A failed link is logged and surfaced as FileNotFoundException, which fails the
        // extraction or update.
        if (!MiscUtil.createSymbolicLink(srcThemePath, dstThemePath)) {
            PNLog.e("Create symbolic link was failed.");
            throw new FileNotFoundException();
        }
    }
}
