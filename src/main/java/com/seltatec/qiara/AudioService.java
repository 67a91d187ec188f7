/*
 * Plays one track at a time with MediaPlayer. Each PLAY command releases the previous player,
 * prepares the new location synchronously on the main thread and starts it. The playing flag and
 * the playlist are static, so screens can read them without binding. Each change of the flag is
 * broadcast locally as STATE_CHANGED. Playback stops when the track completes, the load fails or
 * the service is destroyed.
 */
package com.seltatec.qiara;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the picked track. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service
{
    static final String ACTION_PLAY = "com.seltatec.qiara.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.seltatec.qiara.AudioService.extra.LOCATION";
    static final String BROADCAST_STATE_CHANGED = "com.seltatec.qiara.AudioService.broadcast.STATE_CHANGED";

    private static volatile Playlist playlist; //the playlist that tracks are picked from
    private static volatile boolean playing;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loadedPlaylist)
    {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        playlist = expandedPlaylist;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    static boolean isPlaying()
    {
        return playing;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction()))
        {
            play(intent.getStringExtra(EXTRA_LOCATION));
        }

        // With START_NOT_STICKY, a killed process doesn't restart the service with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String location)
    {
        // Releasing first means only one player is alive when a new track is picked during
        // playback.
        if (player != null)
        {
            player.release();
        }

        player = new MediaPlayer();
        // The listener is set before start, so a completed track always clears the flag.
        player.setOnCompletionListener(completedPlayer -> setPlaying(false));

        try
        {
            player.setDataSource(location);
            // prepare blocks the calling thread, here the main thread, until the source is ready.
            player.prepare();
            player.start();
            setPlaying(true);
        }
        catch (IOException e)
        {
            // A failed load is still broadcast, so screens show the track as stopped.
            setPlaying(false);
        }
    }

    /**
     * Tells the screens, which show whether a track plays.
     */
    private void setPlaying(boolean isPlaying)
    {
        playing = isPlaying;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE_CHANGED));
    }

    @Override
    public void onDestroy()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }

        // Broadcasts stopped even if nothing ever played.
        setPlaying(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
