/*
 * Holds a playlist's descriptive strings and its AudioItem tracks, plus two helpers that build or
 * store one. PlaylistFile reads a JSON file from the app's private storage into a JSONObject,
 * which toPlaylist turns into a Playlist; it also writes a Playlist back using the same keys.
 * PlaylistExpander is itself a Playlist: addTracks fills it from parallel arrays and build returns
 * it. Both helpers keep a volatile state and a cancel setting, so another thread can poll progress
 * or stop a run between steps.
 */
package com.seltatec.qiara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with the details that describe it.
 */
public class Playlist
{
    public String id = "";
    public String name = "";
    public String title = "";
    public String creator = "";
    public String location = "";
    public String annotation = "";
    public String image = "";
    public String description = "";
    public String options = "";
    public String album = "";
    public String artist = "";
    public String artwork = "";
    /**
     * Starts empty and is filled in place by toPlaylist and addTracks.
     */
    public List<AudioItem> items = new ArrayList<>();

    /**
     * Reads and writes a playlist as a JSON file among the app's private files. The file's
     * timestamp is the time it was last written.
     */
    public static class PlaylistFile
    {
        /**
         * CANCEL_IMMEDIATELY stops a load or write at its next check; NONE lets it run to the end.
         */
        public enum LoaderCancelMode
        {
            NONE, CANCEL_IMMEDIATELY
        }

        private enum State
        {
            PENDING, LOADING, SAVING, DONE
        }

        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE; //checked by a running read or write
        /**
         * Set by load() from the file's last-modified time before any content is read; it stays
         * zero until then.
         */
        public long timestamp; //when the loaded file was written

        /**
         * Null when built with the no-argument constructor. write() reads this playlist's fields
         * and items, so only an instance made with a playlist can write.
         */
        private final Playlist playlist; //the playlist to write
        private JSONObject content; //what load() read
        private volatile State state = State.PENDING;
        /**
         * Set only when the bytes read do not parse as JSON; an I/O failure throws instead and
         * leaves this false.
         */
        private boolean failed;

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String filename) throws IOException
        {
            // LOADING lasts until the finally block, so isLoading() is true only while a load is
            // running on some thread.
            state = State.LOADING;

            try (InputStream in = context.openFileInput(filename))
            {
                // Read after the open has succeeded, so a missing file throws before timestamp
                // changes.
                timestamp = context.getFileStreamPath(filename).lastModified();

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];

                // Cancellation is checked after every read, so a cancel stops the loop within one
                // 8192-byte chunk, and that chunk is dropped.
                for (int count = in.read(buffer); (count >= 0) && !isCancelled(); count = in.read(buffer))
                {
                    bytes.write(buffer, 0, count);
                }

                // A cancelled load parses nothing, leaving content null and failed false, so
                // toPlaylist() returns null and hasFailed() stays false.
                if (!isCancelled())
                {
                    // The whole file is decoded as UTF-8, the charset write() uses, before
                    // parsing; only JSON errors raised from here are caught.
                    content = new JSONObject(bytes.toString("UTF-8"));
                }
            }
            catch (JSONException e)
            {
                failed = true;
            }
            finally
            {
                // Runs on success, cancel, parse failure and thrown I/O errors alike, so state
                // never stays LOADING after load() returns.
                state = State.DONE;
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            state = State.SAVING;

            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Each track is stored as an object with exactly these six keys, the same ones
                // toPlaylist() reads back.
                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items)
                {
                    items.put(new JSONObject().put("name", item.name).put("title", item.title)
                            .put("location", item.location).put("duration", item.duration)
                            .put("description", item.description).put("type", item.type));
                }

                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("creator", playlist.creator)
                        .put("location", playlist.location).put("annotation", playlist.annotation)
                        .put("image", playlist.image).put("description", playlist.description)
                        .put("options", playlist.options).put("album", playlist.album)
                        .put("artist", playlist.artist).put("artwork", playlist.artwork).put("items", items);

                // Cancellation is checked once, after the JSON is built and before any byte is
                // written. It is reported as InterruptedIOException, so callers see an ordinary
                // IOException.
                if (isCancelled())
                {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }

                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                // JSONObject.put throws JSONException for values JSON cannot hold; wrapping it
                // means write() declares only IOException.
                throw new IOException(e);
            }
            finally
            {
                state = State.DONE;
            }
        }

        /**
         * @return the playlist that load() read, or null if it read none
         */
        public Playlist toPlaylist(Context context)
        {
            // Null when load() was never called, was cancelled, failed to parse or threw.
            if (content == null)
            {
                return null;
            }

            Playlist playlist = new Playlist();

            // optString returns an empty string for a missing key, so a file lacking some fields
            // still loads, with those fields at the same empty default they start with.
            playlist.id = content.optString("id");
            playlist.name = content.optString("name");
            playlist.title = content.optString("title");
            playlist.creator = content.optString("creator");
            playlist.location = content.optString("location");
            playlist.annotation = content.optString("annotation");
            playlist.image = content.optString("image");
            playlist.description = content.optString("description");
            playlist.options = content.optString("options");
            playlist.album = content.optString("album");
            playlist.artist = content.optString("artist");
            playlist.artwork = content.optString("artwork");

            JSONArray items = content.optJSONArray("items");

            // A missing or non-array items value makes items null, and the loop then adds no
            // tracks.
            for (int i = 0; (items != null) && (i < items.length()); i++)
            {
                JSONObject json = items.optJSONObject(i);
                AudioItem item = new AudioItem();

                item.name = json.optString("name");
                item.title = json.optString("title");
                item.location = json.optString("location");
                // A missing duration reads as 0.
                item.duration = json.optInt("duration");
                item.description = json.optString("description");
                item.type = json.optString("type");
                playlist.items.add(item);
            }

            return playlist;
        }

        public boolean isCancelled()
        {
            // Only CANCEL_IMMEDIATELY counts. cancelMode is volatile, so a change made on another
            // thread is seen by a load or write already running.
            return cancelMode == LoaderCancelMode.CANCEL_IMMEDIATELY;
        }

        /**
         * @return true if the file's content could not be read as a playlist
         */
        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isSaving()
        {
            return state == State.SAVING;
        }
    }

    /**
     * Builds a playlist from another one's details with tracks added from lists of their fields.
     */
    public static class PlaylistExpander extends Playlist
    {
        private enum State
        {
            PENDING, RUNNING, DONE
        }

        /**
         * Volatile, like cancelled, so a thread polling isPending or isRunning sees what addTracks
         * has set.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /**
         * Only id and title are copied; every other string field keeps its empty default.
         */
        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each index of the arrays, until cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // The state becomes RUNNING even for empty arrays, and DONE at the end whether the
            // loop finished or was cancelled.
            state = State.RUNNING;

            // files sets the count; titles, descriptions and trackTypes are read at the same
            // index, so each must be at least as long as files. A cancel stops further adds, and
            // tracks already added stay.
            for (int i = 0; (i < files.length) && !cancelled; i++)
            {
                AudioItem item = new AudioItem();

                item.location = files[i];
                // The name is the last path segment of the location: music/a.mp3 gives a.mp3.
                item.name = new File(files[i]).getName();
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                // Appends to the inherited list, so a second call adds after the earlier tracks.
                items.add(item);
            }

            state = State.DONE;
            return this;
        }

        /**
         * @return the expanded playlist: this expander, which is a new Playlist
         */
        public Playlist build()
        {
            // No copy is made, so later addTracks calls change the playlist already returned.
            return this;
        }

        public boolean isPending()
        {
            // True only before addTracks is first called, since nothing sets PENDING again.
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public void cancel()
        {
            // Only sets the flag. addTracks checks it before each track, so a call in progress
            // stops at its next index.
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }
}
