/*
 * Saves a cache on the service's worker thread. It looks up the map registered under the requested
 * file name, writes it to the app-private file of that name, and broadcasts SAVED, or ERROR if no
 * map is registered or the write fails, with the file name attached. The service enters the
 * foreground in onCreate, before any request is handled, and IntentService handles queued requests
 * one at a time.
 */
package com.seltatec.qiara;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered AudioCacheMap to the file of the same name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that was started with startForegroundService in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static void showSavingNotification(Service service)
    {
        // AudioCacheUpdater also calls this, so both services post under the same notification id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Done in onCreate because a service started with startForegroundService must call
        // startForeground soon after it starts, and onCreate runs before the first intent is
        // handled.
        showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra("com.seltatec.qiara.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";

        if (cacheMap != null)
        {
            try
            {
                cacheMap.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // The failure is only logged, and the result stays ERROR.
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.seltatec.qiara.AudioCacheSaver.broadcast." + result);

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.seltatec.qiara.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
