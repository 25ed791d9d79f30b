/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a local broadcast, and records progress as a status name in private shared
 * preferences that readStatus lets other components poll. LOAD reads a file through
 * Playlist.PlaylistFile, checks its age, hands playback to AudioService and publishes the result
 * as the static current playlist. EXPAND rebuilds that current playlist from four resource string
 * arrays and may then save it, while SAVE writes the current playlist to a private file, so both
 * act on whatever an earlier LOAD or EXPAND stored in this process. CANCEL is handled on the main
 * thread in onStartCommand, which raises the volatile cancelled flag and cancels any file task or
 * expander in flight, and the worker checks these after each step.
 */
package com.galrotia.laguanakmuslimoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209583_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.galrotia.laguanakmuslimoffline.Audio209583.PlaylistManager.";
	}

	/**
	 * Static, so shared by every instance of the service; it stays null until a LOAD or EXPAND
	 * succeeds in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * EXPANDING counts as busy here and also in isSaving, because an expand may end by saving its
	 * result.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

	static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static private Playlist currentPlaylist = null;

	/**
	 * Returns UNKNOWN when no status has been written yet. Only setStatus writes the key, always
	 * as an enum name, so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns a playlist only when the file loaded, its task did not fail, and it is fresh enough;
	 * otherwise it returns null with the status left as STALE, NOT_FOUND, ERROR_LOADING, or still
	 * LOADING. A maxAgeMillis of zero or less turns the age check off. Example: a limit of
	 * 86,400,000 ms and a file stamped 90,000,000 ms ago gives STALE; a timestamp in the future
	 * gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// The clock is read before loading, so the age is measured from when this call
				// started.
				long current = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (fileTask.isLoaded() && (fileTask.state != Playlist.PlaylistFile.State.FAILED)) {
					long age = current - fileTask.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(fileTask, this);
						setStatus(PlaylistStatus.FRESH);
						// Playback is handed to the new playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.takePlayback(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or any IOException leads to ERROR_SAVING and an ERROR broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistFile(playlist);

			if (fileTask != null) {
				try {
					fileTask.state = Playlist.PlaylistFile.State.SAVING;

					DataOutputStream out = null;

					try {
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						fileTask.saveTo(out);
						// The state turns DONE only once saveTo returns. An IOException from flush
						// or close below still reaches the outer catch, so the status becomes
						// ERROR_SAVING even though the state is already DONE.
						fileTask.state = Playlist.PlaylistFile.State.DONE;
					} catch (IOException e) {
						fileTask.state = Playlist.PlaylistFile.State.FAILED;
						throw e;
					} finally {
						if (out != null) {
							try {
								// The nested finally makes close run even when flush throws.
								out.flush();
							} finally {
								out.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					Intent cast = new Intent();
					cast.setAction(Audio209583_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					cast.addCategory(Intent.CATEGORY_DEFAULT);
					cast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcaster.sendBroadcast(cast);
					// Returning here skips the error report below, which is reached only after an
					// IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates both the field that broadcastError reads and the preference that readStatus reads.
	 * commit writes synchronously, so a later readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status to say which failure occurred, so callers set the
	 * status first. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent cast = new Intent();
		cast.setAction(Audio209583_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		cast.addCategory(Intent.CATEGORY_DEFAULT);
		cast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			cast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			cast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(cast);
	}

	private static final String PREFS_NAME = "com.galrotia.laguanakmuslimoffline.Audio209583.PlaylistManager";
	/**
	 * Unlike the action names, this prefix has no Audio209583 segment, and receivers must build
	 * extra keys with exactly this prefix.
	 */
	private static final String EXTRA_PREFIX = "com.galrotia.laguanakmuslimoffline.PlaylistManager.";
	private static final String LOAD = "com.galrotia.laguanakmuslimoffline.Audio209583.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.galrotia.laguanakmuslimoffline.Audio209583.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.galrotia.laguanakmuslimoffline.Audio209583.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.galrotia.laguanakmuslimoffline.Audio209583.PlaylistManager.action.CANCEL";
	/**
	 * The max age is set to 0, so loads started from this intent skip the staleness check; the
	 * 24-hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loader = new Intent(LOAD, null, context, Audio209583_PlaylistManager.class);
		loader.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		loader.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return loader;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	public Audio209583_PlaylistManager() {
		super("Audio209583_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// cancel an unfinished file task unless a save is in progress
			if ((fileTask != null) && ((fileTask.state == Playlist.PlaylistFile.State.LOADING) || (fileTask.state == Playlist.PlaylistFile.State.SAVING))) {
				fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		// Only an expander that is still pending or running is cancelled.
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.RUNNING) || (expander.state == Playlist.PlaylistExpander.State.PENDING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, while CANCEL has already acted in
	 * onStartCommand on the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long DEFAULT_MAX_AGE_MILLISECS = (long) 1000 * 60 * 60 * 24; // 24-hour threshold
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// All three signals are checked: the service flag, the file task's state, and
					// an expander that may remain from an earlier EXPAND on this instance.
					if ((!cancelled) && ((fileTask == null) || (fileTask.state != Playlist.PlaylistFile.State.CANCELLED)) && ((expander == null) || (!expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent cast = new Intent();
								cast.setAction(Audio209583_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								cast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see it.
								setCurrentPlaylist(playlist);
								cast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
								cast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.playlistId);
								broadcaster.sendBroadcast(cast);
							}
						} else {
							Intent cast = new Intent();
							cast.setAction(Audio209583_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							cast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, for example STALE or
							// NOT_FOUND.
							cast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
							cast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
							broadcaster.sendBroadcast(cast);
						}
					} else { // loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.playlistId;
					Playlist playlist = null;
					// Each resource id is 0 when its extra is missing.
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A null filename passes this check because it is not equal to "", and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false)));
					// A cancel that arrived first skips building entirely. The playlist stays
					// null, and the final else-if then avoids a second error report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.playlistId);
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.sourceUri);
								if (expander != null) {
									String[] titles = resources.getStringArray(titlesResId);
									String[] files = resources.getStringArray(filesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.type = sourcePlaylist.type;
									expander.title = sourcePlaylist.title;
									expander.description = sourcePlaylist.description;
									expander.trackType = sourcePlaylist.trackType;
									// The expander copies type, title, description and track type
									// from the source, then builds a new playlist from the arrays,
									// passed in the order files, titles, descriptions, track
									// types.
									playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander can be cancelled from onStartCommand while build runs, so it is
					// checked again here.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist takes the live track before it replaces the source
						// as current.
						AudioService.takePlayback(playlist);
						if (playlist != null) {
							Intent cast = new Intent();
							cast.setAction(Audio209583_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							cast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							cast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(cast);
						}
						// The expanded playlist is saved directly, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) { // a cancel has been reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
