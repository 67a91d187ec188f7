/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, adding tracks
 * from resource string arrays to the current playlist (expanding), and saving a playlist to a
 * file. Every step is recorded through setStatus, which also persists the status to
 * SharedPreferences, so the static getStatus and isXxx helpers can report progress without a
 * running service. Results go out as local broadcasts. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE later read. ACTION_CANCEL is
 * taken in onStartCommand before the queue is reached, and cancels whatever loader or expander is
 * active.
 */
package com.seltatec.qiara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597811409_abfae7b5ee_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets every action and broadcast name be built by plain concatenation.
     */
    private final static String ACTION_PREFIX = "com.seltatec.qiara.Audioplayer_1597811409_abfae7b5ee.PlaylistManager.";

    private final static String EXTRA_PREFIX = "com.seltatec.qiara.PlaylistManager.extra.";
    
    /**
     * The prefix with its trailing dot removed, e.g. "...PlaylistManager." becomes
     * "...PlaylistManager", names the preferences file that holds the status.
     */
    private final static String SHARED_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * The text after the last dot of EXTRA_STATUS, i.e. "STATUS", is the preferences key for the
     * persisted status name.
     */
    final static String SETTING_STATUS = EXTRA_STATUS.substring(
            EXTRA_STATUS.lastIndexOf('.') + 1);
    
    /**
     * Static, so it outlives each service instance. It is replaced by the loaded and expanded
     * broadcast helpers and by setPlaylist, and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Volatile because onCancel writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last persisted status. It is sent in error and not-loaded broadcasts
     * and checked by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    
    /**
     * Holds the most recent reader or writer, since loadPlaylist and savePlaylist both replace it.
     * onCancel and onDestroy act on whichever one is current.
     */
    private volatile Playlist.PlaylistFile loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * staleTime is above 0, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, 
                context, Audioplayer_1597811409_abfae7b5ee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
     * was cancelled without an exception, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long staleTime) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began rather
                // than from when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed() ) {
                    
                    // Example: with staleTime 86,400,000, a timestamp 1,000 ms before now gives
                    // age 1,000 and loads as FRESH; a timestamp after now gives a negative age and
                    // is STALE.
                    long age = now - loader.timestamp;
                    
                    // A positive staleTime rejects files that are too old or dated in the future
                    if ( staleTime > 0 && (age < 0 || age > staleTime)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here; the broadcast and the update
                        // of currentPlaylist come later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if ( loader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, not the instance field, so the answer holds across service
     * instances. With no stored key it returns UNKNOWN; valueOf accepts the stored name because
     * setStatus always writes an enum name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences settings = 
                contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(SETTING_STATUS)) {
            String statusString = settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    
    /**
     * True only while an expansion is persisted as running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        if ( getStatus(contextWrapper) == PlaylistStatus.EXPANDING ) {
                isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Lets callers avoid starting a load while another load or an expansion is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /**
     * Lets callers see that the playlist file may be being written, either directly or by an
     * expansion that saves afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    public Audioplayer_1597811409_abfae7b5ee_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1597811409_abfae7b5ee_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is left alone so an active save can finish. Otherwise a loader
        // still loading or saving is told to stop at once.
        if ( status != PlaylistStatus.SAVING &&
                loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
            loader.cancelMode = Playlist.PlaylistFile.LoaderCancelMode.CANCEL_IMMEDIATELY;
        }
        if ( expander != null && (expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent takes queued intents one at a time. A cancel therefore reaches a running
        // load or expansion here instead of waiting behind it. The intent is still passed to
        // super, so it is queued and later hits the empty ACTION_CANCEL branch.
        if ( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                onCancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any file access, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24*60*60*1000 = 86,400,000 ms (one day) are
                // treated as stale.
                final long staleTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        24*60*60*1000);

                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, staleTime);
                    
                    // Any of the three cancellation signals wins, replacing the status set by
                    // loadPlaylist with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist == null) {
                            // The broadcast carries the status loadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            broadcast_PLAYLIST_NOT_LOADED(filename);
                        }
                        else {
                            broadcast_PLAYLIST_LOADED(playlist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Taken as a local so a later change to the static field cannot swap the source
                // partway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveExpandedPlaylist = false;
                // Saving is only considered when the filename is not empty. A null filename gets
                // past this test and is then turned down by savePlaylist with ERROR_SAVING.
                if (! "".equals(filename)) {
                    saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;
                
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes the source's id, name, title, items, description
                        // and options. addTracks then adds tracks from the four resource arrays
                        // and build returns the expanded playlist.
                        expander = new Playlist.PlaylistExpander(playlistId, sourcePlaylist.name);
                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = sourcePlaylist.title;
                            expander.items = sourcePlaylist.items;
                            expander.description = sourcePlaylist.description;
                            expander.options = sourcePlaylist.options;
                            
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Cancellation is checked first, so a playlist built before the cancel arrived is
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    // Order: status EXPANDED, AudioService notified, currentPlaylist replaced
                    // inside the broadcast helper, and only then the optional save, which moves
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcast_PLAYLIST_EXPANDED(playlist);
                    if ( saveExpandedPlaylist) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand which will be triggered before
                // onHandleIntent()
            }
        }        
    }
    
    /**
     * Runs on the main thread. It only raises flags; the worker sees them through the cancelled
     * field and the isCancelled checks in onHandleIntent.
     */
    private void onCancel() {
        cancelled = true;
        if (loader != null) {
            loader.cancelMode = Playlist.PlaylistFile.LoaderCancelMode.CANCEL_IMMEDIATELY;
        }
        if (expander != null) {
            expander.cancel();
        }        
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus called right after this sees the new value.
        saveStatus(SETTING_STATUS, status);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
        
        final SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status always travels with the error, and filename and playlist id are added
        // only when known, so receivers must allow for either one being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        
        if ( playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // The status becomes SAVING before the writer replaces loader, so onDestroy will not cut
        // short this write.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcast_PLAYLIST_EXPANDED(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sendBroadcast, so a receiver that calls getPlaylist gets the expanded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcast_PLAYLIST_LOADED(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers reading getPlaylist see the playlist that was just
            // loaded.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcast_PLAYLIST_NOT_LOADED(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of sending tells receivers the reason the load produced no
        // playlist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
