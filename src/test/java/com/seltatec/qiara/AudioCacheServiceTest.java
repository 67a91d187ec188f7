/*
 * Each test starts from a new AudioCacheService made by host. The static cache registry is first
 * cleared for every file name the tests use, and one receiver collects broadcasts into received.
 * Helpers build command intents, file: sources of SIZE zero bytes and a loopback HTTP server.
 * host.run and host.runUntil drive the started services and threads until a condition holds.
 * tearDown unregisters both the test receiver and the service's receivers and stops any server, so
 * no test hears another's broadcasts.
 */
package com.seltatec.qiara;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Drives AudioCacheService through start intents, its binder and the services it starts, run by
 * Host as Android runs them; results are read from its local broadcasts, its cache and its files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Commands and broadcast actions are these prefixes plus a name, and intents and filters are
     * built by joining them.
     */
    private static final String ACTION = "com.seltatec.qiara.AudioCache.action.";
    private static final String BROADCAST = "com.seltatec.qiara.AudioCache.broadcast.";
    private static final String EXTRA = "com.seltatec.qiara.extra.";
    private static final int SIZE = 150000; // bytes each source file or HTTP response holds

    private final Host host = new Host();
    /**
     * Every broadcast heard, in arrival order, so tests can compare positions as well as contents.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    private Notification progressNotification; // the download notification as the last PROGRESS left it

    // Registered after the service's own receivers, so it hears each broadcast after the service
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);

            // Matched by suffix because FileDownloader's actions use their own prefix, not
            // BROADCAST.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
            {
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();

        for (String name : new String[] {"c", "one", "two", "old", "p", "q", "s"})
        {
            AudioCacheService.registerCache(name, null); // the registry is static: forget earlier tests' maps
        }

        // Created after the registry is cleared, so the new service starts without maps left by an
        // earlier test.
        service = host.service(AudioCacheService.class);

        IntentFilter filter = new IntentFilter("com.seltatec.qiara.FileDownloader.broadcast.PROGRESS");

        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"})
        {
            filter.addAction(BROADCAST + name);
        }

        // A filter matches an intent only if it lists every category the intent carries, and
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy(); // unregisters its receivers from the process-wide LocalBroadcastManager

        if (server != null)
        {
            server.stop(0);
        }
    }

    private List<Intent> received(String name)
    {
        // Matches the exact action built from BROADCAST, so FileDownloader's PROGRESS is never
        // returned here.
        return received.stream().filter(intent -> (BROADCAST + name).equals(intent.getAction())).collect(Collectors.toList());
    }

    private Intent command(String action)
    {
        // An explicit intent, so startService reaches AudioCacheService whatever the action is.
        return new Intent(ACTION + action).setClass(app, AudioCacheService.class);
    }

    /** @return the file: URI of a new file of SIZE bytes */
    private String source(String name) throws IOException
    {
        File file = new File(app.getCacheDir(), name);

        // All zero bytes: only the length matters to the size assertions.
        Files.write(file.toPath(), new byte[SIZE]);
        return file.toURI().toString();
    }

    /** @return the URI of path on an HTTP server on 127.0.0.1 that answers SIZE bytes of type */
    private String serve(String path, String type) throws IOException
    {
        // Port 0 asks the system for any free port; the real port is read back to build the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed length of SIZE gives a known Content-Length, which the download reports as
            // its total.
            exchange.sendResponseHeaders(200, SIZE);

            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(new byte[SIZE]);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Downloads uri through a DOWNLOAD command. @return the cached file's path */
    private String download(String uri) throws InterruptedException
    {
        app.startService(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.runUntil(() -> !received("DOWNLOADED").isEmpty());
        return service.getItemPath(uri);
    }

    /** Writes a cache file, as AudioCacheMap.write does, holding one cached item */
    private void cacheFile(String name, String key) throws IOException
    {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE))
        {
            // One line per item, tab-separated: key, file name, size, cached flag, state; the same
            // layout the SAVE_CACHE tests read back.
            out.write((key + "\tk.mp3\t3\ttrue\tDOWNLOADED\n").getBytes(UTF_8));
        }
    }

    private String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), UTF_8);
    }

    @Test
    public void downloadCachesFileBroadcastsShowsProgressAndAutoplays() throws Exception
    {
        String uri = serve("/song.mp3", "audio/mpeg");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        app.startService(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.runUntil(() -> !received("DOWNLOADED").isEmpty());

        String path = service.getItemPath(uri);
        Intent downloaded = received("DOWNLOADED").get(0);

        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals(SIZE, new File(path).length());
        assertTrue(received.indexOf(received("DOWNLOADING").get(0)) < received.indexOf(downloaded));
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemInfo(uri).state);
        // AUTOPLAY together with AUTOPLAY_INTENT makes the service fire the pending broadcast once
        // the file is ready.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));
        // After the last PROGRESS, the notification shows the file name and a full bar, with
        // progress and maximum both SIZE, the Content-Length that serve sends.
        assertEquals("song.mp3", progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SIZE, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SIZE, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void downloadOfCachedItemWithFileIsAlreadyInCache() throws Exception
    {
        String uri = source("a.mp3");
        String path = download(uri);

        app.startService(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.runUntil(() -> !received("ALREADY_IN_CACHE").isEmpty());

        assertEquals(uri, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // A repeat request for a cached item whose file exists sends ALREADY_IN_CACHE, leaves the
        // state READY and keeps the service out of the foreground.
        assertEquals(CacheItem.CacheState.READY, service.getItemInfo(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped()); // no download holds the service in the foreground
    }

    @Test
    public void cancelOfQueuedDownloadEndsCancelled() throws Exception
    {
        String uri = source("b.mp3");

        service.download(uri, false, false, null);
        // Held back, as if FileDownloader's worker were busy, so the cancel arrives first
        Intent request = shadowOf(app).getNextStartedService();

        // The cancel is processed first, so a cancel time for uri is recorded before the held
        // request reaches the worker.
        service.cancelDownload(uri);
        host.run();
        // Restarting the held request lets the worker find it cancelled before it opens the
        // source, so no file is written.
        app.startService(request);
        host.runUntil(() -> service.getItemInfo(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(service.isItemCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelOfRunningDownloadEndsCancelled() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/running.mp3";

        server.createContext("/running.mp3", exchange ->
        {
            // Announces twice the bytes sent before the cancel, so the download is mid-copy when
            // the cancel lands.
            exchange.sendResponseHeaders(200, 2 * SIZE);

            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(new byte[SIZE]);
                out.flush();
                // The cancel reaches FileDownloader's onStartCommand while its worker is downloading
                service.cancelDownload(uri);
                // Called directly from the server's thread, so cancelTimes is set while
                // FileDownloader's worker is inside its read loop. The next started service is the
                // CANCEL intent that cancelDownload has just sent.
                host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 99);
                // The second half lets the worker read again, see the cancel, stop and delete the
                // part file.
                out.write(new byte[SIZE]);
            }
        });
        server.start();
        service.download(uri, false, false, null);
        host.runUntil(() -> service.getItemInfo(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemPartPath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception
    {
        String uri = source("d.mp3");
        String path = download(uri);

        app.startService(command("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.runUntil(() -> !received("DELETED").isEmpty()); // AsyncFileDeleter runs on its own thread

        assertFalse(new File(path).exists());
        assertEquals(uri, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void saveWritesMapAndOnlyIfChangedNeedsAChange() throws Exception
    {
        File file = app.getFileStreamPath("s");

        service.setItemState("k1", CacheItem.CacheState.READY);
        app.startService(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "s"));
        host.runUntil(() -> received("SAVED").size() == 1);
        // An item with only a state set is saved with an empty file name, size 0 and cached false.
        assertEquals("k1\t\t0\tfalse\tREADY\n", read("s"));
        assertEquals("s", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        assertTrue(file.delete());
        app.startService(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "s").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.run();
        assertFalse(file.exists()); // nothing changed since the last save

        Thread.sleep(2); // a change in the save's own millisecond counts as saved
        service.setItemState("k2", CacheItem.CacheState.READY);
        app.startService(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "s").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntil(() -> received("SAVED").size() == 2);
        assertTrue(read("s").contains("k2\t"));
    }

    @Test
    public void loadReadsFileAndMissingFileIsAnError() throws Exception
    {
        service.setCurrentFile("c"); // loads "c", which has no file yet
        host.runUntil(() -> !received("ERROR").isEmpty());
        assertTrue(received("LOADED").isEmpty());

        cacheFile("c", "k");
        // Once the file exists, an explicit LOAD_CACHE command reads its item into the current
        // cache.
        app.startService(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "c"));
        host.runUntil(() -> !received("LOADED").isEmpty());

        assertEquals("c", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("k"));
    }

    @Test
    public void setCurrentFileSavesOldCacheAndLoadsOrAdoptsNewOne() throws Exception
    {
        service.setCurrentFile("one");
        service.setItemState("a", CacheItem.CacheState.READY);
        cacheFile("two", "b");

        // Switching away saves the map of one to its file, and because file two exists its item b
        // is loaded into the current cache in place of a.
        service.setCurrentFile("two");
        host.runUntil(() -> !received("SAVED").isEmpty() && !received("LOADED").isEmpty());
        assertEquals("a\t\t0\tfalse\tREADY\n", read("one"));
        assertTrue(service.isItemCached("b"));
        assertFalse(service.isItemPresent("a"));

        service.setCurrentFile("one"); // registered when left, so adopted at once, not loaded
        assertTrue(service.isItemPresent("a"));
        assertFalse(service.isItemPresent("b"));
        // The only service started is the saver for two. No loader follows, which shows that one
        // was adopted rather than read.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteFileMovesItsItemsIntoCurrentCache() throws Exception
    {
        service.setItemState("a", CacheItem.CacheState.READY);
        cacheFile("old", "b");

        service.mergeAndDeleteFile("old");
        // mergeAndDeleteFile loads old into the current cache and deletes its file; the test waits
        // until that file is gone.
        host.runUntil(() -> !app.getFileStreamPath("old").exists());

        assertTrue(service.isItemPresent("a"));
        assertTrue(service.isItemCached("b"));
        assertEquals("old", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // After the merge, the preferences mark old as not found, and the registry no longer holds
        // a map for it.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
        assertNull(AudioCacheService.getCache("old"));
    }

    @Test
    public void downloadForCacheNoLongerCurrentIsWrittenByUpdater() throws Exception
    {
        String uri = source("late.mp3");

        service.setCurrentFile("p");
        service.download(uri, false, false, null); // requested for cache "p"
        service.setCurrentFile("q");
        // The copy finishes while q is current, so its result is expected in file p and not in the
        // current map.
        host.runUntil(() -> !received("DOWNLOADED").isEmpty());

        // A separate map reads p back, to check what was written to disk rather than any in-memory
        // state.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        saved.read(app, "p");
        assertTrue(saved.isItemCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItemState(uri));
        assertTrue(new File(saved.getItemPath(uri)).exists());
        assertEquals(uri, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isItemPresent(uri));
    }

    @Test
    public void binderQueriesAndSettersActOnCurrentCacheAndBroadcastStatus() throws Exception
    {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        // Setters called through the bound object act on the same service. Each change is
        // announced as STATUS_CHANGE, with the item key in FILE and the state name in STATUS.
        bound.setItemSizeAndState("k", 42, CacheItem.CacheState.ERROR);
        bound.setItemFlag("k", true);
        host.run();

        Intent change = received("STATUS_CHANGE").get(0);

        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("ERROR", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(42, bound.getItemInfo("k").size);
        assertTrue(service.isItemCached("k"));
        assertFalse(bound.isItemPresent("other"));
    }

    @Test
    public void itemPastCapacityIsDroppedWithItsFile() throws Exception
    {
        String uri = source("lru.mp3");
        String path = download(uri);

        // Adding defaultCacheSize one-byte items after the download leaves one item too many. The
        // download, the oldest item, is dropped together with its file, while k0, the oldest of
        // the new items, stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
        {
            service.setItemSize("k" + i, 1);
        }

        host.runUntil(() -> !received("DELETED").isEmpty());

        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(uri, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemPresent(uri));
        assertTrue(service.isItemPresent("k0"));
    }

    @Test
    public void unacceptableContentTypeIsAnErrorAndCachesNothing() throws Exception
    {
        // The charset parameter is stripped before the comparison, so text/html is the type that
        // gets refused.
        String uri = serve("/page.mp3", "text/html; charset=utf-8");

        app.startService(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.runUntil(() -> !received("ERROR").isEmpty());

        assertTrue(received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // The service's ERROR names the item in FILE. The item's state becomes ERROR, and neither
        // a file nor a part file is left behind.
        assertEquals(uri, received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItemInfo(uri).state);
        assertFalse(service.isItemCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemPartPath(uri)).exists());
    }
}
