/*
 * Robolectric tests of the two player screens. Each test starts a screen through start(), which
 * keeps its controller for teardown and uses the shared Host to run the playlist and audio
 * services until every adapter row is laid out. A playlist file saved beforehand replaces the
 * built-in one the screen would otherwise expand. Clicking a row then plays the track and shows
 * its info dialog, or on an unreadable tag a toast, and the tests compare the dialog message,
 * toasts, error text and the player-state label. The layout tests check the grid's column count
 * against the screen configuration.
 */
package com.seltatec.qiara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    private static RecyclerView trackList(Audioplayer_1597811810_c1b9ae7191 activity)
    {
        // The screen's root view is the first child of the content frame; the track list is its
        // third child and, per pickFirstTrack, the player-state label is its first.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (RecyclerView) screen.getChildAt(2);
    }

    /**
     * Every screen started in a test, including a second start of the same class, so that each is
     * destroyed afterwards.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Destroys the screens, which unregister their receivers as on a device.
     */
    @After
    public void destroyScreens()
    {
        started.forEach(ActivityController::destroy);
    }

    private <T extends Audioplayer_1597811810_c1b9ae7191> T start(Class<T> activityClass) throws Exception
    {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // receivers are registered before the services run.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        T activity = controller.get();
        started.add(controller);
        RecyclerView list = trackList(activity);

        // Waits until rows exist and every adapter item has one; with the three built-in tracks
        // that means three children.
        host.runUntil(() -> (list.getChildCount() > 0) && (list.getChildCount() == list.getAdapter().getItemCount()));
        return activity;
    }

    /**
     * Saves a playlist of one track, made of the given bytes, that the next start loads.
     */
    private String savePlaylistOfOneTrack(byte[] trackBytes) throws Exception
    {
        // The track file sits in the app's files directory so that deleting or overwriting it
        // later changes what the next click reads.
        File trackFile = new File(app.getFilesDir(), "track.mp3");
        Files.write(trackFile.toPath(), trackBytes);
        AudioItem item = new AudioItem();
        item.name = "track.mp3";
        item.title = "Track";
        item.location = "file://" + trackFile.getPath();
        // Duration is in seconds, which the first screen shows as "Duration: 42 s".
        item.duration = 42;
        Playlist playlist = new Playlist();
        playlist.items.add(item);
        // Written under the screen's playlist file name, so the next start loads this playlist
        // instead of expanding the built-in one.
        new Playlist.PlaylistFile(playlist).write(app, Audioplayer_1597811810_c1b9ae7191.PLAYLIST_FILENAME);
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; 42000 ms
        // matches the 42 s above and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.location), new ShadowMediaPlayer.MediaInfo(42000, 0));
        return item.location;
    }

    /**
     * Only the tag's bytes are written, with no audio after them, which is enough for the tag
     * reader.
     */
    private static byte[] taggedTrack() throws Exception
    {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Tagged title");
        tag.setArtist("Tagged artist");
        tag.setAlbum("Tagged album");
        tag.setYear("1999");
        tag.setLyrics("Tagged lyrics");
        return tag.toBytes();
    }

    /**
     * @return the message of dialog 2, once the track plays
     */
    private String pickFirstTrack(Audioplayer_1597811810_c1b9ae7191 activity, BooleanSupplier infoShown) throws Exception
    {
        trackList(activity).getChildAt(0).performClick();
        // Waits on the screen's own flag because the info comes back from a worker, not from the
        // click itself.
        host.runUntil(infoShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Playback and the dialog come from the same click, so both are checked before the message
        // is returned.
        assertTrue(AudioService.isPlaying());
        TextView playerState = (TextView) ((ViewGroup) trackList(activity).getParent()).getChildAt(0);
        assertEquals(app.getString(R.string.playing), playerState.getText().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheBuiltInPlaylistAndTheNextStartLoadsIt() throws Exception
    {
        // With no saved playlist, the first start expands the built-in arrays and saves them,
        // which leaves the stored status SAVED.
        Audioplayer_1597811810_c1b9ae7191 first = start(Audioplayer_1597811810_c1b9ae7191.class);
        RecyclerView list = trackList(first);
        assertEquals(3, list.getChildCount());
        assertEquals("Morning", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(app.getFileStreamPath(Audioplayer_1597811810_c1b9ae7191.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1597811409_abfae7b5ee_PlaylistManager.getStatus(app));

        // The second start finds the file that the first one wrote and loads it, so the stored
        // status becomes FRESH and the rows keep the same order.
        Audioplayer_1597811810_c1b9ae7191 next = start(Audioplayer_1597811810_c1b9ae7191.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597811409_abfae7b5ee_PlaylistManager.getStatus(app));
        assertEquals("Evening", ((TextView) trackList(next).getChildAt(2)).getText().toString());
    }

    @Test
    public void pickingATaggedTrackPlaysItAndShowsItsTag() throws Exception
    {
        savePlaylistOfOneTrack(taggedTrack());
        Audioplayer_1597811810_c1b9ae7191 activity = start(Audioplayer_1597811810_c1b9ae7191.class);

        // The first screen shows the file name, then the tag's artist and title, the item's
        // duration and finally the tag's lyrics.
        assertEquals("track.mp3\nArtist: Tagged artist\nTitle: Tagged title\nDuration: 42 s\nTagged lyrics",
                pickFirstTrack(activity, () -> activity.trackInfoShown));
    }

    @Test
    public void pickingAnUntaggedTrackShowsTheItemsOwnFields() throws Exception
    {
        // These bytes don't begin with a tag header, so the artist and title lines are empty and
        // the message ends with an empty lyrics line.
        savePlaylistOfOneTrack(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        Audioplayer_1597811810_c1b9ae7191 activity = start(Audioplayer_1597811810_c1b9ae7191.class);

        assertEquals("track.mp3\nArtist: \nTitle: \nDuration: 42 s\n", pickFirstTrack(activity, () -> activity.trackInfoShown));
    }

    @Test
    public void anUnreadableTagGivesAToastAndAMissingTrackAnErrorMessage() throws Exception
    {
        // Starts like an ID3 tag but can't be read, which makes the info lookup fail.
        savePlaylistOfOneTrack(new byte[] {'I', 'D', '3', 9, 0, 0, 0, 0, 0, 0, 0, 0});
        Audioplayer_1597811810_c1b9ae7191 activity = start(Audioplayer_1597811810_c1b9ae7191.class);

        trackList(activity).getChildAt(0).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failed lookup stops before playback, so AudioService was never started.
        assertFalse(host.started.contains("AudioService"));

        // With the file gone, the next click must report an error that names the missing file.
        new File(app.getFilesDir(), "track.mp3").delete();
        trackList(activity).getChildAt(0).performClick();
        host.runUntil(() -> activity.lastErrorMessage != null);
        assertTrue(activity.lastErrorMessage.contains("track.mp3"));
    }

    @Test
    public void theSecondScreenShowsTheTagThroughItsOwnCallbacks() throws Exception
    {
        String location = savePlaylistOfOneTrack(taggedTrack());
        Audioplayer_1597811409_abfae7b5ee activity = start(Audioplayer_1597811409_abfae7b5ee.class);

        // The second screen takes the title from the playlist item ("Track") rather than from the
        // tag, leaves Comment empty although lyrics are set, and ends with the item's location.
        assertEquals("Title: Track\nArtist: Tagged artist\nAlbum: Tagged album\nYear: 1999\nComment: \nLocation: " + location,
                pickFirstTrack(activity, () -> activity.trackInfoReady));
    }

    @Test
    public void theSecondScreenFallsBackWithoutATagAndWarnsOfABrokenOne() throws Exception
    {
        String location = savePlaylistOfOneTrack(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        Audioplayer_1597811409_abfae7b5ee activity = start(Audioplayer_1597811409_abfae7b5ee.class);

        assertEquals("Title: Track\nArtist: \nAlbum: \nYear: \nComment: \nLocation: " + location,
                pickFirstTrack(activity, () -> activity.trackInfoReady));

        // The file is overwritten in place, so the same row now points at an unreadable tag and
        // gives the toast.
        Files.write(new File(app.getFilesDir(), "track.mp3").toPath(), new byte[] {'I', 'D', '3', 9, 0, 0, 0, 0, 0, 0, 0, 0});
        trackList(activity).getChildAt(0).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNormalScreenHasOneColumn() throws Exception
    {
        GridLayoutManager layout = (GridLayoutManager) trackList(start(Audioplayer_1597811810_c1b9ae7191.class)).getLayoutManager();
        assertEquals(1, layout.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aLargeScreenHasMoreColumns() throws Exception
    {
        RecyclerView list = trackList(start(Audioplayer_1597811810_c1b9ae7191.class));
        GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
        assertEquals(4, layout.getSpanCount());

        // attached again after more columns were set: the count goes back down to 4
        layout.setSpanCount(8);
        ViewGroup screen = (ViewGroup) list.getParent();
        screen.removeView(list);
        // Passing the list's own layout params keeps its size when it is attached again.
        screen.addView(list, list.getLayoutParams());
        assertEquals(4, layout.getSpanCount());
    }
}
