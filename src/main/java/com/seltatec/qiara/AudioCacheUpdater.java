/*
 * Handles only the SET_DOWNLOADED action. It uses the map registered under the cache file name. If
 * there is none, it builds one from that file, or starts empty if the file doesn't exist. It marks
 * the key as a cached, downloaded item named after the last segment of the given path, writes the
 * map back and broadcasts SAVED or ERROR locally with every extra of the request.
 */
package com.seltatec.qiara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one, and writes that cache's file.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Enters the foreground before the first intent is handled, under the same notification as
        // AudioCacheSaver.
        AudioCacheSaver.showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || !"com.seltatec.qiara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.seltatec.qiara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.seltatec.qiara.extra.KEY");
        String path = intent.getStringExtra("com.seltatec.qiara.extra.PATH");
        String result = "SAVED";

        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);

            if (cacheMap == null)
            {
                // A map built here is never registered, so only the written file keeps the change.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                try
                {
                    cacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // the cache has no file yet, and gets one below
                }
            }

            // Each setter takes the map's lock separately, so other threads may see the item
            // between steps. setItemState calls the status listener, which a map built here
            // doesn't have.
            cacheMap.setItemFileName(key, new File(path).getName());
            cacheMap.setItemCached(key, true);
            cacheMap.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            // The write also runs for a registered map, so its file matches the map in memory.
            cacheMap.write(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the result
        Intent resultIntent = new Intent("com.seltatec.qiara.AudioCacheUpdater.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
