/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. Each request moves a PlaylistStatus that is kept in a
 * field and also written to private shared preferences, so the static query helpers can read it
 * without a service instance. Loaded or expanded playlists are stored in a static field that
 * outlives the service instance and are also handed to AudioService. Cancel requests are caught in
 * onStartCommand on the calling thread, so they can reach a load or expansion already running on
 * the worker.
 */
package com.seltatec.qiara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks in
 * a service on a separate handler thread.
 */
public class Audioplayer_1597811810_c1b9ae7191_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names start with this longer prefix, while the extras below use
     * ACTION_TEMPLATE_PREFIX, so the two sets of keys do not share a prefix.
     */
    private static final String ACTION_PREFIX = "com.seltatec.qiara.Audioplayer_1597811810_c1b9ae7191.PlaylistManager.";
    private static final String ACTION_TEMPLATE_PREFIX = "com.seltatec.qiara.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_TEMPLATE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The only preference key the status is stored under; persistStatus writes it and readStatus
     * reads it.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    
    private static String NAME_PREFIX = "com.seltatec.qiara.Audioplayer_1597811810_c1b9ae7191.";
    /**
     * Both persistStatus and readStatus open this preferences file, so the two must keep using the
     * same name.
     */
    private static String SHARED_PREFS_FILE =  NAME_PREFIX + "PlaylistManager";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static so getCurrentPlaylist and setCurrentPlaylist work without an instance; it is replaced
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can cancel an expansion
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put its
     * name into their extras, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate, which runs before any intent reaches the worker thread.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that makes this service load the specified Playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class sends the intent to this service, and ACTION_LOAD selects
        // the load branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597811810_c1b9ae7191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, recording the reason in
     * the status; only a fresh, complete load returns a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {
            try {
                // The clock is read before opening, so time spent in load() does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load that did not fail sets no status here; onHandleIntent sees
                // playlistFile.isCancelled() and sets CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAge 1000 and a file written 2000 ms before now, age is 2000
                    // and the result is STALE. A timestamp later than now gives a negative age,
                    // which also counts as STALE. A maxAge of 0 skips both checks.
                    if (0 < maxAge && (0 > age || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    newPlaylist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it as
                    // current and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored text must be an exact
     * PlaylistStatus name, which persistStatus writes with name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (null != sp && sp.contains(STATUS_PREF_KEY)) {
            String status = sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    public Audioplayer_1597811810_c1b9ae7191_PlaylistManager() {
        super(Audioplayer_1597811810_c1b9ae7191_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Every action and broadcast name of this class starts with this prefix, so outside code can
     * build the same names from it.
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Valid input with a successful write returns early after the saved broadcast. A null
     * playlist, a null or empty filename, or an IOException falls through to the shared
     * ERROR_SAVING path.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (null != playlistToSave && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (null == playlistFile) return;
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast reads the status field, which setStatus has just set to
        // ERROR_SAVING.
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so the worker's copy and what readStatus
     * reports elsewhere stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_PREF_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the caller
                // goes on to send its broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) notificationIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * These static checks read the persisted status rather than the instance field, so they work
     * from any component with a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // A load is stopped at once, but a save in progress is left running so the file is not cut
        // off part way through writing.
        if (PlaylistStatus.SAVING != status && null != playlistFile && (playlistFile.isLoading() || playlistFile.isSaving())) playlistFile.cancelMode = Playlist.PlaylistFile.LoaderCancelMode.CANCEL_IMMEDIATELY;
        if (null != expander && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the moment the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to 86400000 ms, i.e. 24 hours;
                // createLoadIntent always sends 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Any of the three cancel sources marks the load as cancelled, even if a playlist
                // was read. expander is a field, so it may still hold an earlier expand request's.
                if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != newPlaylist) {
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist get the new one.
                    setCurrentPlaylist(newPlaylist);
                    notificationIntent.putExtra(EXTRA_FILENAME, filename);
                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                } else { 
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND as set in loadPlaylist.
                    notificationIntent.putExtra(EXTRA_STATUS, status.name());
                    notificationIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notificationIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copying the static field once means the null check and every later use see the
                // same playlist, even if setCurrentPlaylist is called from another thread
                // meanwhile.
                final Playlist localCurrentPlaylist = currentPlaylist;
                if (null == localCurrentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Taken before expanding, so the error broadcasts below name the playlist this
                // request started from.
                final String origPlaylistId = localCurrentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here; a null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localCurrentPlaylist.id);
                    return;
                } else if (null != localCurrentPlaylist) {
                    Resources resources = this.getResources();
                    if (null != resources) {
                        expander = new Playlist.PlaylistExpander(localCurrentPlaylist.id, localCurrentPlaylist.title);
                        if (null != expander) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = localCurrentPlaylist.description;
                            expander.album = localCurrentPlaylist.album;
                            expander.artist = localCurrentPlaylist.artist;
                            expander.artwork = localCurrentPlaylist.artwork;
                            // The four resource arrays are read in full and passed together to
                            // addTracks, and build() produces the expanded playlist.
                            newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If the expander was cancelled, the request reports CANCELLED_EXPANDING even when
                // build() returned a playlist.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                } else if (null != newPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                    // Saving happens only after the expanded broadcast, so listeners get the
                    // playlist even if the save fails; savePlaylist sends its own saved or error
                    // broadcast.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist, savePlaylist sets ERROR_SAVING and broadcasts
                // an error instead of writing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach work the
        // worker thread is already doing instead of waiting behind it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistFile) playlistFile.cancelMode = Playlist.PlaylistFile.LoaderCancelMode.CANCEL_IMMEDIATELY;
            if (null != expander) expander.cancel();
            // Asks the service to stop, which leads to onDestroy and its own cancellation of any
            // file or expander still running.
            this.stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, but onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
