/*
 * Builds the RemoteViews for the widget_4x2 layout, the richest variant. Alongside loop and
 * shuffle, counter, cover, play state and the progress bar, it fills two extra text lines from
 * style sets 3 and 4. The settings tap opens WPref4x2Activity. Data flows from the preferences,
 * the audio item and PlayingService's static state into one RemoteViews, which create returns to
 * the caller.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPref4x2Activity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

public class Widget4x2 extends AbstractProgressWidget {
	protected static void updateViews(Context context, RemoteViews v,
			Audio audio, WidgetPrefData wpref, int queueSize, int position,
			Bitmap bitmap) {

		// Base sizes: 14 for both main lines and 8 for the counter and time texts.
		updateTexts(context, v, audio, wpref, queueSize, position, 14, 14);
		updateCounter(context, v, audio, wpref, queueSize, position, 8);

		updateColors(v, wpref);
		// Both extra lines are resolved through getCounterText, so a preference can put the queue
		// counter or any notification text code into either one.
		v.setCharSequence(R.id.widgetAdditional1, "setText", PlayingService.styleText(
				wpref.textBold3, wpref.textItalic3, wpref.textFont3,
				getCounterText(wpref.textLine3, audio, queueSize, context,
						position)));

		v.setCharSequence(R.id.widgetAdditional2, "setText", PlayingService.styleText(
				wpref.textBold4, wpref.textItalic4, wpref.textFont4,
				getCounterText(wpref.textLine4, audio, queueSize, context,
						position)));

		updateAlbum(bitmap, v, wpref.artColor, wpref.coverShow);

		// The extra lines also use a base of 14sp, and are sized only on API 16 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setTextViewTextSize(R.id.widgetAdditional1,
					TypedValue.COMPLEX_UNIT_SP, wpref.textSize3 + 14);
			v.setTextViewTextSize(R.id.widgetAdditional2,
					TypedValue.COMPLEX_UNIT_SP, wpref.textSize4 + 14);
		}
		v.setTextColor(R.id.widgetAdditional1, wpref.textColor3);
		v.setTextColor(R.id.widgetAdditional2, wpref.textColor4);
		// Loop and shuffle are tinted here because updateColors covers only next, play and
		// previous.
		v.setInt(R.id.widgetLoop, "setColorFilter", wpref.icons);
		v.setInt(R.id.widgetShuffle,  "setColorFilter", wpref.icons);
	}

	public static RemoteViews create(Context context, WidgetPrefData wpref,
			Audio audio, int queueSize, int position, Bitmap bitmap) {
		RemoteViews v = new RemoteViews(context.getPackageName(),
				R.layout.widget_4x2);
		setLoopShuffleClickIntents(v, context);
		updateLoop(v);
		updateShuffle(v);
		updateViews(context, v, audio, wpref, queueSize, position, bitmap);
		updatePlay(v);
		updateProgress(v, wpref);
		setControlClickIntents(v, context, WPref4x2Activity.class);
		return v;
	}
}
