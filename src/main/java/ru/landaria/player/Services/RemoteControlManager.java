/*
 * Mirrors the player's state to the lock screen and media controllers through a
 * RemoteControlClient, and to other apps through broadcasts, reacting to the player callbacks it
 * overrides. The constructor registers MediaButtonReceiver for media keys. It also registers the
 * remote client when the "translatelockscreen" preference (default true) is on;
 * setTranslateLockScreen later registers or unregisters it. Track starts push metadata and
 * artwork, and status ticks push the duration. Play and pause changes go through
 * updatePlaybackState, which also broadcasts the play state when the change is a toggle.
 * onPlaybackStopped undoes both registrations.
 */
package ru.landaria.player.Services;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Fragments.equalizer.EqualizerEffSecondFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.R;

public class RemoteControlManager extends NoOpListener
{
	private final AudioManager audioManager;

	private final RemoteControlClient remoteClient;

	private final Context context;

	/**
	 * Public and checked on every callback. When false, no metadata or state reaches the remote
	 * client, but the metadata broadcast and toggle broadcasts still go out.
	 */
	public boolean translateLockScreen;

	private final MediaSession mediaSession;

	public RemoteControlManager(Context context, SharedPreferences sp, AudioManager audioManager)
	{
		this.context = context;
		this.audioManager = audioManager;

		translateLockScreen = sp.getBoolean("translatelockscreen", true);

		ComponentName mediaButtonReceiver =
				new ComponentName(context, MediaButtonReceiver.class);

		// The intent names MediaButtonReceiver explicitly, and the remote client built from it
		// delivers transport presses through this pending intent.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context,
		        0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver), 0);

		// An IllegalArgumentException here is only logged, so construction and remote client setup
		// still complete.
		try
		{
			audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		}
		catch (IllegalArgumentException e)
		{
			AppLog.logError(e);
		}

		remoteClient = new RemoteControlClient(mediaPendingIntent);

		// No media session is created, the remote control client is used instead
		mediaSession = null;

		if (translateLockScreen)
			registerRemoteClient();
	}

	/**
	 * Turning the flag on repeats registration. Turning it off unregisters the client, so the lock
	 * screen stops showing it until it is turned on again.
	 */
	public void setTranslateLockScreen(boolean translateLockScreen)
	{
		this.translateLockScreen = translateLockScreen;

		if (this.translateLockScreen)
			registerRemoteClient();
		else
		{
			if (mediaSession != null)
				mediaSession.setMetadata(null);
			else
				audioManager.unregisterRemoteControlClient(remoteClient);
		}
	}

	/**
	 * Every state change counts as a toggle, so the play-state broadcast is sent along with the
	 * client update.
	 */
	@Override
	public void onPlaybackStateChanged(boolean playing, Audio audio, boolean prepared, boolean error)
	{
		updatePlaybackState(playing, true);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onPlayerStatus(boolean isPlaying, int duration, int progress, int bitrate, int sampleRate)
	{
		// Only the duration key is rewritten: editMetadata(false) keeps the keys set at track
		// start. The duration is scaled to milliseconds, e.g. 200 becomes 200000. A
		// RuntimeException from the editor is swallowed, so a status tick cannot break playback.
		if (translateLockScreen)
		{
			if (mediaSession == null)
			{
				try
				{
					remoteClient.editMetadata(false)
					            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration * 1000)
					            .apply();
				}
				catch (RuntimeException e)
				{

				}
			}

			// Passed with toggled false, so progress ticks refresh the client without sending a
			// broadcast.
			updatePlaybackState(isPlaying, false);
		}
	}

	/**
	 * Drops the remote client and the media button receiver. The ComponentName is rebuilt to match
	 * the one registered in the constructor.
	 */
	@Override
	public void onPlaybackStopped()
	{
		if (mediaSession != null)
			mediaSession.release();
		else
		{
			audioManager.unregisterRemoteControlClient(remoteClient);
			audioManager.unregisterMediaButtonEventReceiver(
					new ComponentName(context, MediaButtonReceiver.class));
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onTrackStarted(Audio audio, int index, boolean playing, int playlistSize, Bitmap cover)
	{
		// Sent even with the lock screen flag off, carrying the static isPlaying value at the time
		// of the track start.
		sendMetaChangedBroadcast(audio);
		if (translateLockScreen)
		{
			String author = audio.getArtist();

			if (mediaSession != null)
			{
				MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
						.putLong(MediaMetadata.METADATA_KEY_DURATION, PlayingService.bassPlayer.getDuration()*1000)
						.putString(MediaMetadata.METADATA_KEY_ARTIST, author)
						.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, author)
						.putString(MediaMetadata.METADATA_KEY_COMPOSER, author)
						.putString(MediaMetadata.METADATA_KEY_WRITER, author)
						.putString(MediaMetadata.METADATA_KEY_ALBUM, audio.getAlbum())
						.putString(MediaMetadata.METADATA_KEY_TITLE, audio.getArtist());

				if (cover == null)
				{
					metaBuilder
							.putBitmap(MediaMetadata.METADATA_KEY_ART, BitmapFactory.
									decodeResource(context.getResources(), R.drawable.fallback_cover));
				}
				else
				{
					metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, cover);
				}

				mediaSession.setMetadata(metaBuilder.build());
			}
			else
			{
				// editMetadata(true) starts from empty, so every key of the previous track,
				// duration included, is cleared. The duration is filled in later by
				// onPlayerStatus.
				RemoteControlClient.MetadataEditor editor = remoteClient.editMetadata(true)
				                                                      .putString(
						                                                      MediaMetadataRetriever.METADATA_KEY_ARTIST,
						                                                      author)
				                                                      .putString(
						                                                      MediaMetadataRetriever
								                                                      .METADATA_KEY_ALBUMARTIST,
						                                                      author)
				                                                      .putString(
						                                                      MediaMetadataRetriever.METADATA_KEY_COMPOSER,
						                                                      author)
				                                                      .putString(MediaMetadataRetriever
								                                                        .METADATA_KEY_WRITER,
						                                                        author)
				                                                      .putString(
						                                                      MediaMetadataRetriever.METADATA_KEY_ALBUM,
						                                                      audio.getAlbum())
				                                                      .putString(MediaMetadataRetriever
								                                                        .METADATA_KEY_TITLE,
						                                                        audio.getTitle());

				// Artwork is set only from KitKat on. A null cover is replaced by the
				// fallback_cover drawable, decoded again on each track start.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					if (cover == null)
					{
						editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
								BitmapFactory.decodeResource(context.getResources(), R.drawable.fallback_cover));
					}
					else
					{
						editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
								cover);
					}
				}
				// Commits all the keys above to the client in one step.
				editor.apply();
			}
		}
	}

	/**
	 * Only a true state triggers an update, and it is sent with onPlay false and a broadcast.
	 */
	@Override
	public void onStateToggled(boolean state)
	{
		if (state)
			updatePlaybackState(false, true);
	}

	/**
	 * Reached only when the fromStart flag below is set; started becomes the play flag for the
	 * update.
	 */
	@Override
	public void notifyTrackStarted(Audio audio, int index, int playlistSize, boolean started, boolean paused,
	                               boolean fromStart)
	{
		// Only starts from the beginning of a track update the state, with started passed as the
		// play flag.
		if (fromStart == true)
			updatePlaybackState(started, true);
	}

	/**
	 * Sends title, album, artist and the static playing flag as extras on an implicit broadcast.
	 */
	private void sendMetaChangedBroadcast(Audio audio)
	{
		Intent broadcastIntent = new Intent("com.android.music.metachanged");
		broadcastIntent.putExtra("track", audio.getTitle());
		broadcastIntent.putExtra("album", audio.getAlbum());
		broadcastIntent.putExtra("artist", audio.getArtist());
		broadcastIntent.putExtra("playing", PlayingService.isPlaying);

		context.sendBroadcast(broadcastIntent);
	}

	private void sendPlayStateBroadcast(boolean state)
	{
		Intent broadcastIntent = new Intent("com.android.music.playstatechanged");

		broadcastIntent.putExtra("playing", state);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * toggled controls only the broadcast; the client state is updated whenever
	 * translateLockScreen is set. The speed comes from the "equal21" preference (default 100) via
	 * toSpeedFactor, so the reported position advances at the configured speed.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void updatePlaybackState(boolean onPlay, boolean toggled)
	{
		if (toggled)
		{
			sendPlayStateBroadcast(onPlay);
		}

		if (translateLockScreen)
		{
			if (mediaSession != null)
			{
				float currSpeed = EqualizerEffSecondFragment.toSpeedFactor(App.getPreferences()
						.getInt("equal21", 100));

				PlaybackState p = new PlaybackState.Builder()
						.setState(onPlay ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING,
								PlayingService.bassPlayer.getPlayedTime() * 1000, currSpeed)
						.setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE |
								PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE).build();

				mediaSession.setPlaybackState(p);
			}
			else
			{
				// From API 18 the client takes a position and speed. The position is getPlayedTime
				// scaled by 1000, e.g. 75 becomes 75000. Older versions take only the state.
				if (Build.VERSION.SDK_INT >= 18)
				{
					float currSpeed = EqualizerEffSecondFragment.toSpeedFactor(App.getPreferences()
							.getInt("equal21", 100));

					remoteClient.setPlaybackState(onPlay ?
							                              RemoteControlClient.PLAYSTATE_PLAYING :
							                              RemoteControlClient.PLAYSTATE_PAUSED,
							PlayingService.bassPlayer.getPlayedTime() * 1000, currSpeed);
				}
				else
				{
					remoteClient.setPlaybackState(onPlay ? RemoteControlClient.PLAYSTATE_PLAYING :
							                              RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	}

	/**
	 * Before JELLY_BEAN_MR2 (API 18), the client is registered with next, pause, play, play-pause
	 * and previous transport flags. From API 18 on, it also gets listeners so that controllers can
	 * read and seek the position.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void registerRemoteClient()
	{
		if (mediaSession != null)
		{
			updatePlaybackState(PlayingService.isPlaying, false);
		}
		else
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				audioManager.registerRemoteControlClient(remoteClient);
				remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
						RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
						RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
						RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
						RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
			}
			else
			{
				audioManager.registerRemoteControlClient(remoteClient);
				remoteClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener()
				{
					@Override
					public long onGetPlaybackPosition()
					{
						// Reports the played time scaled by 1000, e.g. 30 becomes 30000.
						return PlayingService.bassPlayer.getPlayedTime()*1000;
					}
				});

				remoteClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener()
				{
					@Override
					public void onPlaybackPositionUpdate(long arg0)
					{
						// Seek requests are divided by 1000 and truncated, e.g. 45678 becomes 45.
						PlayingService.bassPlayer.seekTo((int) (arg0 / 1000f));
					}
				});
				remoteClient.setTransportControlFlags(0x1df);
			}
	}
}
