/*
 * Loads a cache on the service's worker thread. It reads the named app-private file into a new map
 * of default capacity and registers that map under the same name only if the read succeeds. It
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR locally, with the file name attached. The
 * request's MERGE_AND_DELETE flag is passed back unchanged, defaulting to false, for the receiver
 * to act on.
 */
package com.seltatec.qiara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");
        String result = "LOADED";
        // With no delete listener, any evictions during the read delete the files of cached items
        // without telling anyone.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        try
        {
            cacheMap.read(this, filename);
            AudioCacheService.registerCache(filename, cacheMap);
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.seltatec.qiara.AudioCacheLoader.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
        resultIntent.putExtra("com.seltatec.qiara.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.seltatec.qiara.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
