/*
 * Runs playlist work on the IntentService worker thread. Load intents read a playlist file and
 * check its age. Expand intents build a larger playlist from four string-array resources, carrying
 * over the current playlist's metadata. Save intents write the current playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can poll it through the static helpers, and each outcome goes out as a local
 * broadcast. Cancel intents are caught on the main thread in onStartCommand, which sets volatile
 * flags that the worker checks between steps.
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
 * <code>IntentService</code> that takes care of loading and expanding playlists.
 *
 */
public class Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
        extends IntentService
{
	/**
	 * Loader or writer of the current load or save. onDestroy and onStartCommand run on the main
	 * thread and flag it to stop while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Expander of the latest expand. It stays set after that intent ends, so the cancellation
	 * check after a later load also looks at it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand; nothing in this class resets it, so it holds for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by updateStatus; error and not-loaded broadcasts
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1597810874_ba27bc0dbd_PlaylistManager()
	{
		super(Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.class.getSimpleName());
	}
	
	private static final String ACTION_LOAD =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.seltatec.qiara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.seltatec.qiara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.seltatec.qiara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.seltatec.qiara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.seltatec.qiara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.seltatec.qiara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.seltatec.qiara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.seltatec.qiara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.seltatec.qiara.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives any one service instance and lets a later expand or save intent work
	 * on what an earlier load produced.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reads the status persisted by putStatus, so callers outside the service can query it without
	 * binding. The stored text must be a PlaylistStatus constant name, which is all updateStatus
	 * writes; with nothing stored the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// An expand in progress also counts as loading, since it replaces the current playlist.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// An expand also counts as saving, since it may end in savePlaylist when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 turns off the staleness test in loadPlaylist, so a file loaded from this intent is
	 * accepted however old.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Same prefix as the action and broadcast names, so receivers can build those names; the extra
	 * keys use a shorter prefix and do not start with it.
	 */
	static public String getPackagePrefix() {
		return "com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.";
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper sends through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save whose status is SAVING is left to run; a load, or a write while the status is
		// something else, is told to stop at once.
		if (status != PlaylistStatus.SAVING
			&& playlistFile != null
			&& (playlistFile.isLoading()
				|| playlistFile.isSaving()))
				playlistFile.cancelMode =
						Playlist.PlaylistFile.LoaderCancelMode.CANCEL_IMMEDIATELY;
		// The expander is cancelled only while pending or running; a finished one is left alone.
		if (expander != null && (expander.isPending()
			|| expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the file is touched, so isLoading reports true
				// during the whole read.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day (24*60*60*1000 = 86,400,000 ms); createLoadIntent
				// always sets 0 instead.
				long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null  &&  !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: even a loaded playlist is dropped if the
					// service, the loader or a leftover expander carries a cancel flag.
					if (cancelled
							|| (playlistFile != null
								&& playlistFile.isCancelled())
							|| (expander != null
								&& expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);					
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Must come before broadcastPlaylistLoaded, which reads the id from the
						// current playlist.
						setCurrentPlaylist(playlist);
						broadcastPlaylistLoaded(filename);
					}
					else
					{
						// Reached when loadPlaylist returned null without a cancel; the status
						// sent tells why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename ends as an error without any file access.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				boolean savedAfterExpanding = false;
				if (Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.getCurrentPlaylist() != null)
				{
					// Kept aside so the error broadcasts below can still name the playlist when
					// expansion fails.
					playlistId = Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.getCurrentPlaylist().id;
					// A missing extra gives 0, so each of the four IDs must be supplied and name a
					// string array for getStringArray to succeed.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has been reported.
					savedAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// The cancel flag is checked before the resource arrays are read, and the
					// early return skips all the work below.
					if (this.cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
								.getCurrentPlaylist()
								.id);
						return;
					}
					else if (Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
							.getCurrentPlaylist() != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Seeded with the current id and title; creator, location, annotation
							// and image are copied next, so the expanded playlist keeps the
							// current one's metadata.
							expander = new Playlist.PlaylistExpander(
									Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
									.getCurrentPlaylist().id,
									Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
									.getCurrentPlaylist().title);
							if (expander != null)
							{
								String[] pathsAndQueries = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.creator = Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
										.getCurrentPlaylist().creator;
								expander.location = Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
										.getCurrentPlaylist().location;
								expander.annotation = Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
										.getCurrentPlaylist().annotation;
								expander.image = Audioplayer_1597810874_ba27bc0dbd_PlaylistManager
										.getCurrentPlaylist().image;
								playlist = expander.addTracks(pathsAndQueries, 
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel from onStartCommand during addTracks shows up here, and any built
					// result is discarded.
					if (expander != null
							&& expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						// Order matters: the audio service is told first, then the static playlist
						// is replaced, the broadcast reads its id, and the optional save writes
						// it.
						AudioService.onPlaylistExpanded(playlist);
						setCurrentPlaylist(playlist);
						broadcastPlaylistExpanded();
						if (savedAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist to expand, so neither filename nor playlist id
					// is known.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever static playlist exists; savePlaylist reports ERROR_SAVING if
				// there is none or no filename.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
				// Cancelling is handled in onStartCommand()
				;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker. If it were
			// queued like other intents, the cancel would arrive only after the running work had
			// ended.
			if (Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.cancelMode =
							Playlist.PlaylistFile.LoaderCancelMode.CANCEL_IMMEDIATELY;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only on a FRESH load; cancelled, failed, stale or missing files give
	 * null, with the status set to match.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the age.
				long timeLoadStart = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
					&& !playlistFile.hasFailed())
				{
					// Example: timestamp 100,000 and load start 200,000 give age 100,000, which is
					// fresh under the one-day default but stale with a max of 50,000. A negative
					// age, with the timestamp ahead of the clock, is also stale.
					long ageMilliSecs = timeLoadStart
							- playlistFile.timestamp;
					if (maxAgeMillis > 0
						&& (ageMilliSecs < 0
							|| ageMilliSecs > maxAgeMillis))
						updateStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistFile.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null
				|| "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile lets onDestroy see the write through isSaving.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		try
		{
			playlistFile.write(this, filename);
			
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
			// This return skips the error reporting below, which only an IOException reaches.
			return;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the worker thread, so a readStatus right after this call
	 * sees the new value.
	 */
	private void putStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(statusKey, status.name());
				edit.commit();
			}
		}
	}
	
	private void updateStatus(PlaylistStatus status)
	{
		// The field and preferences are set together, so broadcasts and readStatus agree.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Requires setCurrentPlaylist to have run first, since the id is read from the current
		// playlist.
		intent.putExtra(EXTRA_PLAYLIST_ID,
				getCurrentPlaylist()
				.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID,
				getCurrentPlaylist()
				.id);
		broadcastManager.sendBroadcast(intent);
	}
	
}
