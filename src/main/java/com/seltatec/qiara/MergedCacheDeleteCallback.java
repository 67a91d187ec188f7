/*
 * Callback for deleting a merged cache file: a failed deletion makes the service broadcast an
 * error naming the path; success does nothing.
 */
package com.seltatec.qiara;

final class MergedCacheDeleteCallback implements AsyncFileDeleter.DeleteCallback
{
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean result)
    {
        if (!result)
        {
            service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file, path));
        }
    }
}
