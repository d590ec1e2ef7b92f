/*
 * Pauses the owning PlayingService when a call rings or is answered, and resumes it once the phone
 * is idle again if pauseOnCall is set.
 */
package ru.landaria.player.Services;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ru.landaria.player.Helpers.AppLog;

class CallStateListener extends PhoneStateListener
{
	final PlayingService service;

	CallStateListener(PlayingService service)
	{
		this.service = service;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		AppLog.logInfo("focus: onCallStateChanged state = " + state + " need to resume = " +
		               service.needResume);
		switch (state)
		{
		case TelephonyManager.CALL_STATE_OFFHOOK:
		case TelephonyManager.CALL_STATE_RINGING:
			if (PlayingService.isPlaying && service.isPrepared)
			{
				service.pauseForFocus();
				service.updatePlayingState(false);
			}
			break;

		case TelephonyManager.CALL_STATE_IDLE:
			// needResume is only logged above; whether to actually resume is left to
			// resumeAfterFocus.
			if (service.pauseOnCall)
			{
				service.resumeAfterFocus();
			}
			break;
		}
	}
}
