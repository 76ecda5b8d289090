/*
 * Exposes two static flags through getters. The fields are private and nothing in this class
 * writes them, so both keep their initial value of true for the life of the process.
 */
package com.prinenix.ceylontvapp;

/**
 * The settings of the offline cache that the screens' sync tasks read. No settings screen offers
 * them, so they keep their defaults.
 */
public class CachePreferences
{
    private static boolean verifyFiles = true;
    private static boolean autoDownload = true;

    /**
     * true: an entry keeps its cached flag while its file still exists. false: the sync clears
     * every flag.
     */
    public static boolean shouldVerifyFiles()
    {
        return verifyFiles;
    }

    /**
     * true: the sync restarts the downloads that were left QUEUED.
     */
    public static boolean shouldAutoDownload()
    {
        return autoDownload;
    }
}
