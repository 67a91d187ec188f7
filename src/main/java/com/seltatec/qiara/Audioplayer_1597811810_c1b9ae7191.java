/*
 * Builds the player screen in code: a play-state line, a track-info line and a one-column list of
 * the current playlist. On create it registers for the playlist manager's and the audio service's
 * local broadcasts, then asks the manager to load the saved playlist. Picking a row starts a
 * TrackRequest with the callback from createTrackCallback. The track result then goes to
 * readTrackInfo, which reads the tag off the main thread while dialog 3 shows progress, and hands
 * the outcome to a handler on the main thread. Subclasses change the callback and the info text
 * through createTrackCallback and describeTrack.
 */
package com.seltatec.qiara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks, the picked track's info and whether it plays.
 */
public class Audioplayer_1597811810_c1b9ae7191 extends Activity
{
    /**
     * The name used both to load the playlist on create and to save the built-in playlist after it
     * is expanded.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";

    String lastErrorMessage; //why the last picked track could not be loaded

    // the picked track's info, as dialog 2 shows it
    String trackName = "";
    String trackPerformer = "";
    String trackTitle = "";
    String trackLyrics = "";
    String trackArtworkUrl = "";
    int trackDuration;
    boolean trackInfoShown;

    private AudioItem currentTrack; //the track whose info was read last
    /**
     * The adapter's rows, replaced in full by each loaded or expanded broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter trackAdapter = new TrackAdapter();
    private TextView playerStateView;
    private TextView trackInfoView;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shows each playlist that the playlist manager loads or expands. When none could be loaded,
     * as on the first run, the built-in playlist is expanded and saved for the next start.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LocalBroadcastManager delivers on the main thread, so the views and the list can be
            // updated here directly.
            String action = intent.getAction();

            if (Audioplayer_1597811409_abfae7b5ee_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // An empty playlist is set before the expand request. If the manager answers with
                // an EXPANDED broadcast, the last branch shows it.
                Audioplayer_1597811409_abfae7b5ee_PlaylistManager.setPlaylist(new Playlist());
                startService(new Intent(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.ACTION_EXPAND, null,
                        context, Audioplayer_1597811409_abfae7b5ee_PlaylistManager.class)
                        .putExtra(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.EXTRA_FILES_RES_ID, R.array.builtin_files)
                        .putExtra(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.builtin_titles)
                        .putExtra(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.builtin_descriptions)
                        .putExtra(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.builtin_track_types)
                        .putExtra(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            }
            else if (AudioService.BROADCAST_STATE_CHANGED.equals(action))
            {
                refreshPlayerState();
            }
            else
            {
                // Given the filter, this branch handles only loaded and expanded playlists.
                // Refilling the same list the adapter reads is why notifyDataSetChanged is enough.
                tracks.clear();
                tracks.addAll(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.getPlaylist().items);
                trackAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout screen = new LinearLayout(this);
        RecyclerView trackList = new RecyclerView(this);

        screen.setOrientation(LinearLayout.VERTICAL);
        playerStateView = new TextView(this);
        trackInfoView = new TextView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(trackAdapter);
        screen.addView(playerStateView);
        screen.addView(trackInfoView);
        // Height 0 with weight 1 lets the list take all the height left below the two text lines.
        screen.addView(trackList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);
        // Shows the current state at once, since the service may already be playing and no
        // broadcast has arrived yet.
        refreshPlayerState();

        IntentFilter filter = new IntentFilter(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

        filter.addAction(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioService.BROADCAST_STATE_CHANGED);
        // Broadcasts that carry the DEFAULT category need it in the filter, while those with no
        // category, such as STATE_CHANGED, match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the load request starts, so the load result can't
        // arrive unheard.
        broadcastManager.registerReceiver(receiver, filter);
        startService(Audioplayer_1597811409_abfae7b5ee_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering stops broadcasts from reaching the views of a destroyed screen.
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Loads the picked track; its callback goes on to read the track's info.
     */
    final void pickTrack(AudioItem item)
    {
        // The callback keeps the item, so the result is paired with the track that was picked.
        new TrackRequest(item.location, createTrackCallback(item)).start();
    }

    TrackRequest.ResultCallback createTrackCallback(AudioItem item)
    {
        return new TrackLoadCallback(this, item);
    }

    final void onTrackLoaded(AudioItem item, TrackResult result)
    {
        readTrackInfo(item, result, new TrackInfoLoadCallback(this, item), new TrackInfoFallbackTask(this, item), new UnableToGetTrackInfoTask(this));
    }

    /**
     * Shows dialog 3 while the track's tag is read on a worker thread, then runs on the main
     * thread the callback for a tag, the task for no tag or the task for a tag that can't be read.
     */
    final void readTrackInfo(AudioItem item, final TrackResult result, final TrackInfoCallback infoCallback,
                             final Runnable noTagTask, final Runnable unreadableTagTask)
    {
        // Set before the read, because the handlers' onStartPlay plays currentTrack.
        currentTrack = item;
        showDialog(3);
        // The tag is parsed on a plain thread; each handler is posted with runOnUiThread because
        // it touches views and dialogs.
        new Thread(() -> {
            try
            {
                // Parses result.data and throws the mp3agic exceptions caught below.
                TrackInfo info = new TrackInfo(result.data);

                runOnUiThread(() -> infoCallback.onComplete(info));
            }
            catch (NoSuchTagException e)
            {
                runOnUiThread(noTagTask);
            }
            catch (UnsupportedTagException | InvalidDataException e)
            {
                runOnUiThread(unreadableTagTask);
            }
        }).start();
    }

    final void onStartPlay()
    {
        // Reads currentTrack, so this must follow readTrackInfo; before the first pick
        // currentTrack is null.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, currentTrack.location));
    }

    final void refreshPlayerState()
    {
        playerStateView.setText(AudioService.isPlaying() ? R.string.playing : R.string.stopped);
    }

    final void updateTrackInfo()
    {
        trackInfoView.setText(describeTrack());
    }

    String describeTrack()
    {
        return getString(R.string.track_details, trackName, trackPerformer, trackTitle, trackDuration, trackLyrics);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog builds each id only once and then reuses it, so onPrepareDialog also sets the
        // message for later showings.
        if (id == 2)
        {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(describeTrack())
                    .setPositiveButton(android.R.string.ok, null).create();
        }

        if (id == 3)
        {
            // The handlers remove this dialog instead of dismissing it, so each read builds a new
            // one.
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.loading_track_info));
            return progressDialog;
        }

        // Any other id falls back to Activity, which returns null.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is cached after its first build, so each showing refreshes the message here
        // from describeTrack.
        if (id == 2)
        {
            ((AlertDialog) dialog).setMessage(describeTrack());
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TextView trackView = new TextView(parent.getContext());

            // Padding is in pixels, not dp.
            trackView.setPadding(24, 24, 24, 24);
            // Anonymous subclass because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(trackView)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            AudioItem item = tracks.get(position);

            ((TextView) holder.itemView).setText(item.title);
            // The listener captures the item bound to this row at bind time.
            holder.itemView.setOnClickListener(view -> pickTrack(item));
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
