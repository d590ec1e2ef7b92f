/*
 * Opens one track, then either starts it as the current channel or, when preloadNext is set,
 * attaches it to the current GaplessChannel as the next track. Dropbox tracks play only from their
 * stored local copy. Remote tracks play from the database cache when the cached file exists and
 * otherwise go through openUrl. Local tracks, cue sub-tracks included, open directly. Outcomes
 * reach PlayingService through handler messages, onPlaybackError, nextTrackError and the gapless
 * callbacks. At the end the task clears service.playbackTask if it is still the current task.
 */
package ru.landaria.player.Services;

import android.os.Build;
import android.os.Environment;
import android.os.Message;

import java.io.File;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioCue;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Helpers.BassChannel;
import ru.landaria.player.Helpers.BassPlayer;
import ru.landaria.player.Helpers.GaplessChannel;
import ru.landaria.player.Helpers.PlaybackControl;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.R;
import ru.landaria.player.utils.ObjectUtils;
import ru.landaria.player.utils.TrackFiles;

class TrackPlaybackTask implements Runnable
{
	public final Audio audio;
	// true when the next track is being buffered for gapless playback
	public final boolean preloadNext;
	/**
	 * Seek position applied right after opening; for cue tracks it is relative to the cue start.
	 */
	private final int startOffset;
	private final boolean fadeIn;
	final PlayingService service;
	/**
	 * true if the result of this task is no longer needed
	 */
	volatile boolean cancelled;

	/**
	 * When set, a successful preload is also announced through onGaplessTrackReady and
	 * notifyTrackChanged, and a failed one through onGaplessFailed. It is volatile so a write from
	 * another thread is seen by run.
	 */
	private volatile boolean initGaplessOnComplete;

	public TrackPlaybackTask(PlayingService service, int offset, Audio audio,
	                         boolean fadeIn, boolean preloadNext)
	{
		this.service = service;
		startOffset = offset;
		this.audio = audio;
		this.fadeIn = fadeIn;
		this.preloadNext = preloadNext;
	}

	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		BassChannel player = null;
		try
		{
			int cueTrackStart = 0;
			int cueTrackEnd = 0;

			if (audio.isDropbox())
			{
				final String url = ((AudioDropBox) audio).getDropboxPath();
				final String localUrl = PlayerDatabase.getInstance().getDropboxLocalUrl(url);
				if (localUrl != null)
				{
					final File file = new File(localUrl);
					if (file.exists())
					{
						// Fade is requested only when something is already playing and fadeIn is
						// set.
						player =
								PlayingService.bassPlayer.open(new Audio(localUrl), PlayingService.isPlaying && fadeIn, preloadNext);
						player.seekTo(startOffset);
					}
					else if (!TrackFiles.isExternalStorageMounted())
					{
						// With storage unmounted, the stored path is kept, unlike in the mounted
						// case, and the track is handed to the handler in message 999.
						service.onStorageUnmounted();
						player = null;

						sendTrackMessage(audio);
					}
					else
					{
						// The local file is gone while storage is mounted, so the stored path is
						// cleared and message 888 is sent. No channel is opened.
						PlayerDatabase.getInstance().setDropboxLocalUrl("", url);
						service.handler.sendEmptyMessage(888);

						player = null;
					}
				}
				else
				{
					// Without a local copy a Dropbox track is not opened here, and it fails with
					// the generic unknown error.
					notifyError(App.getInstance().getString(R.string.error_unknown), audio);
					player = null;
				}
			}
			else if (audio.isRemote())
			{
				final PlayerDatabase dh = PlayerDatabase.getInstance();
				final String path = dh.getCachedPath(audio);
				AppLog.logInfo("track id = " + audio.getId() + " found cache = " + path);
				if (path != null)
				{
					File file = new File(path);
					if (file.exists())
					{
						try
						{
							player = PlayingService.bassPlayer.open(new Audio(path),
									PlayingService.isPlaying && fadeIn, preloadNext);
							player.seekTo(startOffset);
						}
						catch (BassPlayer.BassException e)
						{
							// For BASS error code 41, the cache entry and the file are both
							// deleted and the track is opened again through createPlayer. Other
							// codes are reported.
							if (e.getErrorCode() == 41)
							{
								PlayerDatabase.getInstance().deleteCachedByPath(path);
								new File(path).delete();
								player = createPlayer(audio);
							}
							else
							{
								player = null;
								reportError(e);
							}
						}
					}
					else if (!TrackFiles.isExternalStorageMounted())
					{
						service.onStorageUnmounted();
						player = null;

						sendTrackMessage(audio);
					}
					else
					{
						// The cache entry points at a missing file on mounted storage, so the
						// entry is dropped and the track is opened through createPlayer.
						dh.deleteCachedByPath(path);
						service.handler.sendEmptyMessage(888);

						player = createPlayer(audio);
					}
				}
				else player = createPlayer(audio);
			}
			else
			{
				if (audio instanceof AudioCue)
				{
					final AudioCue cue = (AudioCue) audio;
					// Cue sub-tracks sit inside a larger file, so the seek adds the cue start:
					// start 120 with offset 5 seeks to 125. Start and end are also passed to
					// startPlayback.
					cueTrackStart = cue.getTimeStart();
					cueTrackEnd = cue.getTimeEnd();
				}
				player = PlayingService.bassPlayer.open(audio, PlayingService.isPlaying && fadeIn,
						preloadNext);
				player.seekTo(startOffset + cueTrackStart);
			}

			// A cancelled task may still have opened a channel; it is stopped here instead of
			// started.
			if (cancelled || player == null)
			{
				if (player != null)
					player.stopPlayback();
			}
			else
			{
				if (preloadNext)
				{
					// Preloading needs a current GaplessChannel; otherwise the opened channel is
					// stopped.
					final PlaybackControl mp = PlayingService.bassPlayer.getCurrentChannel();
					if (mp != null && mp instanceof GaplessChannel)
					{
						// the sample rate must be known before comparing it with the current one
						player.updateSampleRate();
						if (initGaplessOnComplete)
						{
							AppLog.logInfo(
									"gapless: something bad happened, "
									+ "initGaplessOnComplete = true!!!! !!111");

							// If the service was destroyed meanwhile, the channel is released on
							// the main handler and run returns at once. This skips the
							// playbackTask cleanup at the end.
							if (service.isDestroyed())
							{
								player.release(App.getMainHandler());
								return;
							}

							if (player.getSampleRate() == mp.getSampleRate())
							{
								// The preload is attached only if the playlist still holds this
								// audio at the next position, since the playlist may have changed
								// while the channel was opening.
								int posNext = PlayingService.getNextPosition();
								if (PlayingService.playlist.size() > posNext
										&& ObjectUtils.equalsNullSafe(PlayingService.playlist.get(posNext), audio))
								{
									((GaplessChannel) mp).setNext(player, audio);
									service.onGaplessTrackReady((GaplessChannel)mp, audio);
									service.notifyTrackChanged(PlayingService.isPlaying);
								}
								else
								{
									player.stopPlayback();
									service.onGaplessFailed();
								}
							}
							else
							{
								// Unfortunately we have to give up here.
								player.stopPlayback();
								service.onGaplessFailed();
							}
						}
						else if (player.getSampleRate() == mp.getSampleRate())
						{
							((GaplessChannel) mp).setNext(player, audio);
						}
						else
						{
							player.stopPlayback();
						}
					}
					else
					{
						player.stopPlayback();
					}
				}
				else
				{
					// The channel becomes current before it starts. The fade uses
					// pendingFadeChannel only when already playing with fadeIn set, and 0
					// otherwise. isPrepared is set and message 666 is sent only after the start.
					PlayingService.bassPlayer.currentChannel = player;
					player.startPlayback(PlayingService.isPlaying && fadeIn ? PlayingService.bassPlayer.pendingFadeChannel : 0,
							false, cueTrackStart, cueTrackEnd,
							PlayingService.bassPlayer.gaplessEnabled, false);
					service.isPrepared = true;
					service.handler.sendEmptyMessage(666);
				}
			}
		}
		catch (BassPlayer.BassException e)
		{
			// This also catches a BASS failure thrown by the createPlayer retry inside the inner
			// catch.
			e.printStackTrace();
			reportError(e);
		}

		// Clears the reference under the service lock, and only if no newer task has replaced this
		// one.
		synchronized (service)
		{
			if (service.playbackTask == this)
				service.playbackTask = null;
		}
	}

	/**
	 * Preload errors are stored in nextTrackError so the current track keeps playing; all other
	 * errors go to onPlaybackError.
	 */
	private void reportError(Exception e)
	{
		if (preloadNext)
			service.nextTrackError = e.getMessage();
		else
			notifyError(e.getMessage(), audio);
	}

	public void setInitGaplessOnComplete()
	{
		initGaplessOnComplete = true;
	}

	/**
	 * Skips reporting if the thread was interrupted, a check that also clears the interrupt flag.
	 * Otherwise it marks the service unprepared before reporting.
	 */
	private void notifyError(String message, Audio audio)
	{
		if (Thread.interrupted())
			return;

		service.isPrepared = false;
		service.onPlaybackError(message, audio);
	}

	private void sendTrackMessage(Audio audio)
	{
		// Carries the audio as the parcelable "track" extra, with what set to 999.
		Message msg = Message.obtain();
		msg.getData().putParcelable("track", audio);
		msg.what = 999;
		service.handler.sendMessage(msg);
	}

	/**
	 * When bufferTracks is on, openUrl also gets a file name built from the track and trackQuality
	 * inside the folder-tracks directory; otherwise fileName stays null.
	 */
	private BassChannel createPlayer(Audio audio) throws BassPlayer.BassException
	{
		String fileName = null;

		if (PlayingService.bufferTracks)
		{
			fileName = TrackFiles.joinPath(
					ensureDirectory(TrackFiles.getFolderTracksDir(false),
							"buffered_tracks", "foldertracks"),
					TrackFiles.buildTrackFileName(audio, service.trackQuality));
		}
		return PlayingService.bassPlayer.openUrl(audio, fileName, PlayingService.isPlaying && fadeIn, service.trackQuality,
				preloadNext);
	}

	/**
	 * Below Android M, or when the canonical path lies under external storage, the directory is
	 * created. If it still does not exist, TrackFiles.getDownloadsSubdir(fallbackSubdir) replaces
	 * it, is saved under prefsKey, and message 822 is sent. On M and later, other paths are
	 * returned unchecked.
	 */
	private String ensureDirectory(String original, String fallbackSubdir, String prefsKey)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				TrackFiles.canonicalPathOf(new File(original)).startsWith(
						Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			new File(original).mkdirs();

			if (!new File(original).exists())
			{
				original = TrackFiles.getDownloadsSubdir(fallbackSubdir);
				new File(original).mkdirs();
				App.getPreferences().edit().putString(prefsKey, original).commit();

				service.handler.sendEmptyMessage(822);
			}
		}

		return original;
	}
}
