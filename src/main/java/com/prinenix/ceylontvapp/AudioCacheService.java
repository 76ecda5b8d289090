/*
 * Runs an Android service that keeps a map of cached audio files keyed by URI, saves that map to
 * named files, loads it back, and downloads audio into it. Commands arrive either as intents in
 * onStartCommand or as direct calls through the binder returned by onBind. Saving, loading,
 * downloading and deleting are handed to other services or to a FileDeleter. Their results come
 * back as broadcasts to three inner receivers registered in onCreate, which update the shared
 * cache map, the loadedFile, loadingFile, savingFile and pendingFile names and the item status,
 * then send AudioCache broadcasts to the rest of the app. Switching to another cache file works as
 * save then load: requestFile marks the new file pending and saves the current one, and the saver
 * receiver starts the load once that save ends.
 */
package com.prinenix.ceylontvapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.prinenix.ceylontvapp.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Name of the cache file whose map is held in cache. Empty means no file has been loaded yet,
     * so requestFile loads the requested file at once instead of saving first.
     */
    private String loadedFile = "";
    /**
     * File a loader service was last started for. LOADED, CANCELLED and ERROR broadcasts naming
     * any other file are ignored, and loadCache skips a repeat request for this same name.
     */
    private String loadingFile;
    /**
     * File a saver service was last started for. It filters saver broadcasts the same way
     * loadingFile filters loader broadcasts, and it is reset to empty once a result for it
     * arrives.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File asked for through requestFile while another file is loaded. It is loaded after the save
     * of the current file ends, whether that save succeeded, was cancelled or failed.
     */
    private String pendingFile = "";
    private boolean saving;
    private boolean loading;
    /**
     * External listener set through setListener. The relay listener installed on each map forwards
     * every status change to it.
     */
    private CacheListener cacheListener;
    private final Handler handler = new Handler();
    /**
     * Current map. It is replaced by the parceled map on each LOADED broadcast and set to null in
     * onDestroy, which is why the CacheStore methods below check it for null.
     */
    private CacheStore cache = new AudioCacheMap();

// Lifecycle Methods -------------------------------------------------------------------------------------------------------------------------------
    
    @Override
    public void onCreate()
    {           
        // make sure a usable cache map exists
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        
        // Relay listener on the map. Every status change becomes a STATUS_CHANGE broadcast and is
        // then passed to cacheListener, which is read on each call, so a listener set later still
        // gets the events.
        cache.setListener(new CacheStore.CacheListener()
        {
            @Override
            public void onStatusChanged(String file, CacheState status)
            {                
                broadcastStatusChange(file, status);
                if(cacheListener != null)
                    cacheListener.onStatusChanged(file, status);
            }
        });
        
        // register download broadcast receiver        
        if(this.downloaderReceiver == null)
        {
            // Registers for the four FileDownloader result actions. The null check keeps a second
            // receiver from being registered if one is already held.
            IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.ERROR");        
            filter.addCategory(Intent.CATEGORY_DEFAULT);            
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null)
                registerAppReceiver(this.downloaderReceiver, filter);
        }
        
        // register cache saver broadcast receiver        
        if(this.saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.ERROR");        
            filter.addCategory(Intent.CATEGORY_DEFAULT);            
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null)
            {
                // Save state is cleared right after registering, so no leftover name blocks the
                // first saveCache call or filters out its SAVED broadcast.
                registerAppReceiver(this.saverReceiver, filter);

                // reset save state
                this.saving = false;
                this.savingFile = "";
            }
        }
        
        // register cache loader broadcast receiver        
        if(this.loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.ERROR");        
            filter.addCategory(Intent.CATEGORY_DEFAULT);            
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null)
            {
                // Same pattern for the loader receiver: register it, then clear the load state so
                // the first LOADED broadcast is matched against a fresh loadingFile.
                registerAppReceiver(this.loaderReceiver, filter);

                // reset load state
                this.loading = false;
                this.loadingFile = "";
            }  
        }
    }    
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // On API 33 (TIRAMISU) and later the three-argument form is used. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps away from these receivers, while the broadcasts sent by
        // this app's own services still arrive.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    
    /**
     * Dispatches on the intent action. START_NOT_STICKY tells the system not to recreate the
     * service after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        String action = intent.getAction();        
        if(action.equals("com.prinenix.ceylontvapp.AudioCache.action.START"))        
        {
            
        }
        else if(action.equals("com.prinenix.ceylontvapp.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME extra falls back to a fixed default name. Load uses the
            // same default, so plain SAVE_CACHE and LOAD_CACHE requests work on the same file.
            String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.prinenix.ceylontvapp_cache.dat";            
            saveCache(filename);            
        }            
        else if(action.equals("com.prinenix.ceylontvapp.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.prinenix.ceylontvapp_cache.dat";                         
            loadCache(filename);                       
        }
        else if(action.equals("com.prinenix.ceylontvapp.AudioCache.action.SET_ITEM"))
        {           
            
        }        
        else if(action.equals("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD"))
        {
            // Missing boolean extras default to false. A missing URI arrives as null, and
            // downloadAudio rejects it and returns false.
            String fromURI = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prinenix.ceylontvapp.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
            downloadAudio(fromURI, overwrite, autoPlay);                
        }
        else if(action.equals("com.prinenix.ceylontvapp.AudioCache.action.DELETE"))
        {
            // Delete requests carry the URI in the same FROM_URI extra that is used for downloads.
            String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
            deleteFromCache(uri);
        }
            
        return START_NOT_STICKY;
    }
    
    // service methods
    final void saveCache(String filename)
    {
        // check given file name
        if(filename == null || filename.length() == 0)
            return;
                    
        // Skips the save when a save of the same file is already recorded. The map travels as a
        // parcelable extra, so the cast requires cache to be an AudioCacheMap. savingFile is set
        // before startService so the saver's SAVED broadcast passes the receiver's name check.
        if(this.cache != null && !filename.equals(this.savingFile))
        {           
            // start cache saver
            Intent intent = new Intent(this, AudioCacheSaver.class);            
            intent.putExtra("com.prinenix.ceylontvapp.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
            this.saving = true;
            this.savingFile = filename;
            startService(intent);            
        }
    }
    
    final void loadCache(String filename)
    {
        // check given file name
        if(filename == null || filename.length() == 0)
            return;        
        
        // Skips the load when a load of the same file is already recorded. loadingFile is set
        // before startService so the matching LOADED broadcast is accepted.
        if(this.cache != null && !filename.equals(this.loadingFile))
        {                      
            // start cache loader
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFile = filename;
            startService(intent);
            
            // Clearing pendingFile once its load has started keeps the saver receiver from
            // starting the same load a second time.
            if(filename.equals(this.pendingFile))            
                this.pendingFile = "";                        
        }
    }
        
    // cache service actions
    public final void requestFile(String file)
    {
        // Null or empty names are ignored. The case is chosen by comparing the request with
        // loadedFile.
        if(file == null || file.length() <= 0)
            return;
        
        // if no cache is loaded just load requested file
        if(this.loadedFile == null || this.loadedFile.length() == 0) // cache not loaded
        {
            this.loadCache(file);                  
        } 
        else
        {
            // Example: loadedFile is "a.dat" and "b.dat" is requested. pendingFile becomes "b.dat"
            // and saveCache("a.dat") runs; when the SAVED, CANCELLED or ERROR broadcast for
            // "a.dat" arrives, the saver receiver calls loadCache("b.dat"). Requesting "a.dat"
            // again only clears pendingFile.
            if(!file.equals(this.loadedFile))
            {
                this.pendingFile = file; // no matter if pending file exists requested file is pending now
                this.saveCache(loadedFile);  // the saver receiver loads the pending file afterwards
            } 
            else
                this.pendingFile = "";
        }         
    }
    
    /**
     * Returns true when a cached copy is confirmed or a download has been started. Returns false
     * when there is no map, the URI is empty, or storage is unavailable.
     */
    public final boolean downloadAudio(String uri, boolean overwrite, boolean autoPlay)
    {
        if(this.cache == null)
            return false;
        
        if(uri == null || uri.length() <= 0)
            return false;
        
        // if file already exists in cache broadcast already in cache        
        if(!overwrite && this.cache.isCached(uri))                
        {
            // verify that the file exists
            String path = this.cache.getPath(uri);
            // The map entry is used only if the file is still on disk. If it is missing, control
            // falls through and the URI is downloaded again.
            File file = new File(path);
            if(file.exists())
            {
                // The status is set to READY before the ALREADY_IN_CACHE broadcast. That broadcast
                // carries the stored path and the caller's autoPlay flag, so the listener can
                // start playback just as it would after a download.
                cache.setStatus(uri, CacheState.READY);

                // notify already in cache                           
                Intent intent = new Intent();
                intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", uri);
                intent.putExtra("com.prinenix.ceylontvapp.extra.TO_PATH", path);
                intent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                
                return true;
            }            
        }
        
        if(StorageHelper.isStorageAvailable())
        {
            // QUEUED is set first, so listeners get a STATUS_CHANGE before the path is created. An
            // unknown URI gets its map entry through this call.
            cache.setStatus(uri, CacheState.QUEUED);
            
            // prepare file path for the uri
            String path;            
          
            File cacheDir = new File(cache.getCacheDirectory());
            // The result of mkdirs is ignored, because a folder that already exists is fine too.
            cacheDir.mkdirs(); // create cache folder if does not exist
            
            // The new path is stored in the map before the downloader starts, and TO_PATH is read
            // back from the map, so the downloader writes to the path the cache records.
            path = cache.createPath(uri);
            cache.setPath(uri, path);                                    
                        
            Intent downloadIntent = new Intent(this, FileDownloader.class);        
            downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", uri);        
            downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.TO_PATH", cache.getPath(uri));
            downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", autoPlay);
            // The downloader always receives false here. The overwrite parameter only decides
            // whether the cached-copy shortcut above is skipped.
            downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.OVERWRITE", false);
            
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.prinenix.ceylontvapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            
            startService(downloadIntent);  
            
            return true;
        }          
        
        return false;
    }
    
    /**
     * Only an item in DOWNLOADING state gets a CANCEL request. The downloader's CANCELLED
     * broadcast later sets the status to CANCELLED through FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri)
    {
        if(this.cache == null)
            return;
        
        if(uri == null || uri.length() <= 0)        
            return;        
        
        // only a downloading item is cancelled
        CacheState state = cache.getStatus(uri);
        if(state == CacheState.QUEUED)
        {
                                                   
        }
        else if(state == CacheState.DOWNLOADING)
        {  
            // The intent has an explicit CANCEL action and is addressed to the FileDownloader
            // component, with the URI naming the transfer to stop.
            Intent intent = new Intent("com.prinenix.ceylontvapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", uri);
            startService(intent);
        }
            
        // other state will ignored
    }
    
    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable, or the URI is
     * not cached. Returns true when there is no path to delete, when the file is already gone, or
     * when a deletion has been started.
     */
    public final boolean deleteFromCache(String uri)
    {        
        if(this.cache == null || uri == null || uri.length() <= 0 || !StorageHelper.isStorageAvailable() || !cache.isCached(uri))
            return false;
        
        // get path to delete
        final String path = cache.getPath(uri);
        // An empty stored path returns true without changing the flag or the status.
        if(path == null || path.length() <= 0)        
            return true; // nothing to delete
        
        File file = new File(path);
        // When the file exists, the flag and the status change only inside the FileDeleter
        // callback. When the file is already gone, both are reset at once and no DELETED broadcast
        // is sent.
        if(file.exists())
        {
            // try deleting file            
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public final void onDeleteResult(boolean success)
                {   
                    if(success)
                    {                    
                        // Clearing the flag undoes the true value set when a download finishes.
                        // READY is the status given back to the entry after the delete.
                        cache.setItemFlag(uri, false);
                        cache.setStatus(uri, CacheState.READY);
                        broadcastDeleted(uri, path);
                    }
                    else
                    {
                        // On failure the entry keeps its flag and status, and an ERROR broadcast
                        // carries the URI and a message naming the path.
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }            
            }); 
            deleter.execute(path);  
        }
        else
        {
            cache.setItemFlag(uri, false);
            cache.setStatus(uri, CacheState.READY);
        }
    
        return true;
    }
            
    /**
     * Each CacheStore method below forwards to the current map. While cache is null the getters
     * return "", CacheItem.empty(), false, -1 or NONE, and the setters do nothing.
     */
    @Override
    public final String getCacheDirectory()
    {        
        return (cache != null) ? cache.getCacheDirectory() : "";
    } 
    
    @Override
    public final CacheItem getItem(String uri)
    {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }
    
    @Override
    public final boolean containsItem(String uri)
    {
       return (cache != null) ? cache.containsItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri)
    {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    @Override
    public final void setItemFlag(String uri, boolean flag)
    {
        if(cache != null) cache.setItemFlag(uri, flag);
    }    

    @Override
    public final int getProgress(String uri)
    {
        return (cache != null) ? cache.getProgress(uri) : -1;
    }

    @Override
    public final void setProgress(String uri, int progress)
    {
        if(cache != null) cache.setProgress(uri, progress);
    }
    
    @Override
    public final CacheState getStatus(String uri)
    {
        return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
    }
    
    @Override
    public final void setStatus(String uri, CacheState status)
    {
        if(cache != null) cache.setStatus(uri, status);
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheState status)
    {
        if(cache != null) cache.setProgressAndStatus(uri, progress, status);
    }
    
    @Override
    public final void setPath(String uri, String path)
    {
        if(cache != null) cache.setPath(uri, path);
    }

    @Override
    public final String getPath(String uri)
    {
        return (cache != null) ? cache.getPath(uri) : "";
    }   
    
    @Override
    public final String getTempPath(String uri)
    {
        return (cache != null) ? cache.getTempPath(uri) : "";
    }
    
    @Override
    public final String createPath(String uri)
    {
        return (cache != null) ? cache.createPath(uri) : "";
    }
    
    /**
     * Only stores the external listener. The map keeps its own relay listener, which forwards
     * status changes here, so this listener survives map replacement on LOADED.
     */
    @Override
    public final void setListener(CacheListener listener)
    {
        this.cacheListener = listener;
    }
    
            
    /**
     * The receivers are unregistered first and the save state is reset, so the closing saveCache
     * is not skipped as a duplicate and its result is not handled here. If no file was ever
     * loaded, loadedFile is empty and saveCache returns at once.
     */
    @Override
    public void onDestroy()
    {                      
        // unregister and release resources used by services
        if(this.downloaderReceiver != null)
        {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }  
        
        if(this.saverReceiver != null)
        {            
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
                
        if(this.loaderReceiver != null)
        {            
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
                    
        // always save the current mapping table and goodbye
        this.saveCache(this.loadedFile);                       
        
        // unset the listener
        if(this.cache != null)
        {
            // The relay listener is removed before the map reference is dropped, so later status
            // changes on that map send no broadcasts.
            cache.setListener(null);           
        }
        
        // prepare for gc
        this.cache = null;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands clients this service as a CacheStore, so bound components call the CacheStore
        // methods above directly.
        return new ServiceBinder<CacheStore>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }
        
    /**
     * Each of the three outcomes is accepted only for the name held in savingFile. All three reset
     * the save state and then load pendingFile, so a failed or cancelled save still lets
     * requestFile finish its switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
                // A broadcast for some other or older save, or one with no filename, is dropped
                // without touching state.
                if(filename == null || !filename.equals(savingFile))
                    return;                     
                
                broadcastSaved(filename);
                
                // reset save state
                saving = false;
                savingFile = "";

                // if there is a pending file load it                        
                if(pendingFile != null && pendingFile.length() > 0)
                {
                    // loadCache already clears pendingFile when it starts the load. The extra
                    // clear also drops the request when loadCache skipped it because that file was
                    // already loading.
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
            else if("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");                
                if(filename == null || !filename.equals(savingFile))
                    return;
                
                broadcastCancelled(filename);
                
                // reset save state
                saving = false;
                savingFile = "";

                // if there is a pending file load it                        
                if(pendingFile != null && pendingFile.length() > 0)
                {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }  
            else if("com.prinenix.ceylontvapp.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
                if(filename == null || !filename.equals(savingFile))
                    return;
                
                // The generic ERROR broadcast carries an empty FILE, so the failed filename is not
                // passed on.
                broadcastError();                           
                
                // reset save state
                saving = false;
                savingFile = "";

                // if there is a pending file load it                        
                if(pendingFile != null && pendingFile.length() > 0)
                {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }                 
        }  
    }      
    
    /**
     * Handles loader results for the name in loadingFile. Only LOADED changes loadedFile and
     * cache; cancel and error keep the previous map and file in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
                
                if(filename == null || !filename.equals(loadingFile))
                    return;
                
                // load success just change current loaded file property
                loadedFile = filename;
                
                // The loaded map replaces the current one. The cast expects the parcelable extra
                // to be an AudioCacheMap.
                cache = (AudioCacheMap)intent.getParcelableExtra("com.prinenix.ceylontvapp.extra.AUDIO_CACHE");
                
                // the pending file is loaded now
                if(filename.equals(pendingFile))
                    pendingFile = "";
                
                // The new map object carries no relay listener, so it is installed again. Without
                // it, status changes on the loaded map would reach neither broadcasts nor
                // cacheListener.
                cache.setListener(new CacheListener()
                {
                    @Override
                    public void onStatusChanged(String file, CacheState status)
                    {
                        broadcastStatusChange(file, status);
                        if(cacheListener != null)
                            cacheListener.onStatusChanged(file, status);
                    }
                });
                
                // LOADED is broadcast after the listener is in place and before the load state is
                // reset.
                broadcastLoaded(filename);                           
                
                // reset load state
                loading = false;
                loadingFile = "";               
               
            }
            else if("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");                
                if(filename == null || !filename.equals(loadingFile))
                    return;
                
                // A cancelled load is reported by filename, and loadedFile and cache stay as they
                // were.
                broadcastCancelled(filename);                
                
                // reset load state
                loading = false;
                loadingFile = "";
                
                // we still have the reference for the last loaded cache
               
            }  
            else if("com.prinenix.ceylontvapp.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
                if(filename == null || !filename.equals(loadingFile))
                    return;
                
                // As with saves, the load error goes out as the generic ERROR broadcast with an
                // empty FILE.
                broadcastError();                           
                
                // reset load state
                loading = false;
                loadingFile = "";
                
                // we still have the reference for the last loaded cache
            }                 
        }  
    }
    
    /**
     * Each downloader result is applied only to URIs the current map contains. After a map switch,
     * results for URIs unknown to the new map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            if("com.prinenix.ceylontvapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0)
                {                                     
                    // only items known to the cache are handled
                    if(cache.containsItem(fromURI))                    
                    {                        
                        String toPath = intent.getStringExtra("com.prinenix.ceylontvapp.extra.TO_PATH");
                        // The status moves to DOWNLOADING, and a separate DOWNLOADING broadcast
                        // passes on the target path for progress displays.
                        cache.setStatus(fromURI, CacheState.DOWNLOADING);
                        
                        broadcastDownloading(fromURI, toPath);                        
                    }
                }                
            }
            
            if("com.prinenix.ceylontvapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0)
                {
                    // only items known to the cache are handled
                    if(cache.containsItem(fromURI))                    
                    {                        
                        String toPath = intent.getStringExtra("com.prinenix.ceylontvapp.extra.TO_PATH");
                        // The flag is set to true before the status becomes DOWNLOADED, and
                        // autoPlay is taken from the downloader's broadcast, which echoes the
                        // value sent in downloadAudio.
                        cache.setItemFlag(fromURI, true);                                                    
                        cache.setStatus(fromURI, CacheState.DOWNLOADED);
                        // is it requested to be auto played                        
                        boolean autoPlay = intent.getBooleanExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);                            
                        
                        broadcastDownloaded(fromURI, toPath, autoPlay);
                    }     
                }                
            }
            else if("com.prinenix.ceylontvapp.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0)
                {                    
                    // only items known to the cache are handled
                    if(cache.containsItem(fromURI))                    
                    {
                        // A cancel only changes the status. The relay listener's STATUS_CHANGE
                        // broadcast is the only notice sent.
                        cache.setStatus(fromURI, CacheState.CANCELLED);
                    }                            
                }                    
            }
            else if("com.prinenix.ceylontvapp.FileDownloader.broadcast.ERROR".equals(action))     
            {
                String fromURI = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0)
                {                    
                    // only items known to the cache are handled
                    if(cache.containsItem(fromURI))                    
                    {        
                        // The status becomes ERROR. The downloader's message is passed on with the
                        // URI when present; otherwise the bare ERROR broadcast is sent.
                        cache.setStatus(fromURI, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromURI, errorMessage);
                        else
                            broadcastError();
                    }                        
                }                
            }        
        }                
    }
    
    // broadcast methods
    final void broadcastDownloading(String fromURI, String toPath)
    {
        // Each broadcast helper sends an implicit intent with CATEGORY_DEFAULT, matching the
        // category that the filters registered in onCreate add.
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.prinenix.ceylontvapp.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String fromURI, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", fromURI); 
        intent.putExtra("com.prinenix.ceylontvapp.extra.TO_PATH", toPath);
        intent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    final void broadcastStatusChange(String uri, CacheState status)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, so receivers read the CacheState name rather
        // than a parcel.
        intent.putExtra("com.prinenix.ceylontvapp.extra.STATUS", status.name());
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILE", uri);
        sendBroadcast(intent);
    }
    
    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", uri);
        intent.putExtra("com.prinenix.ceylontvapp.extra.TO_PATH", path);
        sendBroadcast(intent);
    }
    
    final void broadcastError()
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The three error helpers share the AudioCache ERROR action. This one sends an empty FILE,
        // broadcastFileError sends a filename, and broadcastErrorMessage adds a message.
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    final void broadcastFileError(String filename)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILE", filename);
        sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String fromURI, String message)
    {
        Intent intent = new Intent();        
        intent.setAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the error forms apart by whether ERROR_MESSAGE is present and whether
        // FILE is empty.
        intent.putExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.prinenix.ceylontvapp.extra.FILE", fromURI);
        sendBroadcast(intent);
    }
}
