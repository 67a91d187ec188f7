/*
 * Keeps one current audio cache map, tied to a playlist file name or URL, and a static registry of
 * maps that outlives any single service instance. Requests come in through onStartCommand actions
 * or the bound interface. Loading, saving, downloading and cross-cache updates are handed to
 * separate services by intent, and their local broadcast results return through the four inner
 * receivers, which update the current map and re-send them as AudioCache broadcasts. Each started
 * download raises a counter and keeps the service in the foreground; each final result lowers it,
 * and at zero the cache is saved if changed and the foreground notification is dropped. onCreate
 * must run before any broadcast or receiver work, because it sets the broadcast manager.
 */
package com.seltatec.qiara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for handling file caches containing audio files.
 */

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Capacity passed to every AudioCacheMap this service constructs, in the field initializer,
     * onCreate and switchToFile; what the value counts is up to AudioCacheMap.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Static, so maps survive a service restart within the process. It stays null until the first
     * registerCache call, which is why getCache checks for null. The concurrent map allows access
     * from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps; //Association of local files_path/URLs to cache (share across multiple threads/service instances/activities)

    // Receivers for incoming broadcasts
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and is unregistered and reset to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver; //receiver for results of the AudioCacheUpdater service
    /**
     * Set in onCreate; every broadcast helper and every receiver registration uses it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    // notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per showForegroundNotification call and lowered on each final download result;
     * the receivers clamp it to 0 and leave the foreground when it reaches 0.
     */
    private int activeDownloads; //number of downloads keeping the service in the foreground

    /**
     * Lazily created, and reset to null whenever it empties, so every reader checks for null
     * first; as a set, repeated adds of one URI keep a single entry.
     */
    private Set<String> pendingDownloads; //URIs of downloads that are queued or in progress

    /**
     * Empty means no file is current; setCurrentFile then merges the existing map into the target
     * instead of saving it first.
     */
    private String currentFileName = ""; //name of current cache file
    /**
     * Guards startLoader against starting a second load of the same name; receivers act only on
     * results whose name matches it and then clear it to empty. onCreate and onDestroy reset it to
     * empty.
     */
    private String loadingFileName; //name of cache file that is loading
    /**
     * Same guard for startSaver: a repeated request for the name already saving is dropped, and
     * only a saver result with this name is acted upon.
     */
    private String savingFileName; //name of cache file that is saving
    /**
     * When non-empty, the saver receiver starts a load of this name after any save outcome and
     * clears it; startLoader also clears it once that name begins loading.
     */
    private String pendingFileName = ""; //name of cache file that should be loaded when saving is complete

    /**
     * Set only when a SAVED result matches savingFileName; compared with lastChangeTime in
     * hasUnsavedChanges.
     */
    private long lastSaveTime; //last time the current cache was flushed to permanent storage
    /**
     * Stamped by every item status change and after each completed load or merge, so the next
     * conditional save sees unsaved work.
     */
    private long lastChangeTime; //last time an item changed, thereby requiring save

    /**
     * Built once and reused, so progress updates change the same builder and the same
     * notification. It posts to the "audio_cache" channel that onCreate creates on Oreo and later;
     * alerts only once and stays ongoing.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download; startForeground with the same id replaces the
     * shown notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map this service adopts; turns a map's delete result into a DELETED
     * broadcast carrying both paths, or an ERROR broadcast with the localized message naming the
     * remote path.
     */
    private AudioCacheMap.DeleteListener cacheEventListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String fullPath, String remotePath, boolean result)
        {
            if (result)
            {
                broadcastDeleted(fullPath, remotePath);
            }
            else
            {
                broadcastErrorMessage(fullPath, getString(R.string.unable_to_delete_file, remotePath));
            }
        }
    };

    /**
     * Built before onCreate with no status listener attached; onCreate or switchToFile attaches
     * cacheStatusListener before it is used.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheEventListener); //current audio file cache being accessed by the service

    private AudioCacheApi.AudioCacheListener listener; //listener that will handle status changes
    /**
     * Every status change stamps lastChangeTime so a later conditional save will run, sends a
     * STATUS_CHANGE broadcast carrying the state's enum name and the file, and then forwards the
     * change to the optional listener.
     */
    private AudioCacheApi.AudioCacheListener cacheStatusListener = new AudioCacheApi.AudioCacheListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent statusChangeIntent = new Intent();

            statusChangeIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangeIntent.putExtra("com.seltatec.qiara.extra.STATUS", status.name());
            statusChangeIntent.putExtra("com.seltatec.qiara.extra.FILE", filename);
            broadcastManager.sendBroadcast(statusChangeIntent);

            if (listener != null)
            {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    //methods
    public AudioCacheService()
    {
    }

    /**
     * Register a list and its cache map in an internal map. Enforce one list per cache map.
     * @param listFilename local file name or URL of the list to associate
     * @param cacheMap cache map to associate (pass null to clear)
     */
    public static void registerCache(String listFilename, AudioCacheMap cacheMap)
    {
        // Null or empty names are ignored, so they are never stored; a null map removes the entry
        // instead of storing one.
        if ((listFilename != null) && (listFilename.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(listFilename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(listFilename);
                }
            }
        }
    }

    /**
     * Retrieve a cache map used by the specified playlist, if any currently exists.
     * @param listFilename local file name or URL of the list to associate
     * @return existing cache map or null if none
     */
    public static AudioCacheMap getCache(String listFilename)
    {
        // Returns null for a null or empty name, and before any map has ever been registered.
        if ((listFilename != null) && (listFilename.length() > 0) && (cacheMaps != null))
        {
            return cacheMaps.get(listFilename);
        }
        else
        {
            return null;
        }
    }

    /**
     * Mark a playlist as not existing and cache that knowledge.
     * @param context the current context
     * @param filename playlist file path or URL
     */
    private static void markNotFound(Context context, String filename)
    {
        // Writes "notfound_" plus the name as true into the "AudioCacheService" preferences;
        // mergeAndDeleteFile reads the same key to skip files already known to be missing. apply()
        // commits in the background without blocking.
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences notFoundPreferences = context.getSharedPreferences("AudioCacheService", 0);

            if (notFoundPreferences != null)
            {
                SharedPreferences.Editor editor = notFoundPreferences.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save a cache map to disk in a background service.
     * @param filename name of the file being associated. Must be local or a URL associated with a file in the local file store
     * @param cacheMap the cache map to save
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Null or empty names and null maps are ignored, so nothing is saved when no file is
        // current.
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null))
        {
            // Only the file name travels in the intent, so the map is registered under that name
            // first to make it reachable through getCache. A request for a different name replaces
            // savingFileName, after which results for the earlier name no longer match in the
            // saver receiver.
            if (!filename.equals(savingFileName))
            {
                Intent cacheSaverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                registerCache(filename, cacheMap);
                cacheSaverIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
                savingFileName = filename; //only one saver service allowed at a time
                // ContextCompat starts it as a foreground service where the platform requires
                // that, otherwise as an ordinary service.
                ContextCompat.startForegroundService(AudioCacheService.this, cacheSaverIntent);
            }
        }
    }

    /**
     * Loads a cache file only if it isn't already registered.
     * Otherwise, uses the registered cache, merging the current cache into it if required
     * @param filename name of the local file being used or a URL that refers to a cached local file
     * @param queueForSave whether to merge the current cache into the registered one before reassigning
     */
    private void switchToFile(String filename, boolean queueForSave)
    {
        // Two paths. With no registered map, a new empty map becomes current and the file is
        // loaded into the registry; the old current map is dropped without merging. With a
        // registered map, that map is adopted with this service's listeners, after optionally
        // merging the old current map into it. Example: current map holds A and B, "x" is
        // registered with C; switchToFile("x", true) calls mergeFrom on x's map with the A and B
        // map, then x's map becomes current.
        AudioCacheMap existingMap = getCache(filename);

        if (existingMap == null)
        {
            //cache map is newly used and doesn't need to be saved to disk
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheEventListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            // The loader's LOADED result later calls switchToFile again for this name, which then
            // finds the registered map.
            startLoader(filename); //load it into the current cache from disk, if present
        }
        else
        {
            //there is an existing cache, so use it instead of loading from disk
            existingMap.deleteListener = cacheEventListener;
            existingMap.statusListener = cacheStatusListener;

            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if ((queueForSave) && (currentCache != null) && (existingMap != currentCache))
            {
                //merge the current cache contents into the existing one
                existingMap.mergeFrom(currentCache);
            }

            currentCache = existingMap; //use the existing cache
        }

        currentFileName = filename; //flag as current
    }

    /**
     * Load (or reload) a cache from filesystem.
     * @param filename name of the local file being used or a URL that refers to a cached local file
     */
    final void startLoader(String filename)
    {
        // Null or empty names are ignored, and a name equal to loadingFileName is not started
        // again. Unlike the saver, it is started with plain startService because it posts no
        // notification.
        if ((filename != null) && (filename.length() > 0))
        {
            if (!filename.equals(loadingFileName))
            {
                Intent cacheLoaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                cacheLoaderIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
                loadingFileName = filename; //only one loader service allowed at a time
                startService(cacheLoaderIntent); //normal event that doesn't require a status notification bar message

                if (filename.equals(pendingFileName)) //the pending load is now under way
                {
                    pendingFileName = "";
                }
            }
        }
    }

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or while no download is pending, since the set is null then.
     */
    final boolean isPending(String fromUri)
    {
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Both times start at 0, so nothing counts as unsaved until a change occurs. Example: change
     * at 1000 and last save at 900 gives true; a SAVED result at 1200 makes it false until the
     * next change.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    // Broadcast intents
    final void broadcastLoaded(String filename)
    {
        // Every helper below sends a local broadcast with CATEGORY_DEFAULT under the
        // AudioCache.broadcast prefix, so only receivers in this process registered through
        // LocalBroadcastManager get it.
        Intent loadedIntent = new Intent();

        loadedIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, for results that carry no
     * details.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.seltatec.qiara.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String fullPath, String errorMessage)
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.seltatec.qiara.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.seltatec.qiara.extra.FILE", fullPath);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDownloaded(String fromPath, String toPath)
    {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.seltatec.qiara.extra.FROM_URI", fromPath);
        downloadedIntent.putExtra("com.seltatec.qiara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Carries the same extras as DOWNLOADED but a separate action, so listeners can tell a cache
     * hit from a fresh download.
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath)
    {
        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.seltatec.qiara.extra.FROM_URI", fromPath);
        downloadedIntent.putExtra("com.seltatec.qiara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromPath, String toPath)
    {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.seltatec.qiara.extra.FROM_URI", fromPath);
        deletedIntent.putExtra("com.seltatec.qiara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    // Binder
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    // Lifecycle overrides
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast helper use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create notification channel if in Oreo or later
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map if it was cleared or is the shared EMPTY map, so the service always
        // begins with its own usable map.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
        {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheEventListener); //fall back to an internal cache
        }

        // The field initializer cannot attach this listener, so status changes on the first map
        // only start reaching broadcasts here.
        currentCache.statusListener = cacheStatusListener;

        // Register a receiver to continue FileDownloader requests
        if (downloaderReceiver == null)
        {
            // Covers all five FileDownloader result actions that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter("com.seltatec.qiara.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.seltatec.qiara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.seltatec.qiara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.seltatec.qiara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.seltatec.qiara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register a receiver to continue AudioCacheSaver requests
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatec.qiara.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.seltatec.qiara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.seltatec.qiara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the save guard together with registering the receiver, so no earlier name
                // blocks a new save.
                savingFileName = "";
            }
        }

        // Register a receiver to continue AudioCacheLoader requests
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatec.qiara.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.seltatec.qiara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.seltatec.qiara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.seltatec.qiara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the load guard.
                loadingFileName = "";
            }
        }

        // Register a receiver to continue AudioCacheUpdater requests
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatec.qiara.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.seltatec.qiara.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.seltatec.qiara.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so results arriving after this point are no longer handled by this
        // instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just reset to empty, so this save cannot be skipped as a duplicate;
        // it still runs only if changes are unsaved.
        saveCurrentCache(); //write internal cache to disk, if eligible
        // The map may stay in the static registry and be adopted by another instance, so its
        // listeners are detached to stop callbacks into this destroyed service.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // After this, the public query methods return their defaults because they check for a null
        // map.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; START and SET_ITEM only make sure the service is running.
        String command = intent.getAction();
        String fromUri;

        if (command.equals("com.seltatec.qiara.AudioCache.action.START"))
        {
            // do nothing except start
        }
        else if (command.equals("com.seltatec.qiara.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

            // An empty FILENAME extra falls back to the current file; if both are empty,
            // startSaver ignores the request.
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                {
                    filename = currentFileName;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.seltatec.qiara.extra.ONLY_IF_CHANGED", false);

            // Example: with ONLY_IF_CHANGED true and no change since the last matching SAVED
            // result, nothing is saved; without the flag the save always starts.
            if ((!onlyIfChanged) || (hasUnsavedChanges()))
            {
                saveItem(filename);
            }
        }
        else if (command.equals("com.seltatec.qiara.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

            // Same fallback as saving; when both names are empty, startLoader ignores the request.
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                {
                    filename = currentFileName;
                }
            }

            startLoader(filename);
        }
        else if (command.equals("com.seltatec.qiara.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (command.equals("com.seltatec.qiara.AudioCache.action.DOWNLOAD"))
        {
            fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.seltatec.qiara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.seltatec.qiara.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed through to the downloader and sent when a
            // download finishes with AUTOPLAY set.
            PendingIntent notificationIntent = intent.getParcelableExtra("com.seltatec.qiara.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, notificationIntent);
        }
        else if (command.equals("com.seltatec.qiara.AudioCache.action.DELETE"))
        {
            fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new request arrives.
        return Service.START_NOT_STICKY;
    }

    //public interface
    public final void setCurrentFile(String filename)
    {
        // Three cases. The same name as now is a no-op. With no current name, the current map is
        // merged into the target. Otherwise the current map is registered and saved under the old
        // name, then the target is loaded without merging. Example: moving from "a" to "b" starts
        // a save of "a" and then adopts or loads b's map.
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (!filename.equals(currentFileName))
                {
                    if ((currentFileName == null) || (currentFileName.length() <= 0))
                    {
                        //No current file, so merge the current cache into the new one
                        switchToFile(filename, true);
                        // Returning here skips the unmerged switch at the end.
                        return;
                    }

                    //register the current cache and write it to disk before switching
                    registerCache(currentFileName, currentCache);
                    saveItem(currentFileName);
                }
                else
                {
                    return;
                }
            }

            // Also reached directly when currentCache is null, with no save of the old file.
            switchToFile(filename, false);
        }
    }

    /**
     * Request retrieval and caching of a local audio file.
     *
     * @param fromUri File path or URI from which to get the file. URI is converted to a local file path.
     * @return true if the file is already pending, already in cache or queued for download
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent notificationIntent)
    {
        // bug out of download if already pending
        if (isPending(fromUri))
        {
            return true;
        }

        // Find the cached item and exit if not in the cache map
        if ((currentCache == null) || (fromUri == null) || (fromUri.length() == 0))
        {
            return false;
        }

        // bug out if already in cache and not forced to overwrite
        if (!overwrite)
        {
            // A cached flag alone is not enough: if the file is missing on disk, the code falls
            // through and downloads it again.
            if (currentCache.isItemCached(fromUri))
            {
                String toFilename = currentCache.getItemPath(fromUri);

                if ((new File(toFilename)).exists())
                {
                    // Resetting to READY fires the status listener, so observers see the item
                    // settle even though nothing was fetched.
                    currentCache.setItemState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toFilename);
                    return true;
                }
            }
        }

        // bug out if network not available
        if (!NetworkUtils.isNetworkAvailable())
        {
            return false;
        }

        // put a download progress notification in the status bar and show the service as being in the foreground
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The service enters the foreground before the downloader starts; this raises
        // activeDownloads, which a final result in one of the receivers must lower again.
        this.showForegroundNotification(notification);

        // download the file using an intent
        currentCache.setItemState(fromUri, CacheItem.CacheState.QUEUED);
        (new File(currentCache.getCacheDirectory())).mkdirs(); //ensure the cache directory exists so FileDownloader can write
        // The item's file name is stored before getItemPath is called below, so TO_PATH reflects
        // this name.
        String cacheFileName = currentCache.createItemFileName(fromUri);
        currentCache.setItemFileName(fromUri, cacheFileName);

        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);

        downloaderIntent.putExtra("com.seltatec.qiara.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.seltatec.qiara.extra.TO_PATH", currentCache.getItemPath(fromUri));
        downloaderIntent.putExtra("com.seltatec.qiara.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.seltatec.qiara.extra.AUTOPLAY", autoplay);
        // The requesting cache's name comes back with each downloader result, where
        // FileDownloaderReceiver compares it with the then-current file to decide whether to
        // update this map or forward to the updater.
        downloaderIntent.putExtra("com.seltatec.qiara.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.seltatec.qiara.extra.TIMESTAMP", System.currentTimeMillis());

        if (notificationIntent != null)
        {
            downloaderIntent.putExtra("com.seltatec.qiara.extra.AUTOPLAY_INTENT", notificationIntent);
        }

        // Always false here; the overwrite argument only decides whether the already-cached check
        // above is skipped.
        downloaderIntent.putExtra("com.seltatec.qiara.extra.OVERWRITE", false);

        // prevent download of HTML in place of the media file by not accepting text/html responses
        ArrayList<String> unacceptableTypes = new ArrayList<>();

        unacceptableTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.seltatec.qiara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloaderIntent);
        // Marked pending only after the service start is issued; later calls for the same URI then
        // return early.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Changes no state itself; the item's state and the counters change only when
     * FileDownloaderReceiver gets a result for this URI.
     */
    public final void cancelDownload(String fromUri)
    {
        // Find the cached item and exit if not in the cache map
        if ((currentCache == null) || (fromUri == null) || (fromUri.length() == 0))
        {
            return;
        }

        CacheItem.CacheState status = currentCache.getItemState(fromUri);

        // Items in any other state have no downloader work to stop, so nothing is sent.
        if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) //download operation waiting to start or in progress
        {
            Intent downloaderIntent = new Intent("com.seltatec.qiara.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

            downloaderIntent.putExtra("com.seltatec.qiara.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.seltatec.qiara.extra.TIMESTAMP", System.currentTimeMillis());
            downloaderIntent.putExtra("com.seltatec.qiara.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(downloaderIntent);
        }
    }

    //query methods
    public final boolean isItemPresent(String filename)
    {
        // This and the following accessors delegate to the current map and return false,
        // CacheItem.empty() or an empty string once onDestroy has cleared it.
        if (currentCache != null)
        {
            return currentCache.containsItem(filename);
        }

        return false;
    }

    public final boolean isItemCached(String filename)
    {
        if (currentCache != null)
        {
            return currentCache.isItemCached(filename);
        }

        return false;
    }

    public final CacheItem getItemInfo(String filename)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(filename);
        }

        return CacheItem.empty();
    }

    public final String getItemPath(String filename)
    {
        if (currentCache != null)
        {
            return currentCache.getItemPath(filename);
        }

        return "";
    }

    public final String getItemPartPath(String filename)
    {
        if (currentCache != null)
        {
            return currentCache.getItemPartPath(filename);
        }

        return "";
    }

    public final String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getCacheDirectory();
        }

        return "";
    }

    public final void setItemState(String filename, CacheItem.CacheState status)
    {
        if (currentCache != null)
        {
            currentCache.setItemState(filename, status);
        }
    }

    /**
     * Returns true whenever the item was flagged cached, even if its path is empty and nothing was
     * done; returns false without network or when it is not flagged cached.
     */
    public final boolean deleteItem(String fromUri)
    {
        // Find the cached item and exit if not in the cache map
        if ((currentCache == null) || (fromUri == null) || (fromUri.length() == 0))
        {
            return false;
        }

        if (!NetworkUtils.isNetworkAvailable())
        {
            return false;
        }

        // delete the cached item and set the item as not cached if the operation was successful
        if (currentCache.isItemCached(fromUri))
        {
            final String fromKey = fromUri;
            final String toPath = currentCache.getItemPath(fromKey);

            if ((toPath != null) && (toPath.length() > 0))
            {
                File cachedItem = new File(toPath);

                // An existing file is deleted in the background and its result is broadcast later;
                // a missing file only has its flags reset, with no broadcast.
                if (cachedItem.exists())
                {
                    // delete in the background, then broadcast the result
                    AsyncFileDeleter.DeleteCallback callBack = new AsyncFileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onResult(boolean result)
                        {
                            // On success the cached flag is cleared and the state set to READY
                            // before DELETED is sent, so listeners see the updated item.
                            if (result)
                            {
                                currentCache.setItemCached(fromKey, false);
                                currentCache.setItemState(fromKey, CacheItem.CacheState.READY);
                                broadcastDeleted(fromKey, toPath);
                            }
                            else
                            {
                                broadcastErrorMessage(fromKey, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    };

                    AsyncFileDeleter fileDeleter = new AsyncFileDeleter(callBack);

                    fileDeleter.execute(toPath);
                }
                else
                {
                    currentCache.setItemCached(fromKey, false);
                    currentCache.setItemState(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final void setItemSizeAndState(String filename, int sizeInBytes, CacheItem.CacheState status)
    {
        if (currentCache != null)
        {
            currentCache.setItemSizeAndState(filename, sizeInBytes, status);
        }
    }

    public final void setItemSize(String filename, int sizeInBytes)
    {
        if (currentCache != null)
        {
            currentCache.setItemSize(filename, sizeInBytes);
        }
    }

    /**
     * Maps the saved flag onto the item's cached flag.
     */
    public final void setItemFlag(String filename, boolean savedFlag)
    {
        if (currentCache != null)
        {
            currentCache.setItemCached(filename, savedFlag);
        }
    }

    /**
     * Plain download with no overwrite or autoplay and no notification intent.
     */
    public final boolean downloadFile(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Skips names already marked not found in preferences, and the current file, which cannot be
     * merged into itself. The loader is started without touching loadingFileName, so it neither
     * blocks nor is blocked by a normal load; its result takes the MERGE_AND_DELETE branch of the
     * loader receiver.
     */
    public final void mergeAndDeleteFile(String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences notFoundPreferences = getSharedPreferences("AudioCacheService", 0);
            boolean noFileFound = false;

            if (notFoundPreferences != null)
            {
                noFileFound = notFoundPreferences.getBoolean("notfound_" + filename, false);
            }

            if (noFileFound)
            {
                return;
            }

            if (!filename.equals(currentFileName))
            {
                Intent cacheLoaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                cacheLoaderIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
                cacheLoaderIntent.putExtra("com.seltatec.qiara.extra.MERGE_AND_DELETE", true);
                startService(cacheLoaderIntent); //normal event that doesn't require a status notification bar message
            }
        }
    }

    /**
     * Saves the contents of the current cache map to persistent storage using a background service.
     * @param filename name of the file being associated. Must be local or a URL associated with a file in the local file store
     */
    private void saveItem(String filename)
    {
        // Always saves the current map; filename only decides the name it is registered and saved
        // under.
        startSaver(filename, currentCache);
    }

    private void saveCurrentCache()
    {
        // Uses currentFileName, so when no file is current startSaver ignores the call even with
        // unsaved changes.
        if (hasUnsavedChanges()) //only do file I/O if there have been changes
        {
            startSaver(currentFileName, currentCache);
        }
    }

    //service lifecycle methods
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receiver for broadcasts from the saver service that continue to other tasks
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each outcome is honored only when its name equals savingFileName; otherwise a newer
            // save has replaced it and it is ignored.
            String action = intent.getAction();

            if ("com.seltatec.qiara.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFileName))) //if saving request was most recent
                {
                    // The save time is taken when the result arrives, so hasUnsavedChanges turns
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();

                    savedIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the guard before starting the pending load lets a later save of any
                    // name start.
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        startLoader(pendingFileName); //load pending file
                        pendingFileName = ""; //clear this request
                    }
                }
            }
            else if ("com.seltatec.qiara.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFileName))) //if saving request was most recent
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        startLoader(pendingFileName); //load pending file
                        pendingFileName = ""; //clear this request
                    }
                }
            }
            else if ("com.seltatec.qiara.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFileName))) //if saving request was most recent
                {
                    broadcastError();
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        startLoader(pendingFileName); //load pending file
                        pendingFileName = ""; //clear this request
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the cache updater service that continue to other tasks
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles results for downloads that were forwarded here because another cache
            // requested them.
            String action = intent.getAction();

            if ("com.seltatec.qiara.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromKey = intent.getStringExtra("com.seltatec.qiara.extra.KEY");

                if ((fromKey != null) && (fromKey.length() > 0))
                {
                    String toPath = intent.getStringExtra("com.seltatec.qiara.extra.PATH");

                    if (intent.getBooleanExtra("com.seltatec.qiara.extra.AUTOPLAY", false))
                    {
                        PendingIntent notificationIntent = intent.getParcelableExtra("com.seltatec.qiara.extra.AUTOPLAY_INTENT");

                        if (notificationIntent != null)
                        {
                            // A cancelled PendingIntent is ignored, so autoplay failure does not
                            // stop the bookkeeping below.
                            try
                            {
                                notificationIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // do nothing
                            }
                        }
                    }

                    // Only a URI this instance counts as pending changes activeDownloads, which
                    // keeps the counter matched to foreground starts.
                    if (isPending(fromKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromKey);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromKey, toPath);
                        activeDownloads--;

                        // When the last active download ends, the counter is clamped to 0, the map
                        // is saved if changed, and the notification is removed. Example: two
                        // downloads bring it to 2; the first result gives 1 and stays foreground,
                        // the second gives 0 and stops.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        // A result for a URI not pending here is still announced, without touching
                        // the counter.
                        broadcastDownloaded(fromKey, toPath);
                    }
                }
            }
            else if ("com.seltatec.qiara.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromKey = intent.getStringExtra("com.seltatec.qiara.extra.KEY");

                if ((fromKey != null) && (fromKey.length() > 0))
                {
                    // Cancel and error results only release the pending entry and counter; no
                    // broadcast is sent from here.
                    if (isPending(fromKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromKey);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.seltatec.qiara.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromKey = intent.getStringExtra("com.seltatec.qiara.extra.KEY");

                if ((fromKey != null) && (fromKey.length() > 0))
                {
                    if (isPending(fromKey))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromKey);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the file loader service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Loader results come in two kinds: ordinary loads of the current file, and
            // MERGE_AND_DELETE loads started by mergeAndDeleteFile.
            String action = intent.getAction();

            if ("com.seltatec.qiara.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    if (intent.getBooleanExtra("com.seltatec.qiara.extra.MERGE_AND_DELETE", false)) //merge and delete non-current content
                    {
                        // The merge runs only if the loaded map is registered; otherwise nothing
                        // happens and the return below still ends processing.
                        if ((filename.length() > 0) && (!filename.equals(currentFileName)))
                        {
                            AudioCacheMap cacheMap = getCache(filename);

                            if (cacheMap != null)
                            {
                                cacheMap.deleteListener = cacheEventListener;
                                cacheMap.statusListener = cacheStatusListener;

                                // The loaded file's map absorbs the current map and then becomes
                                // current, registered under the current name. Example: current
                                // "new", merging "old": old's map gets new's items, serves as
                                // "new", the file "old" is deleted and marked notfound_old, and
                                // "old" leaves the registry.
                                if ((cacheMap != currentCache) && (currentCache != null))
                                {
                                    cacheMap.mergeFrom(currentCache);
                                }

                                currentCache = cacheMap; //use the (merged) cache map
                                registerCache(currentFileName, currentCache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory; deletion runs in the background and only failure is
                                // reported.
                                File playlistFile = getFileStreamPath(filename);
                                String fullPath = playlistFile.getAbsolutePath();

                                if (playlistFile.exists()) //delete the merged cache file
                                {
                                    MergedCacheDeleteCallback callBack = new MergedCacheDeleteCallback(AudioCacheService.this, fullPath);

                                    AsyncFileDeleter fileDeleter = new AsyncFileDeleter(callBack);

                                    fileDeleter.execute(fullPath);
                                }

                                // Marking not found makes later mergeAndDeleteFile calls for this
                                // name return at once.
                                markNotFound(AudioCacheService.this, filename);

                                // Clean up from the cache map
                                if ((filename.length() > 0) && (cacheMaps != null))
                                {
                                    cacheMaps.remove(filename); //reclaim memory
                                }

                                // Stamped so the merged map counts as unsaved and is written at
                                // the next conditional save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }

                            return;
                        }
                    }
                    else
                    {
                        // Ordinary loads apply only to the current file; a result for a file that
                        // is no longer current is ignored and leaves loadingFileName set.
                        if (filename.equals(currentFileName))
                        {
                            // Passing true merges whatever the current map held meanwhile into the
                            // freshly loaded map before adopting it.
                            switchToFile(filename, true);

                            if (filename.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.seltatec.qiara.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

                if ((filename != null) && (filename.equals(loadingFileName))) //if loading request was most recent
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.seltatec.qiara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

                // For merge loads a missing file is recorded in preferences rather than reported
                // as an error.
                if (intent.getBooleanExtra("com.seltatec.qiara.extra.MERGE_AND_DELETE", false)) //merge and delete non-current content
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFileName))) //if loading request was most recent, indicate an error
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.seltatec.qiara.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");

                // Merge loads fail silently; only the most recent ordinary load reports an error.
                if ((!intent.getBooleanExtra("com.seltatec.qiara.extra.MERGE_AND_DELETE", false))
                        && (filename != null) && (filename.equals(loadingFileName))) //if loading request was most recent, indicate error
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the file downloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Compared with the file current now, which may differ from the one current when the
            // download started.
            String cacheFileName = intent.getStringExtra("com.seltatec.qiara.extra.AUDIO_CACHE_FILENAME"); //cache whose list requested this file
            boolean fileNameMatches = ((cacheFileName != null) && (cacheFileName.equals(currentFileName)));

            if ("com.seltatec.qiara.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Every action is handled when the requesting cache is current or the current
                    // map holds the URI; currentCache is never null here because onDestroy
                    // unregisters this receiver first.
                    if ((fileNameMatches) || (currentCache.containsItem(fromUri)))
                    {
                        String toPath = intent.getStringExtra("com.seltatec.qiara.extra.TO_PATH");

                        currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Also marks downloads as pending when they were not started through
                        // download() in this instance.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.seltatec.qiara.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.seltatec.qiara.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.seltatec.qiara.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((fileNameMatches) || (currentCache.containsItem(fromUri)))
                    {
                        String toPath = intent.getStringExtra("com.seltatec.qiara.extra.TO_PATH");

                        currentCache.setItemCached(fromUri, true); //flag the newly downloaded file as cached
                        currentCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.seltatec.qiara.extra.AUTOPLAY", false))
                        {
                            PendingIntent notificationIntent = intent.getParcelableExtra("com.seltatec.qiara.extra.AUTOPLAY_INTENT");

                            if (notificationIntent != null)
                            {
                                try
                                {
                                    notificationIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the URI leaves the set below, otherwise isPending would
                        // always be false here.
                        boolean isPendingDownload = fileNameMatches || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (isPendingDownload)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A file requested by another cache is forwarded to the updater with the
                    // original extras plus KEY and PATH; the updater's result returns through
                    // AudioCacheUpdaterReceiver. This runs even if the current map also holds the
                    // URI.
                    if (!fileNameMatches)
                    {
                        // update the cache that requested this file through the updater service
                        String toPath = intent.getStringExtra("com.seltatec.qiara.extra.TO_PATH");

                        if ((cacheFileName != null) && (cacheFileName.length() > 0)
                                && (fromUri != null) && (fromUri.length() > 0)
                                && (toPath != null) && (toPath.length() > 0))
                        {
                            Intent updaterIntent = new Intent("com.seltatec.qiara.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.seltatec.qiara.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.seltatec.qiara.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.seltatec.qiara.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

                // Each handled action returns, so no later branch sees the same intent.
                return;
            }

            if ("com.seltatec.qiara.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((fileNameMatches) || (currentCache.containsItem(fromUri)))
                    {
                        long progress = intent.getLongExtra("com.seltatec.qiara.extra.PROGRESS_BYTES", 0);
                        long maxProgress = intent.getLongExtra("com.seltatec.qiara.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String filePath = intent.getStringExtra("com.seltatec.qiara.extra.TO_PATH");

                        // Strips the directory, trying '/' first and then '\\'. Example:
                        // "/data/cache/abc.mp3" has its last '/' at 11, so the substring from 12
                        // gives "abc.mp3".
                        if (filePath != null)
                        {
                            fileName = filePath;

                            int dirPos = fileName.lastIndexOf('/');

                            if (dirPos < 0)
                            {
                                dirPos = fileName.lastIndexOf('\\');
                            }

                            if (dirPos >= 0)
                            {
                                dirPos++;
                                fileName = fileName.substring(dirPos); //extract just the file name portion
                            }
                        }

                        // Reuses the shared builder and the foreground notification id, so this
                        // updates the existing notification; TOTAL_BYTES defaults to 0 when
                        // missing.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) maxProgress, (int) progress, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }


            if ("com.seltatec.qiara.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && ((fileNameMatches) || (currentCache.containsItem(fromUri))))
                {
                    currentCache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);

                    // Same counter release as in the DOWNLOADED branch: counted only when the
                    // requesting cache is current or the URI is pending.
                    if (fileNameMatches || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.seltatec.qiara.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.seltatec.qiara.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && ((fileNameMatches) || (currentCache.containsItem(fromUri))))
                {
                    currentCache.setItemState(fromUri, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("com.seltatec.qiara.extra.ERROR_MESSAGE");

                    // A downloader message is passed on with the URI; without one, the generic
                    // error with an empty file is sent.
                    if ((message != null) && (message.length() > 0))
                    {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.seltatec.qiara.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.seltatec.qiara.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.seltatec.qiara.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (fileNameMatches || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }
}
