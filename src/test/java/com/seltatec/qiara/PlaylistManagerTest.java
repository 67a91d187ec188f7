/*
 * Tests the playlist manager services through their intents. Each test builds an intent, has the
 * Host start it and run it to the end, and then checks which local broadcasts were sent, in what
 * order and with which extras, together with the status stored in SharedPreferences and the
 * current playlist held by the manager and by AudioService. Playlist files are written by hand, in
 * JSON or deliberately broken, and dated with setLastModified to test the age limit. roundTrip
 * repeats the expand, save and load sequence against the two other manager classes, which share
 * the extras but have their own action prefixes.
 */
package com.seltatec.qiara;

import static com.seltatec.qiara.Audioplayer_1597811409_abfae7b5ee_PlaylistManager.*;
import static com.seltatec.qiara.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The playlist managers run as Android runs them (see Host); results are read from their local
 * broadcasts, their stored status and their current playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final Class<Audioplayer_1597811409_abfae7b5ee_PlaylistManager> MANAGER = Audioplayer_1597811409_abfae7b5ee_PlaylistManager.class;
    /**
     * One hour in milliseconds, the unit of EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long HOUR = 3600000;

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got since send last cleared the list, in order of receipt.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        // A filter rejects an intent that has a category it doesn't list, so adding DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED})
        {
            filter.addAction(action);
        }
        // Registered before each test and removed after it, so only broadcasts from this test's
        // services are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Starts the intent, runs it to the end and checks which broadcasts it sent; returns the first.
     */
    private Intent send(Intent intent, String... actions) throws InterruptedException
    {
        // Cleared first so that the comparison covers only what this intent caused.
        broadcasts.clear();
        app.startService(intent);
        host.run();
        // The comparison is exact: a missing, extra or reordered broadcast fails the test.
        assertEquals(Arrays.asList(actions), broadcasts.stream().map(Intent::getAction).collect(Collectors.toList()));
        // Every caller expects at least one action, so the list isn't empty here.
        return broadcasts.get(0);
    }

    private Intent load(String filename, long maxAge)
    {
        return new Intent(ACTION_LOAD, null, app, MANAGER).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * An expand of the built-in arrays that saves the result; the extras are shared by all managers.
     */
    private Intent expand(String action, Class<?> manager, String filename)
    {
        // Extras are resource ids of four parallel string arrays; EXTRA_SAVE_AFTER_EXPANDING makes
        // the manager also save to filename, which adds a second broadcast.
        return new Intent(action, null, app, manager).putExtra(EXTRA_FILES_RES_ID, R.array.builtin_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.builtin_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.builtin_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.builtin_track_types)
                .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static Playlist playlist(String id)
    {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.title = "Title of " + id;
        return playlist;
    }

    /**
     * Writes a playlist file by hand, dated lastModified.
     */
    private File file(String name, long lastModified) throws Exception
    {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE))
        {
            // One item with duration 61, which savedPlaylistLoadsBack's counterpart checks after
            // loading.
            out.write(("{\"id\":\"p1\",\"title\":\"Saved\",\"items\":[{\"title\":\"One\",\"location\":\"/m/one.mp3\","
                    + "\"duration\":61}]}").getBytes(StandardCharsets.UTF_8));
        }
        File file = app.getFileStreamPath(name);
        // The date matters because the load compares it with the maximum age; the assert catches a
        // file system that ignores the change.
        assertTrue(file.setLastModified(lastModified));
        return file;
    }

    /**
     * Writes "broken.json", which opens but holds no playlist.
     */
    private void brokenFile() throws Exception
    {
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE))
        {
            // A lone "{" is not a complete JSON object, so the file exists but can't be parsed.
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void assertBuiltInTracks(Playlist playlist, String id)
    {
        String[] files = app.getResources().getStringArray(R.array.builtin_files);
        String[] titles = app.getResources().getStringArray(R.array.builtin_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.builtin_descriptions);
        String[] types = app.getResources().getStringArray(R.array.builtin_track_types);

        assertEquals(id, playlist.id);
        // The three built-in tracks are checked field by field against the same arrays the expand
        // intent names.
        assertEquals(3, playlist.items.size());
        for (int i = 0; i < 3; i++)
        {
            AudioItem track = playlist.items.get(i);
            assertEquals(files[i], track.location);
            assertEquals(titles[i], track.title);
            assertEquals(descriptions[i], track.description);
            assertEquals(types[i], track.type);
        }
        // The item's name is checked separately as "morning.mp3" because it is a separate field
        // from its location.
        assertEquals("morning.mp3", playlist.items.get(0).name);
    }

    @Test
    public void loadPublishesSavedFileAndReportsMissingOrUnnamedFile() throws Exception
    {
        // A minute old against an hour's limit, so the load succeeds.
        file("saved.json", System.currentTimeMillis() - 60000);
        // Both current playlists are cleared so that the load has to set them itself.
        setPlaylist(null);
        AudioService.onPlaylistLoaded(null);

        Intent loaded = send(load("saved.json", HOUR), BROADCAST_PLAYLIST_LOADED);
        assertEquals("saved.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(FRESH, getStatus(app));
        Playlist playlist = AudioService.getPlaylist();
        // The manager hands AudioService the same object it keeps, not a copy.
        assertSame(playlist, getPlaylist());
        assertEquals("Saved", playlist.title);
        assertEquals("/m/one.mp3", playlist.items.get(0).location);
        assertEquals(61, playlist.items.get(0).duration);

        // A missing file ends with a not-loaded broadcast whose status is NOT_FOUND.
        Intent missing = send(createLoadIntent(app, "missing.json"), BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals(NOT_FOUND.name(), missing.getStringExtra(EXTRA_STATUS));
        // An empty file name instead sends an error broadcast, and the stored status becomes
        // ERROR_LOADING.
        assertEquals(ERROR_LOADING.name(), send(createLoadIntent(app, ""), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals(ERROR_LOADING, getStatus(app));

        brokenFile();
        // A file that can't be parsed gets the not-loaded broadcast, as a missing one does, but
        // with the status ERROR_LOADING.
        assertEquals(ERROR_LOADING.name(), send(createLoadIntent(app, "broken.json"), BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandAddsBuiltInTracksAndSavesThemButNeedsACurrentPlaylist() throws Exception
    {
        setPlaylist(playlist("builtin"));

        // With a current playlist, expanding and then saving send two broadcasts in that order;
        // the first one carries the playlist id.
        Intent expanded = send(expand(ACTION_EXPAND, MANAGER, "builtin.json"), BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED);
        assertEquals("builtin", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("builtin.json", broadcasts.get(1).getStringExtra(EXTRA_FILENAME));
        assertEquals(SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath("builtin.json").exists());
        assertBuiltInTracks(getPlaylist(), "builtin");
        // Expanding adds tracks to the current playlist and keeps its title, so the object is the
        // one set above.
        assertEquals("Title of builtin", getPlaylist().title);
        assertSame(getPlaylist(), AudioService.getPlaylist());

        setPlaylist(null);
        // Without a current playlist, expanding fails with ERROR_EXPANDING, and the save step
        // doesn't run, so no file is written.
        Intent error = send(expand(ACTION_EXPAND, MANAGER, "none.json"), BROADCAST_ERROR);
        assertEquals(ERROR_EXPANDING.name(), error.getStringExtra(EXTRA_STATUS));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception
    {
        Playlist playlist = playlist("mine");
        playlist.name = "Mine";
        playlist.artist = "Qiara";
        AudioItem track = new AudioItem();
        track.title = "Song";
        track.location = "/m/song.mp3";
        track.duration = 200;
        playlist.items.add(track);
        setPlaylist(playlist);

        // Saves, clears the current playlist and loads again, so the checks below see only what
        // went through the file.
        send(new Intent(ACTION_SAVE, null, app, MANAGER).putExtra(EXTRA_FILENAME, "mine.json"), BROADCAST_PLAYLIST_SAVED);
        setPlaylist(null);
        send(createLoadIntent(app, "mine.json"), BROADCAST_PLAYLIST_LOADED);

        Playlist loaded = getPlaylist();
        assertEquals(Arrays.asList("mine", "Mine", "Title of mine", "Qiara"),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.artist));
        assertEquals(1, loaded.items.size());
        AudioItem loadedTrack = loaded.items.get(0);
        assertEquals(Arrays.asList("Song", "/m/song.mp3"), Arrays.asList(loadedTrack.title, loadedTrack.location));
        assertEquals(200, loadedTrack.duration);
    }

    /**
     * The cancel reaches the service (on the main thread) before its worker takes the queued jobs.
     */
    @Test
    public void cancelEndsLoadAndExpandAsCancelled() throws Exception
    {
        file("cancel.json", System.currentTimeMillis());
        Playlist current = playlist("current");
        setPlaylist(current);
        // The cancel is delivered straight to the instance through onStartCommand, with its own
        // start id, bypassing the start queue and host.started.
        host.service(MANAGER).onStartCommand(new Intent(ACTION_CANCEL), 0, 100);

        // One cancel affects both jobs that follow, so it is still in force after the first job
        // was cancelled.
        Intent load = send(createLoadIntent(app, "cancel.json"), BROADCAST_ERROR);
        assertEquals(CANCELLED_LOADING.name(), load.getStringExtra(EXTRA_STATUS));
        Intent expand = send(expand(ACTION_EXPAND, MANAGER, "cancelled.json"), BROADCAST_ERROR);
        assertEquals(CANCELLED_EXPANDING.name(), expand.getStringExtra(EXTRA_STATUS));
        // A cancelled expand still reports the current playlist's id, leaves that playlist in
        // place and saves nothing.
        assertEquals("current", expand.getStringExtra(EXTRA_PLAYLIST_ID));
        assertSame(current, getPlaylist());
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
    }

    @Test
    public void statusReadersFollowStoredStatus()
    {
        // The status lives in these preferences under "STATUS", as the enum constant's name.
        SharedPreferences settings = app.getSharedPreferences(
                "com.seltatec.qiara.Audioplayer_1597811409_abfae7b5ee.PlaylistManager", Context.MODE_PRIVATE);
        // With nothing stored the status reads UNKNOWN.
        assertEquals(UNKNOWN, getStatus(app));
        for (PlaylistStatus status : PlaylistStatus.values())
        {
            settings.edit().putString("STATUS", status.name()).commit();
            assertEquals(status, getStatus(app));
            // Each reader is checked for every status: isExpanding only for EXPANDING, the two
            // combined readers for their two statuses.
            assertEquals(status == EXPANDING, isExpanding(app));
            assertEquals(status == LOADING || status == EXPANDING, isLoadingOrExpanding(app));
            assertEquals(status == SAVING || status == EXPANDING, isSavingOrExpanding(app));
        }
    }

    @Test
    public void maxAgeRejectsOldAndFutureFilesAndZeroAcceptsAnyAge() throws Exception
    {
        long now = System.currentTimeMillis();
        // Two hours old against a one-hour limit gives STALE.
        File file = file("aged.json", now - 2 * HOUR);
        setPlaylist(null);

        assertEquals(STALE.name(), send(load("aged.json", HOUR), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // Dated an hour ahead, the file is still STALE even with a 24-hour limit, so times in the
        // future are rejected whatever the limit.
        assertTrue(file.setLastModified(now + HOUR));
        assertEquals(STALE.name(), send(load("aged.json", 24 * HOUR), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals(STALE, getStatus(app));
        // A stale file sets no current playlist.
        assertNull(getPlaylist());

        // Dated 1000 ms after the epoch and loaded with limit 0, the file is accepted, so 0 turns
        // the age check off.
        assertTrue(file.setLastModified(1000));
        send(load("aged.json", 0), BROADCAST_PLAYLIST_LOADED);
        assertEquals(FRESH, getStatus(app));
    }

    /**
     * Expands the built-in arrays into a saved file, then loads that file back.
     */
    private void roundTrip(String actionPrefix, Class<?> manager, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                           Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> load)
            throws Exception
    {
        setCurrent.accept(playlist("trip"));
        // Each manager's actions are its own prefix followed by "action.EXPAND"; the extras are
        // the ones in expand().
        app.startService(expand(actionPrefix + "action.EXPAND", manager, "trip.json"));
        host.run();
        assertEquals(SAVED, status.apply(app));
        assertTrue(app.getFileStreamPath("trip.json").exists());
        // The expanded playlist is the one AudioService holds, as with the first manager.
        assertSame(current.get(), AudioService.getPlaylist());

        brokenFile();
        // A broken file must set ERROR_LOADING before the good file is loaded, so the FRESH below
        // can only come from the next load.
        app.startService(load.apply(app, "broken.json"));
        host.run();
        assertEquals(ERROR_LOADING, status.apply(app));

        // Cleared so that the tracks checked afterwards can only come from loading trip.json.
        setCurrent.accept(null);
        app.startService(load.apply(app, "trip.json"));
        host.run();
        assertEquals(FRESH, status.apply(app));
        assertBuiltInTracks(current.get(), "trip");
    }

    @Test
    public void manager0874ExpandsSavesAndLoads() throws Exception
    {
        // The manager class, its action prefix and its static methods are passed in, so roundTrip
        // runs unchanged against it.
        roundTrip("com.seltatec.qiara.Audioplayer_1597810874_ba27bc0dbd.PlaylistManager.",
                Audioplayer_1597810874_ba27bc0dbd_PlaylistManager.class,
                Audioplayer_1597810874_ba27bc0dbd_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1597810874_ba27bc0dbd_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1597810874_ba27bc0dbd_PlaylistManager::readStatus,
                Audioplayer_1597810874_ba27bc0dbd_PlaylistManager::createLoadIntent);
    }

    @Test
    public void manager1810ExpandsSavesAndLoads() throws Exception
    {
        // Same round trip for the other manager, with its own prefix and static methods.
        roundTrip("com.seltatec.qiara.Audioplayer_1597811810_c1b9ae7191.PlaylistManager.",
                Audioplayer_1597811810_c1b9ae7191_PlaylistManager.class,
                Audioplayer_1597811810_c1b9ae7191_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1597811810_c1b9ae7191_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1597811810_c1b9ae7191_PlaylistManager::readStatus,
                Audioplayer_1597811810_c1b9ae7191_PlaylistManager::createLoadIntent);
    }
}
