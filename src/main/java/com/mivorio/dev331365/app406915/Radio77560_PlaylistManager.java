/*
 * Loads a cached playlist file, expands a playlist from string-array resources, or saves the
 * current playlist, one action intent at a time on the intent service's worker thread. The
 * resulting playlist is kept in a static field that receivers read after the matching broadcast.
 * Progress is written to private shared preferences, where other components can query it through
 * the static status helpers. A CANCEL intent is handled at once in onStartCommand: it flags the
 * service and cancels any active file task or expander, and the worker checks for that after each
 * step.
 */
package com.mivorio.dev331365.app406915;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77560_PlaylistManager extends IntentService
{
	/**
	 * onStartCommand writes these fields on the main thread while onHandleIntent reads them on the
	 * worker thread, so they are volatile.
	 */
	private volatile PlaylistFile cacheStore;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast report
	 * this copy, while other components read the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared with receivers in the same process; it is replaced after a successful load or
	 * expansion and is read as the input to expansion and saving.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio77560_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both saving and loading, so a caller checking either helper sees an
	 * expansion as busy.
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when the key was never written; a stored name
	 * that matches no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager", MODE_PRIVATE);

    	if (prefs != null)
    	{
    		if (prefs.contains("STATUS"))
    		{
    			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}
        
        return status;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step or broadcast
	 * runs.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	public Radio77560_PlaylistManager()
	{
		super("Radio77560_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
	    	final String action = intent.getAction();
	    	
	    	// Handled here instead of in onHandleIntent, which would only see it after the queued
	    	// work; the intent still goes to super below, and onHandleIntent has no branch for it.
	    	if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.action.CANCEL".equals(action))
	    	{
	    		cancelled = true;
	    		
	    		if (cacheStore != null)
	    			cacheStore.state = TaskState.CANCELLED;
	    		
	    		if (expander != null)
	    			expander.cancel();
	    		
	    		stopSelf();
	    	}
		}
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is cancelled; an
		// active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (cacheStore != null)
			{
				if (cacheStore.isPending() || cacheStore.isRunning())
					cacheStore.state = TaskState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

	    	if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.action.LOAD".equals(action))
	    	{
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");
	    		// The limit defaults to one day; a value of zero or less turns off the age check
	    		// in loadPlaylist.
	    		final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	    		
	    		if (filename != null && !"".equals(filename))
	    		{
		    		final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

	    			// Cancellation is checked after loading, so a cancelled request reports
	    			// CANCELLED_LOADING even if a playlist was read.
	    			if (cancelled || (cacheStore != null && cacheStore.isCancelled()) || (expander != null && expander.isCancelled()))
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    			else
	    			{
	    				if (playlist != null)
	    				{
		    				if (playlist != null)
		    				{
			    		    	final Intent broadcastIntent = new Intent();
			    		    	broadcastIntent.setAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		    	
			    		    	// The static field is set before the broadcast, so a receiver
			    		    	// calling getCurrentPlaylist already sees the new playlist.
			    		    	Radio77560_PlaylistManager.currentPlaylist = playlist;
			    		    	
			    		    	broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
			    		    	sendBroadcast(broadcastIntent);
		    				}
	    				}
	    				else
	    				{
		    		    	final Intent broadcastIntent = new Intent();
		    		    	broadcastIntent.setAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		    	// status holds whatever loadPlaylist set, such as STALE or NOT_FOUND,
		    		    	// which tells the receiver why nothing was loaded.
		    		    	broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS", status.name());
		    		    	broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
		    		    	sendBroadcast(broadcastIntent);
	    				}
	    			}
	    		}
	    		else
	    		{
					// A null or empty filename skips loading entirely and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	    	}
	    	else if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.action.EXPAND".equals(action))
	    	{
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = null;
	    		// Expansion starts from the playlist left in the static field by an earlier load
	    		// or expansion; its id, title, description, modes and owner carry over to the
	    		// built playlist.
	    		final Playlist notExpandedPlaylist = Radio77560_PlaylistManager.currentPlaylist;
	    		
	    		if (notExpandedPlaylist != null)
	    		{
		    		final String id = notExpandedPlaylist.getId();
		    		// Each id names a string-array resource, and the four arrays are passed
		    		// together to addTracks.
		    		final int filesResId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILES_RES_ID", 0);
		    		final int titlesResId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		final int descriptionsResId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		final int trackTypesResId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		final String filename = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");
		    		// Saving needs the flag and a filename that is not empty; a null filename
		    		// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
		    		final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		
					// This returns right after reporting, so a cancelled service never creates an
					// expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, notExpandedPlaylist.getId());
						return;
					}
					else
					{
						if (notExpandedPlaylist != null)
						{
							final Resources resources = getResources();
							
							if (resources != null)
							{
								expander = new PlaylistExpander(notExpandedPlaylist.getId(), notExpandedPlaylist.getTitle());
								
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									playlist = expander.setDescription(notExpandedPlaylist.getDescription())
													   .setRepeatMode(notExpandedPlaylist.getRepeatMode())
													   .setPlaylistMode(notExpandedPlaylist.getPlaylistMode())
													   .setOwner(notExpandedPlaylist.getOwner())
						    					   	   .addTracks(files, titles, descriptions, trackTypes)
													   .build();
								}
							}
						}
					}
		    		
		    		// The check comes before the result, so an expander cancelled while building
		    		// reports CANCELLED_EXPANDING even if build returned a playlist.
		    		if (expander != null && expander.isCancelled())
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, id);
		    		}
		    		else if (playlist != null)
		    		{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
				    		final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		Radio77560_PlaylistManager.currentPlaylist = playlist;
			    			// Only the id travels in the broadcast; receivers take the playlist
			    			// itself from the static field.
			    			broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
				    		sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast on the same worker thread and
						// moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
		    		}
		    		else
		    		{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
		    		}
	    		}
	    		else
	    		{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    	}
	    	else if ("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.action.SAVE".equals(action))
	    	{
	    		setStatus(PlaylistStatus.SAVING);
	    		final String filename = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");
	    		// Saves whatever the static field holds; if that is null, savePlaylist reports
	    		// ERROR_SAVING.
	    		savePlaylist(Radio77560_PlaylistManager.currentPlaylist, filename);
	    	}
		}
	}

	/**
	 * Returns the cached playlist only if the file loaded and is young enough; otherwise it
	 * returns null and leaves the reason in status. Example: with the default one-day limit, a
	 * file stamped 25 hours ago has an age above 86,400,000 ms and is marked STALE. A timestamp
	 * later than now gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		cacheStore = new PlaylistFile();
		
		if (cacheStore != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the moment the request
				// started.
				final long now = System.currentTimeMillis();
    			cacheStore.load(this, filename);

    			if (!cacheStore.isCancelled() && !cacheStore.isFailed())
    			{
    				final long age = now - cacheStore.timestamp;
    				
    				// If setting a maximum age, ignore if older (=> age > maxAgeMilliseconds) or from the future (age < 0)
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = cacheStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
    			}
    			else if (cacheStore.isFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * saved becomes true only once a file task exists. A null playlist, a null or empty filename,
	 * or a save that throws therefore all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing cacheStore puts this save task under CANCEL, and onDestroy leaves it
			// running while the status is SAVING.
			cacheStore = new PlaylistFile(playlist);

			if (cacheStore == null)
				return;

			saved = true;

			try
			{
				cacheStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Announce that the playlist was saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				saved = false;
				e.printStackTrace();
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The error broadcast carries the current status name and adds the filename and playlist id
	 * extras only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
	}
}
