/*
 * Background service that writes a cache map passed by intent to a private file, one intent at a
 * time on the IntentService's worker thread. AudioCacheMap.toJson turns the map into a JSON array,
 * which is written as UTF-8 text in the form AudioCacheLoader reads back.
 */
package com.prinenix.ceylontvapp;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache map given in AUDIO_CACHE to the app's private file named in FILENAME, then
 * broadcasts SAVED, or ERROR when it could not, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.prinenix.ceylontvapp.extra.AUDIO_CACHE");
        // Without a name or a map there is nothing to write, so ERROR goes out with whatever
        // FILENAME was given, possibly null.
        if (filename == null || filename.length() == 0 || map == null)
        {
            broadcast("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }

        try
        {
            // MODE_PRIVATE replaces any earlier content of the file.
            Writer writer = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), "UTF-8");
            try
            {
                writer.write(map.toJson().toString());
            }
            finally
            {
                // The writer is closed in finally on every path. SAVED goes out only after the
                // close succeeds, because an IOException from close skips it and sends ERROR.
                writer.close();
            }
            broadcast("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.SAVED", filename);
        }
        catch (IOException e)
        {
            broadcast("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.ERROR", filename);
        }
        catch (JSONException e)
        {
            broadcast("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
