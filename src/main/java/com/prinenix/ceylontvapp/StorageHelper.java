/*
 * A single static check of Environment.getExternalStorageState; only MEDIA_MOUNTED counts, so
 * read-only storage reports false.
 */
package com.prinenix.ceylontvapp;

import android.os.Environment;

/**
 * Tells whether the external storage, which holds the cache folder, can be used.
 */
public class StorageHelper
{
    /**
     * true when the external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
