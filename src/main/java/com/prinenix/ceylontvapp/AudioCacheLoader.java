/*
 * Background service that loads the saved cache map and hands it to other components by broadcast.
 * The IntentService handles each intent on its worker thread, one at a time. The file is read as
 * UTF-8 text, AudioCacheMap.fromJson parses it as a JSON array, and the result goes out as a
 * Parcelable extra of LOADED.
 */
package com.prinenix.ceylontvapp;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache map from the app's private file named in FILENAME and broadcasts LOADED with
 * FILENAME and the map in AUDIO_CACHE. A file that does not exist yet loads as an empty map. A
 * file that cannot be read gives ERROR with FILENAME.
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
        String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
        // A missing or empty name cannot be opened, so ERROR goes out at once, carrying a null or
        // empty FILENAME.
        if (filename == null || filename.length() == 0)
        {
            broadcastError(filename);
            return;
        }

        AudioCacheMap map;
        try
        {
            // The FileNotFoundException catch must come before IOException, its superclass.
            // Otherwise a file that does not exist yet would be reported as an error instead of
            // loading as an empty map.
            map = AudioCacheMap.fromJson(new JSONArray(readFile(filename)));
        }
        catch (FileNotFoundException e)
        {
            // nothing saved under this name yet
            map = new AudioCacheMap();
        }
        catch (IOException e)
        {
            broadcastError(filename);
            return;
        }
        catch (JSONException e)
        {
            broadcastError(filename);
            return;
        }

        Intent loaded = new Intent("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
        loaded.putExtra("com.prinenix.ceylontvapp.extra.AUDIO_CACHE", map);
        sendBroadcast(loaded);
    }

    private String readFile(String filename) throws IOException
    {
        StringBuilder text = new StringBuilder();
        // openFileInput throws before the reader exists when the file is missing, so the finally
        // block runs only when there is a reader to close.
        Reader reader = new InputStreamReader(openFileInput(filename), "UTF-8");
        try
        {
            char[] buffer = new char[4096];
            int count;
            // Chunks of up to 4096 chars are appended until read returns -1 at the end of the
            // file.
            while ((count = reader.read(buffer)) != -1)
                text.append(buffer, 0, count);
        }
        finally
        {
            reader.close();
        }
        return text.toString();
    }

    private void broadcastError(String filename)
    {
        Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
