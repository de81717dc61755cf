package com.cyvinia.nissasabyan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Background service that maintains and updates the audio cache and downloads audio files.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the cache file whose contents are in cache. Empty means none has been loaded yet, so
     * switchCache loads straight away instead of saving first.
     */
    private String loadedFileName = "";
    private String loadingFileName;
    private boolean loading;
    private String savingFileName;
    private boolean saving;
    /**
     * File to load once the save in progress ends. Empty means nothing is waiting; the saver
     * receiver and loadCache both reset it to empty once it is acted on.
     */
    private String pendingFileName = "";
    /**
     * The loader receiver replaces this with the map it receives, and onDestroy sets it to null;
     * the CacheStore methods below fall back to empty values while it is null.
     */
    private CacheStore cache = new AudioCacheMap();

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private CacheListener listener;

    /**
     * Handles the results of the saver. A result counts only if its file name matches
     * savingFileName, so an earlier save ending late cannot clear the state of a newer one. Saved,
     * cancelled and error all end the save the same way, so a pending switch goes ahead even when
     * the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");

                // if we're saving what we're supposed to save, broadcast the result
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastSaved(fileName);

                    // The flags are cleared before the pending load starts, so a later switchCache
                    // can save again.
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // if we had a pending cache file, load it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            } else if ("com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");

                // if we're saving what we're supposed to save, broadcast the result
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // if we had a pending cache file, load it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            } else if ("com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");

                // if we're saving what we're supposed to save, broadcast the result
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";

                    // if we had a pending cache file, load it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the loader. Only the file in loadingFileName is accepted. If
     * loadCache started a second file, the first file's result is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");

                // if we're loading what we're supposed to load, broadcast the result
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recorded before the map is swapped, so the next switchCache saves the new
                    // map under this name.
                    AudioCacheService.this.loadedFileName = fileName;

                    // re-assign the reference to our cache to the cache new object
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.cyvinia.nissasabyan.extra.AUDIO_CACHE");

                    // clear pending file name if it's what we just loaded
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // re-assign listener
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStateChanged(String uri, CacheItem.CacheState state) {
                            broadcastStatus(uri, state);

                            if (listener != null) {
                                listener.onStateChanged(uri, state);
                            }
                        }
                    });

                    // The listener must be attached before LOADED goes out: the replacement map
                    // does not carry the one set in onCreate, so state changes would otherwise
                    // stop reaching broadcasts and the bound listener.
                    AudioCacheService.this.broadcastLoaded(fileName);

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");

                // if we're loading what we're supposed to load, broadcast the result
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A cancelled or failed load leaves loadedFileName and the current map as they
                    // were.
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");

                // if we're loading what we're supposed to load, broadcast the result
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into cache state and relays them under this service's own
     * actions. Broadcasts for URIs the current map does not hold are ignored, so downloads started
     * before a cache switch do not create entries in the new map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            String filePath;

            if ("com.cyvinia.nissasabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // check if we're actually supposed to be downloading this file
                    if (cache.contains(uri)) {
                        filePath = intent.getStringExtra("com.cyvinia.nissasabyan.extra.TO_PATH");

                        // update the cache status
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);

                        AudioCacheService.this.broadcastDownloading(uri, filePath);
                    }
                }
            }

            if ("com.cyvinia.nissasabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // check if we're actually supposed to be downloading this file
                    if (cache.contains(uri)) {
                        filePath = intent.getStringExtra("com.cyvinia.nissasabyan.extra.TO_PATH");

                        // update the cache status
                        cache.setDownloaded(uri, true);
                        // The downloaded flag is set before the state change, so anything reacting
                        // to DOWNLOADED already sees the item as downloaded.
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", false);

                        AudioCacheService.this.broadcastDownloaded(uri, filePath, autoplay);
                    }
                }
            } else if ("com.cyvinia.nissasabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // check if we're actually supposed to be downloading this file
                    if (cache.contains(uri)) {
                        // update the cache status
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.cyvinia.nissasabyan.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // check if we're actually supposed to be downloading this file
                    if (cache.contains(uri)) {
                        // update the cache status
                        cache.setState(uri, CacheItem.CacheState.ERROR);

                        // With no message, the error goes out with an empty FILE extra instead.
                        String message = intent.getStringExtra("com.cyvinia.nissasabyan.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastError(message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }

    private final Handler handler = new Handler();

    /**
     * From API 33 the export flag can be passed. Apps targeting API 34 must pass it for these
     * custom actions or registration throws. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
     * from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // the downloader's error message is passed on in the FILE extra
    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILE", message);
        sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form, this sends the message and the URI in separate extras.
     */
    private void broadcastError(String message, String uri) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * An empty FILE extra tells receivers that the error is not tied to any one file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILE", "");
        sendBroadcast(intent);
    }

    private void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", uri);
        intent.putExtra("com.cyvinia.nissasabyan.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", uri);
        intent.putExtra("com.cyvinia.nissasabyan.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String filePath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", uri);
        intent.putExtra("com.cyvinia.nissasabyan.extra.TO_PATH", filePath);
        intent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastCacheExists(String uri, String filePath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", uri);
        intent.putExtra("com.cyvinia.nissasabyan.extra.TO_PATH", filePath);
        intent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so renaming a constant changes what receivers get.
     */
    final void broadcastStatus(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.STATUS", status.name());
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinia.nissasabyan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Obtains the CacheItem for a single URL.
     *
     * @return The CacheItem associated with the URL, or an empty item if there is no cache.
     */
    @Override
    public final CacheItem getItem(String uri) {
        // cache is null only after onDestroy; callers then get empty values and not an exception.
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String uri) {
        return (cache != null) ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return (cache != null) ? cache.isDownloaded(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getState(String uri) {
        return (cache != null) ? cache.getState(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    /**
     * Sets the local file path for a URL.
     */
    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }

    /**
     * Sets the current progress for a particular cached audio file.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Sets the current progress and state for a particular cached audio file.
     */
    @Override
    public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(uri, progress, state);
        }
    }

    /**
     * Sets the current state for a particular cached audio file.
     */
    @Override
    public final void setState(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    /**
     * Marks whether a cache item has already been downloaded.
     */
    @Override
    public final void setDownloaded(String uri, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, isDownloaded);
        }
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final String generatePath(String uri) {
        return (cache != null) ? cache.generatePath(uri) : "";
    }

    /**
     * Downloads the audio file specified in the uri string.
     *
     * @param uri       Location of the audio file
     * @param overwrite <p>Whether to overwrite an existing file</p>
     * @param autoplay  <p>Whether to start playback immediately</p>
     * @return <p>Returns true if the file is already cached or the download was started, or false if not.</p>
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay) {
        // nothing to do without a cache or a uri
        if (cache == null || uri == null || uri.length() <= 0) {
            // False here means nothing was queued. True below means queued or already cached, not
            // that the download finished.
            return false;
        }

        // unless overwriting, check we haven't downloaded it already
        if (!overwrite && cache.isDownloaded(uri)) {
            // A file marked downloaded but gone from disk falls through and is downloaded again.
            String path = cache.getFilePath(uri);
            File file = new File(path);
            if (file.exists()) {
                cache.setState(uri, CacheItem.CacheState.READY);

                // broadcast cache already exists
                broadcastCacheExists(uri, path, autoplay);
                return true;
            }
        }

        // The cache switch only blocks new downloads. Files already on disk are still reported
        // above.
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        // add to the queue
        cache.setState(uri, CacheItem.CacheState.QUEUED);

        File baseFile = new File(cache.getCacheDirPath());
        if (!baseFile.exists()) {
            // The result of mkdirs is not checked. If the directory cannot be made, the failure
            // shows up later as a download error.
            baseFile.mkdirs();
        }

        // generate the local path
        String filePath = cache.generatePath(uri);
        // The path must be stored before the intent is built, because TO_PATH is read back from
        // the map.
        cache.setFilePath(uri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", uri);
        intent.putExtra("com.cyvinia.nissasabyan.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("com.cyvinia.nissasabyan.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.cyvinia.nissasabyan.extra.OVERWRITE", overwrite);
        // Responses of these types are refused, so an HTML page is never stored as an audio file.
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.cyvinia.nissasabyan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);

        return true;
    }

    /**
     * Returns false when the cache is off or the item is not marked downloaded. True means the
     * delete was started or nothing was left to delete, not that it succeeded. With no stored path
     * it returns true and leaves the item's state unchanged.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CachePreferences.isCacheEnabled() ||
                !cache.isDownloaded(uri)) {
            return false;
        }

        final String path = cache.getFilePath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }

        // let's make sure before we try to delete it
        File file = new File(path);
        if (file.exists()) {
            // Deletion runs in a background task. The item is marked not downloaded only in the
            // callback, after the file is actually gone.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        AudioCacheService.this.setDownloaded(uri, false);
                        AudioCacheService.this.setState(uri, CacheItem.CacheState.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        String message =
                                AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                        broadcastError(message, uri);
                    }
                }
            });
            task.execute(path);
        } else {
            // The file is already missing, so only the flags are reset and no DELETED broadcast is
            // sent.
            AudioCacheService.this.cache.setDownloaded(uri, false);
            AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Cancels an existing download.
     */
    public final void cancelDownload(String uri) {
        // Only a transfer in progress is cancelled; a QUEUED item is left alone. The outcome comes
        // back as the downloader's CANCELLED broadcast, which sets the state.
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getState(uri);
        if (state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.cyvinia.nissasabyan.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.cyvinia.nissasabyan.extra.FROM_URI", uri);

            startService(intent);
        }
    }

    /**
     * Starts loading the audio cache from the given file in the background.
     */
    final void loadCache(String fileName) {
        // not valid or we're already loading the file
        if (fileName == null || fileName.length() <= 0 || cache == null ||
                fileName.equals(loadingFileName)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.cyvinia.nissasabyan.extra.FILENAME", fileName);

        // loadingFileName is set before the loader starts, so its result broadcast finds the name
        // it must match.
        loading = true;
        loadingFileName = fileName;
        startService(i);

        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Starts saving the audio cache to the given file in the background.
     */
    private void saveCache(String fileName) {
        // not valid or we're already saving the file
        if (fileName == null || fileName.length() <= 0 || cache == null ||
                fileName.equals(savingFileName)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheSaver.class);
        i.putExtra("com.cyvinia.nissasabyan.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        i.putExtra("com.cyvinia.nissasabyan.extra.FILENAME", fileName);

        saving = true;
        savingFileName = fileName;
        startService(i);
    }

    /**
     * With nothing loaded, the new file is loaded directly. Otherwise the current map is saved
     * under its own name first, and the saver receiver loads the pending file when that save ends.
     * If a save of the same file is already under way, saveCache returns early and the pending
     * file is loaded when that save ends.
     */
    public final void switchCache(String newFileName) {
        if (newFileName.length() <= 0) {
            return;
        }
        // if the loaded cache file name is blank, load the file
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(newFileName);
        }
        // save the current cache first; the new one is loaded once saving finishes
        else if (!newFileName.equals(loadedFileName)) {
            pendingFileName = newFileName;
            saveCache(loadedFileName);
        } else {
            // Switching to the file already loaded drops any earlier pending switch.
            pendingFileName = "";
        }
    }

    /**
     * Returns a binder that gives access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<CacheStore>(this);
    }

    /**
     * Called when the service is first created. Creates the cache if needed and registers the
     * broadcast receivers.
     */
    @Override
    public void onCreate() {
        // make a new default object if we don't have one yet
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }

        // Set the listener for the cache
        cache.setListener(new CacheListener() {
            @Override
            public void onStateChanged(String uri, CacheItem.CacheState state) {
                broadcastStatus(uri, state);

                if (listener != null) {
                    listener.onStateChanged(uri, state);
                }
            }
        });

        // register the broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.cyvinia.nissasabyan.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.cyvinia.nissasabyan.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.cyvinia.nissasabyan.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.cyvinia.nissasabyan.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cyvinia.nissasabyan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cyvinia.nissasabyan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the broadcast receivers and saves the cache.
     */
    @Override
    public void onDestroy() {
        // unregister the download receiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister the saver receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        // unregister the loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the cache map
        saveCache(loadedFileName);

        if (cache != null) {
            // The listener is detached, so later changes to the map no longer reach this service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Called when another component starts the service or sends an intent. Dispatches the
     * requested action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent must carry an action. START only makes sure the service exists and its
        // receivers are registered.
        String action = intent.getAction();

        // Just ensure we've been created - do nothing with this call.
        if (action.equals("com.cyvinia.nissasabyan.AudioCache.action.START")) {
        }
        // Asks the cache service to start saving the current cache data.
        else if (action.equals("com.cyvinia.nissasabyan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Used when no file name is given; LOAD_CACHE falls back to the same name.
                fileName = "com.cyvinia.nissasabyan_cache.dat";
            }
            saveCache(fileName);
        }
        // Asks the cache service to start loading the new cache data.
        else if (action.equals("com.cyvinia.nissasabyan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.cyvinia.nissasabyan_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.cyvinia.nissasabyan.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.cyvinia.nissasabyan.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyvinia.nissasabyan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvinia.nissasabyan.extra.AUTOPLAY", false);
            if (from_uri != null && from_uri.length() > 0) {
                download(from_uri, overwrite, autoplay);
            }
        } else if (action.equals("com.cyvinia.nissasabyan.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.cyvinia.nissasabyan.extra.FROM_URI");
            if (from_uri != null && from_uri.length() > 0) {
                deleteCachedFile(from_uri);
            }
        }

        // After being killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // rebindable
        return true;
    }
}
