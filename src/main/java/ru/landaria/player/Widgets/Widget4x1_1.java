/*
 * Builds the RemoteViews for the widget_4x1_1 layout. In order it wires the loop and shuffle taps
 * and icons, fills texts, counter, colors and cover, then sets the play state. It also fills the
 * elapsed, total and progress bar inherited from the progress widget, and wires the control taps,
 * with WPref4x1_1Activity for settings.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPref4x1_1Activity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;

public class Widget4x1_1 extends AbstractProgressWidget {

	protected static void updateViews(Context context, RemoteViews v,
			Audio audio, WidgetPrefData wpref, int queueSize, int position,
			Bitmap bitmap) {
		// Base sizes: 13 for both main lines and 7 for the counter and time texts.
		updateTexts(context, v, audio, wpref, queueSize, position, 13, 13);
		updateCounter(context, v, audio, wpref, queueSize, position, 7);
		updateColors(v, wpref);
		updateAlbum(bitmap, v, wpref.artColor, wpref.coverShow);
		// Loop and shuffle are tinted here because updateColors only tints next, play and
		// previous.
		v.setInt(R.id.widgetLoop, "setColorFilter", wpref.icons);
		v.setInt(R.id.widgetShuffle,  "setColorFilter", wpref.icons);
	}
	
	public static RemoteViews create(Context context, WidgetPrefData wpref,
			Audio audio, int queueSize, int position, Bitmap bitmap) {
		RemoteViews v = new RemoteViews(context.getPackageName(),
				R.layout.widget_4x1_1);
		setLoopShuffleClickIntents(v, context);
		updateLoop(v);
		updateShuffle(v);
		updateViews(context, v, audio, wpref, queueSize, position, bitmap);
		updatePlay(v);
		updateProgress(v, wpref);
		setControlClickIntents(v, context, WPref4x1_1Activity.class);
		return v;
	}
}
