package com.mivorio.dev331365.app406915;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that owns the audio cache map and forwards AudioCacheIndex calls to it. It turns start
 * commands into save, load, download and delete work, and relays the results as broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheIndex {
	AudioCacheIndex					cache			= new AudioCacheMap();
	String							cacheFileName	= "";
	/**
	 * This holds a file to load once the current cache file has been saved.
	 */
	String 							pendingLoadFile = "";
	private AudioCacheSaverReceiver	saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver	downloaderReceiver;
	private final Handler			handler			= new Handler();

	/**
	 * These track the in-flight save and the file name it was queued for.
	 */
	boolean							saving;
	String							queuedSaveFile;
	boolean loading;
	String loadingFile;
	AudioCacheListener 	listener;

	@Override
	public IBinder onBind( Intent intent ) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// The field initializer already creates a map. This also replaces a null cache or the
		// shared EMPTY_CACHE, so the listener is never attached to the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		// The listener is attached before the receivers register, so status changes from incoming
		// broadcasts reach it.
		cache.setListener(new ServiceCacheListener(this));

		// If the FileDownloaderReceiver is not set, listen for downloads
		if ( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter(
							"com.mivorio.dev331365.app406915.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev331365.app406915.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.mivorio.dev331365.app406915.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev331365.app406915.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver( this );

			if ( downloaderReceiver != null ) registerAppReceiver( downloaderReceiver,	filter );
		}

		// If the saverReceiver is not set, listen for saving events
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev331365.app406915.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.mivorio.dev331365.app406915.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev331365.app406915.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver( this );

			if ( saverReceiver != null ) {
				registerAppReceiver( saverReceiver, filter );
				// The save-tracking state is reset together with registering the receiver that
				// reports save results.
				saving = false;
				queuedSaveFile = "";
			}
		}

		// If the loaderReceiver is not set, listen for loading events
		if ( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev331365.app406915.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver( this );

			if ( loaderReceiver != null ) {
				registerAppReceiver( loaderReceiver, filter );
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unset downloadReceiver
		if ( downloaderReceiver != null ) {
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		// Unset saverReceiver
		if ( saverReceiver != null ) {
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
			queuedSaveFile = "";
		}

		// Unset loaderReceiver
		if ( loaderReceiver != null ) {
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		//Save Cache
		saveCache( cacheFileName );

		// The listener is detached before cache is dropped. After this, every AudioCacheIndex
		// method below falls back to its empty default.
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		final String action = intent.getAction();
		if ( action.equals(	"com.mivorio.dev331365.app406915.AudioCache.action.START" )) {
			//Empty, nothing to do here	
		} else if ( action.equals( "com.mivorio.dev331365.app406915.AudioCache.action.SAVE_CACHE" ) ) {
			String fileName = intent.getStringExtra( "com.mivorio.dev331365.app406915.extra.FILENAME" );
			// With no filename extra, or an empty one, saves use the default cache file name.
			if ( fileName == null || fileName.length() == 0 ) fileName = "com.mivorio.dev331365.app406915_cache.dat";
			saveCache( fileName );
		} else if ( action.equals( "com.mivorio.dev331365.app406915.AudioCache.action.LOAD_CACHE" ) ) {
			String fileName = intent.getStringExtra( "com.mivorio.dev331365.app406915.extra.FILENAME" );
			if ( fileName == null || fileName.length() == 0 ) fileName = "com.mivorio.dev331365.app406915_cache.dat" ;
			startLoad( fileName );
		} else if ( action.equals( "com.mivorio.dev331365.app406915.AudioCache.action.SET_ITEM" ) ) {
			//Empty, nothing to do here
		} else if ( action.equals( "com.mivorio.dev331365.app406915.AudioCache.action.DOWNLOAD" )  ) {
			String fromUri = intent.getStringExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.mivorio.dev331365.app406915.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev331365.app406915.extra.AUTOPLAY", false);
			startDownload( fromUri, overwrite, autoplay );
		} else if ( action.equals( "com.mivorio.dev331365.app406915.AudioCache.action.DELETE" ) ) {
			String fromUri = intent.getStringExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI" );
			deleteItem( fromUri );
		}

		// START_NOT_STICKY: if the process is killed, the service is not restarted unless more
		// commands are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind( Intent intent ) {
		// Returning true makes later binds call onRebind instead of onBind.
		return true; //Enables onRebind
	}

	private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter ) {
		// RECEIVER_NOT_EXPORTED exists from API 33. It keeps the receivers from getting broadcasts
		// sent by other apps. Older versions have no such flag and use the plain overload.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		} else {
			registerReceiver( receiver, filter );
		}
	}

	private void saveCache( String fileName ) {
		if (fileName == null || fileName.length() <= 0) return ;
		if (cache == null) return;
		// A second save to the file that is already queued is dropped until queuedSaveFile is
		// reset to another value.
		if (fileName.equals( queuedSaveFile)) return ;

		Intent i = new Intent( this, AudioCacheSaver.class );
		// The cast requires cache to be an AudioCacheMap. That is the only type this class assigns
		// to it.
		i.putExtra( "com.mivorio.dev331365.app406915.extra.AUDIO_CACHE", ( AudioCacheMap )cache );
		i.putExtra( "com.mivorio.dev331365.app406915.extra.FILENAME", fileName );

		// The flags are set before startService, so a repeat save issued during startup is already
		// seen as queued.
		saving = true;
		queuedSaveFile = fileName;
		startService( i );
	}

	final void startLoad( String fileName ) {
		if ( fileName == null || fileName.length() <= 0 ) return;
		if ( cache == null ) return;
		// A load of the file already being loaded is ignored, so repeated LOAD_CACHE commands
		// start one loader.
		if ( fileName.equals( loadingFile ) ) return;

		Intent intent = new Intent( this, AudioCacheLoader.class );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILENAME", fileName );

		loading = true;
		loadingFile = fileName;
		startService( intent );

		// The pending load is cleared only when this call started the file it named.
		if ( fileName.equals( pendingLoadFile ) ) pendingLoadFile = "";
	}

	/**
	 * With no current cache file, the load starts at once. With a different current file, that
	 * file is saved first and the new name is kept in pendingLoadFile. Asking for the current file
	 * clears any pending load.
	 */
	public final void setPendingLoad( String fileName ) {
		if ( fileName == null || fileName.length() <= 0 ) return;

		if ( cacheFileName == null || cacheFileName.length() == 0 ) {
			startLoad( fileName );
		} else {
			if ( !fileName.equals( cacheFileName ) ) {
				pendingLoadFile = fileName;
				saveCache( cacheFileName );
			} else {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Returns true when the item is already cached or a download was started. Returns false for a
	 * null or empty URI, a null cache, or storage that is not ready.
	 */
	public final boolean startDownload( String fromUri, boolean overwrite, boolean autoplay ) {
		// Check for nulls and empty string URIs
		if ( cache == null || fromUri == null || fromUri.length() <= 0 )
			return false;

		// If it is not overwriting the file, Check to see if it is already
		// downloaded and add to cache if necessary
		if ( !overwrite ) {
			// A cached entry is trusted only while its file still exists. Otherwise the item falls
			// through and is downloaded again.
			if ( cache.isDownloaded( fromUri ) ) {
			    String toPath = cache.getLocalPath( fromUri );

                File localFile = new File( toPath );
                if ( localFile.exists() ) {
                    //Update cache state
                    cache.setStatus( fromUri, CacheState.READY );

                    // Send an ALREADY IN CACHE broadcast
                    Intent intent = new Intent();
                    // Set the action of the event -- send
                    intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.ALREADY_IN_CACHE" );
                    // Set the broadcast category
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Send originating URI and local path
                    intent.putExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI", fromUri );
                    intent.putExtra( "com.mivorio.dev331365.app406915.extra.TO_PATH", toPath );
                    intent.putExtra( "com.mivorio.dev331365.app406915.extra.AUTOPLAY", autoplay );
                    // Send notification
                    sendBroadcast( intent );

                    return true;
                }
            }
		}

		// If external storage isn't available return false
		if ( !DeviceState.isStorageReady() ) return false;

		// Continue download
		// Set cache status to QUEUED
		cache.setStatus( fromUri, CacheState.QUEUED );

		// Make cache directory if it doesn't exist yet
		new File( cache.getCacheDirectory() ).mkdirs();

		// Generate local path
		String localPath = cache.generateLocalPath( fromUri );
		// Set local path to download to in cache
		cache.setLocalPath( fromUri, localPath );

		// Create and start the FileDownloader service using local path
		Intent intent = new Intent( this, FileDownloader.class );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI", fromUri );
		// The path is read back from the cache rather than from localPath, so the downloader gets
		// whatever setLocalPath stored.
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.TO_PATH", cache.getLocalPath( fromUri ) );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.ACCEPT_HEADER", "audio/*" );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.AUTOPLAY", autoplay );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.OVERWRITE", false );
		// This is passed to the downloader as the types to refuse. text/html is the only entry.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add( "text/html" );
		intent.putStringArrayListExtra(
				"com.mivorio.dev331365.app406915.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes );

		startService( intent );

		return true;
	}

	/**
	 * Only a DOWNLOADING item gets a cancel request. QUEUED and every other state are left as they
	 * are.
	 */
	public final void cancelDownload( String fromUri ) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return ;

		CacheState state = cache.getStatus( fromUri );

		if ( state == CacheState.QUEUED ) {
			// Queued downloads are not cancelled
		} else if ( state == (CacheState.DOWNLOADING) ) {
            // The cancel is sent as a service command to FileDownloader, not as a broadcast.
            Intent startCancelIntent = new Intent( "com.mivorio.dev331365.app406915.FileDownloader.action.CANCEL", null, this, FileDownloader.class );
            startCancelIntent.putExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI", fromUri );
            startService( startCancelIntent );
		}
	}

	/**
	 * Returns false when the item is not downloaded or storage is not ready, and true in every
	 * other case.
	 */
	public final boolean deleteItem( String fromUri ) {
		if ( cache == null || fromUri == null || fromUri.length() <= 0
				|| !DeviceState.isStorageReady() ) return false;

		if ( !cache.isDownloaded( fromUri ) ) return false;

		final String toPath = cache.getLocalPath( fromUri );
		// An empty stored path counts as deleted, and the cache state is not touched.
		if ( toPath == null || toPath.length() <= 0 ) return true;
		
		File file = new File( toPath );
		if ( file.exists() ) {
		    FileDeleteTask deleter;

            // Create the task to delete this file.
            deleter = new FileDeleteTask(
                    new DeleteCallback(this, fromUri, toPath) );
            // Execute the deletion
            deleter.execute(toPath);
            
            // Deletion runs in a FileDeleteTask. DeleteCallback gets the URI and path to act on
            // when it finishes, so no state changes here.
            return true;
		} else {
			// The file is already gone, so the entry is marked uncached and READY right away.
			cache.setCached( fromUri, false );
			cache.setStatus( fromUri, CacheState.READY);
		}
		
		return true;
	}

	// Method to broadcast that file saving has successfully finished
	final void broadcastSaved( String fileName ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.SAVED" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Send the file name
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILENAME", fileName );

		// Send notification
		sendBroadcast( intent );
	}

	// Method to broadcast that file loading has successfully finished
	final void broadcastLoaded( String fileName ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.LOADED" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Set the file name
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILENAME", fileName );

		// Send notification
		sendBroadcast( intent );
	}

	// Method to broadcast that file saving or loading has been cancelled
	final void broadcastCancelled( String fileName ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.CANCELLED" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Set the file name
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILENAME", fileName );

		// Send notification
		sendBroadcast( intent );
	}

	// Method to broadcast that an error has occurred
	final void broadcastError() {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.ERROR" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Set an empty file
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILE", "" );

		// Send notification
		sendBroadcast( intent );
	}

	// Method to broadcast that an error has occurred, with the error message in the file extra
	final void broadcastErrorFile( String errorMessage ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.ERROR" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Set the file
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILE", errorMessage );

		// Send notification
		sendBroadcast( intent );
	}

	// Method to broadcast that the item at provided file path has been deleted.
	final void broadcastDeleted( String fromUri, String toPath ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.DELETED" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Send local path of file (and originating URL)
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI", fromUri );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.TO_PATH", toPath );

		// Send notification
		sendBroadcast( intent );
	}

	// Method to broadcast that downloading has finished for the item at provided file path.
	final void broadcastDownloaded( String fromUri, String toPath, boolean autoplay ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.DOWNLOADED" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Send local path of file (and originating URL)
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI", fromUri );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.TO_PATH", toPath );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.AUTOPLAY", autoplay );
		// Send notification
		sendBroadcast( intent );
	}

	// Method to broadcast that the item at the provided file path
	// is downloading.
	final void broadcastDownloading(String fromUri, String toPath) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.DOWNLOADING" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Send local path of file (and originating URL)
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FROM_URI", fromUri );
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.TO_PATH", toPath );

		// Send notification
		sendBroadcast( intent );
	}

	/**
	 * state must not be null, because name() is called on it.
	 */
	final void broadcastStatusChange( String fromUri, CacheState state ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.STATUS_CHANGE" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Send the status name and the item
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.STATUS", state.name() );
		// The URI goes in the FILE extra, not FROM_URI, so receivers of STATUS_CHANGE must read
		// FILE.
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILE", fromUri );

		// Send notification
		sendBroadcast( intent );
	}

	final void broadcastItemError( String fromUri, String errorMessage ) {
		// Create an intent object
		Intent intent = new Intent();

		// Set the action of the event
		intent.setAction( "com.mivorio.dev331365.app406915.AudioCache.broadcast.ERROR" );
		// Set the broadcast category
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Send error message and the item
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.ERROR_MESSAGE", errorMessage );
		// ERROR broadcasts from broadcastItemError, broadcastError and broadcastErrorFile share
		// one action. Only this one adds ERROR_MESSAGE. In broadcastErrorFile, FILE holds the
		// message text.
		intent.putExtra( "com.mivorio.dev331365.app406915.extra.FILE", fromUri );

		// Send notification
		sendBroadcast( intent );
	}

	/**
	 * All the AudioCacheIndex methods delegate to cache. Once onDestroy has nulled it, they return
	 * false, NONE, empty values or do nothing.
	 */
	@Override
	public final boolean hasItem( String fromUri ) {
		return cache != null ? cache.hasItem( fromUri ) : false;
	}

	@Override
	public final CacheState getStatus( String fromUri ) {
		return cache != null ? cache.getStatus( fromUri ) : CacheState.NONE;
	}

	@Override
	public final CacheItem getCacheItem( String fromUri ) {
		return cache != null ? cache.getCacheItem( fromUri ) : CacheItem.empty();
	}

	@Override
	public final String getLocalPath( String fromUri ) {
		return cache != null ? cache.getLocalPath( fromUri ) : "";
	}

	@Override
	public final String getItemUrl( String fromUri ) {
		return cache != null ? cache.getItemUrl( fromUri ) : "";
	}

	@Override
	public final boolean isDownloaded( String fromUri ) {
		return cache != null ? cache.isDownloaded( fromUri ) : false;
	}

	@Override
	public final void setLocalPath( String fromUri, String toPath ) {
		if ( cache != null )cache.setLocalPath( fromUri, toPath );
	}

	@Override
	public final void setStatus( String fromUri, CacheState state ) {
		if ( cache != null ) cache.setStatus( fromUri, state );
	}

	@Override
	public final void setItemStatusPercent( String fromUri, int percent,
			CacheState state ) {
		if ( cache != null ) cache.setItemStatusPercent( fromUri, percent, state );
	}

	@Override
	public final void setCached( String fromUri, boolean cached ) {
		if ( cache != null ) cache.setCached( fromUri, cached );
	}

	@Override
	public final String generateLocalPath( String fromUri ) {
		return cache != null ? cache.generateLocalPath( fromUri ) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setDownloadPercent( String fromUri, int percent ) {
		if (cache != null ) cache.setDownloadPercent( fromUri, percent );
	}

	/**
	 * The listener is stored on the service only. The cache keeps its own ServiceCacheListener.
	 */
	@Override
	public final void setListener( AudioCacheListener listener ) {
		this.listener = listener;
	}

	@Override
	public final void savePosition( String fromUri, int position ) {
		if ( cache != null ) cache.savePosition( fromUri, position );
	}


}
