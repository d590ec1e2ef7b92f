/*
 * Turns system audio focus changes into calls on the owning PlayingService: gaining focus resumes,
 * a duckable loss stops the bass channel, and a transient or full loss pauses. Both loss paths are
 * gated by the static handleAudioFocus flag and by the "shortfocus" or "longfocus" preference,
 * each defaulting to true.
 */
package ru.landaria.player.Services;

import android.media.AudioManager;

import ru.landaria.player.App;
import ru.landaria.player.utils.PlayerUtils;

class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener
{
	final PlayingService service;

	AudioFocusHandler(PlayingService service)
	{
		this.service = service;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			service.resumeAfterFocus();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (PlayingService.handleAudioFocus && PlayingService.isPlaying &&
			    service.isPrepared &&
			    App.getPreferences().getBoolean("shortfocus", true))
				PlayingService.bassPlayer.stopChannel();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS:
			if (PlayingService.handleAudioFocus && App.getPreferences().getBoolean("longfocus", true))
			{
				if (PlayingService.isPlaying && service.isPrepared)
				{
					// During a call the pause runs 800 ms later on the service handler, and only
					// when pauseOnCall is set. Outside a call it pauses at once.
					if (PlayerUtils.isInCall(App.getInstance()))
					{
						if (service.pauseOnCall)
						{
							service.handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									service.pauseForFocus();
								}
							}, 800);
						}
					}
					else
						service.pauseForFocus();
				}

				// Runs whenever the gate above passes, even when nothing was playing or the call
				// pause was skipped.
				service.updatePlayingState(false);
			}
			break;

		default:
			break;
		}
	}
}
