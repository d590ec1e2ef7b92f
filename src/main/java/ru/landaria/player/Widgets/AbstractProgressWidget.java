/*
 * Fills a widget's elapsed-time text, total-time text and progress bar from the shared player's
 * current position and duration. Both time texts use the third text style set (index 2) of the
 * widget preferences.
 */
package ru.landaria.player.Widgets;

import android.widget.RemoteViews;

import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.PlayerUtils;

public abstract class AbstractProgressWidget extends AbstractWidget {

	public static void updateProgress(RemoteViews v, WidgetPrefData wpref) {
		int pos = PlayingService.bassPlayer.getPlayedTime();
		int duration = PlayingService.bassPlayer.getDuration();
		
		v.setCharSequence(R.id.textElapsed, "setText", PlayingService.styleText(wpref.textBold2, wpref.textItalic2, wpref.textFont2,	PlayerUtils.formatTime(pos)));
		v.setCharSequence(R.id.textTotal, "setText", PlayingService.styleText(wpref.textBold2, wpref.textItalic2, wpref.textFont2, PlayerUtils.formatTime(duration)));
		// The bar has 2000 steps. The product is taken in long so pos * 2000 cannot overflow an
		// int. Example: pos 30000 and duration 120000 give 500. A zero duration shows an empty bar
		// instead of dividing by zero.
		v.setProgressBar(R.id.progressBar, 2000, duration == 0 ? 0 : (int) ((long) pos * 2000 / duration), false);
	}
}
