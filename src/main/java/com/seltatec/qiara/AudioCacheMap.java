/*
 * Keeps one CacheItem per remote key, holding its file name, size, cached flag and state, in an
 * access-ordered LinkedHashMap capped at the capacity given at construction. Setters create a
 * missing item on demand, while getters return CacheItem.empty() for unknown keys and don't add
 * one. Growing past capacity evicts the least recently used entry, deletes its file if it is
 * cached and reports that to the delete listener. State setters call the status listener after
 * releasing the map's lock. write and read keep the map as tab-separated lines in an app-private
 * file.
 */
package com.seltatec.qiara;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Association of remote audio URIs (the keys) to the local files that cache them. It holds at most
 * its capacity of items: past it, the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleteResult(String fullPath, String remotePath, boolean result);
    }

    /**
     * With capacity 0, every put evicts at once, and the entry it evicts is the one just added, so
     * this map always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheApi.AudioCacheListener statusListener; //told of every item state change
    volatile DeleteListener deleteListener; //told of every file deleted to keep within capacity

    private final int capacity;

    // access order, so the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // LinkedHashMap calls this after each new key is inserted. For example, with capacity
            // 2, adding a third key gives size 3 > 2, so the eldest entry is dropped.
            if (size() <= capacity)
            {
                return false;
            }

            // Only cached items have a file to delete; an uncached eldest entry is still removed,
            // with nothing deleted.
            if (eldest.getValue().cached)
            {
                String fullPath = getPath(eldest.getValue());
                // Every put happens inside a synchronized method of this map, so the file deletion
                // and the listener call both run under this map's lock.
                boolean result = new File(fullPath).delete();
                // The volatile field is read once into a local so that the null check and the call
                // see the same listener.
                DeleteListener listener = deleteListener;

                if (listener != null)
                {
                    listener.onDeleteResult(fullPath, eldest.getKey(), result);
                }
            }

            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static String getPartPath(String path)
    {
        return path + ".part";
    }

    /**
     * A get counts as an access and moves the item to the most recently used end. A put may evict
     * the least recently used item, or with capacity 0 the new item itself, which leaves the
     * caller writing to a detached item.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState status)
    {
        AudioCacheApi.AudioCacheListener listener = statusListener;

        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * An item with no file name gives an empty path, not the cache directory.
     */
    private String getPath(CacheItem item)
    {
        return (item.fileName.length() > 0) ? new File(getCacheDirectory(), item.fileName).getPath() : "";
    }

    /**
     * Copies the other map's entries under its lock, then puts them under this map's lock, so the
     * two locks are never held together. The CacheItem objects are shared, not copied. Keys
     * present in both maps take the other map's item, the other map's items become the most
     * recently used in their own order, and puts past capacity evict and delete cached files.
     */
    final void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> otherItems;

        synchronized (other)
        {
            otherItems = new ArrayList<>(other.items.entrySet());
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems)
            {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    final synchronized boolean containsItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * Because the map is access-ordered, a lookup that finds the item moves it to the most
     * recently used end.
     */
    final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);

        return (item != null) ? item : CacheItem.empty();
    }

    final boolean isItemCached(String key)
    {
        return getItem(key).cached;
    }

    final synchronized void setItemCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    final CacheItem.CacheState getItemState(String key)
    {
        return getItem(key).state;
    }

    /**
     * The listener runs after the lock is released, so it can call back into this map.
     */
    final void setItemState(String key, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            item(key).state = state;
        }

        notifyStatus(key, state);
    }

    final synchronized void setItemSize(String key, int size)
    {
        item(key).size = size;
    }

    final void setItemSizeAndState(String key, int size, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = item(key);

            item.size = size;
            item.state = state;
        }

        notifyStatus(key, state);
    }

    final synchronized void setItemFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    /**
     * @return a name for the key's file, from the last segment of its path, that no other item uses
     */
    final synchronized String createItemFileName(String key)
    {
        String baseName = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = baseName;

        for (int n = 1; isFileNameUsed(fileName, key); n++)
        {
            fileName = n + "_" + baseName;
        }

        return fileName;
    }

    private boolean isFileNameUsed(String fileName, String key)
    {
        // Iterating doesn't count as an access, so checking names leaves the recency order
        // unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // The key's own item is skipped, so a key can keep the name it already has.
            if (entry.getValue().fileName.equals(fileName) && !entry.getKey().equals(key))
            {
                return true;
            }
        }

        // An empty name always counts as used, so it is never returned.
        return fileName.length() == 0;
    }

    final synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);

        return (item != null) ? getPath(item) : "";
    }

    /**
     * @return the file a running download writes, renamed to the item's path when it completes
     */
    final String getItemPartPath(String key)
    {
        // For example, an item path ending in x.mp3 gives x.mp3.part. A missing item, or one with
        // no file name, gives an empty string.
        String path = getItemPath(key);

        return (path.length() > 0) ? getPartPath(path) : "";
    }

    final String getCacheDirectory()
    {
        // Lives on shared external storage, unlike the map files, which are app-private.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.seltatec.qiara/cache/audio").getPath();
    }

    /**
     * Writes the map to an app-private file: one line an item, tab-separated, least recently used
     * first.
     */
    final synchronized void write(Context context, String filename) throws IOException
    {
        // MODE_PRIVATE replaces any earlier file of this name, and try-with-resources closes the
        // writer even if a write throws.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();

                // Keys and file names must contain no tab or newline, or read can't split the line
                // back into these five fields.
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.cached + "\t" + item.state.name() + "\n");
            }
        }
    }

    /**
     * Adds the items of an app-private file written by write().
     * @throws java.io.FileNotFoundException if there is no such file
     */
    final synchronized void read(Context context, String filename) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // Limit -1 keeps trailing empty fields. A line with fewer than five fields throws
                // an index exception, which is reported below as a malformed file.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();

                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.cached = Boolean.parseBoolean(fields[3]);
                item.state = CacheItem.CacheState.valueOf(fields[4]);
                // Lines are put in file order, least recently used first, which restores the
                // recency order. A repeated key keeps its later line, and putting past capacity
                // evicts entries and deletes the files of cached ones.
                items.put(fields[0], item);
            }
        }
        catch (RuntimeException e)
        {
            // Turns number, enum and index errors into a single IOException type; items read
            // before the bad line stay in the map.
            throw new IOException("Malformed cache file " + filename, e);
        }
    }
}
