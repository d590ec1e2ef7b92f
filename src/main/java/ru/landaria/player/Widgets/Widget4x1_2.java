/*
 * Builds the RemoteViews for the widget_4x1_2 layout. It sets the loop and shuffle taps and icons,
 * texts, counter, colors, cover, play state and control taps, with WPref4x1_2Activity for
 * settings. Unlike the 4x1_1 widget, it extends the plain base and never calls updateProgress.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPref4x1_2Activity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;

public class Widget4x1_2 extends AbstractWidget {
	protected static void updateViews(Context context, RemoteViews v,
			Audio audio, WidgetPrefData wpref, int queueSize, int position,
			Bitmap bitmap) {
		updateTexts(context, v, audio, wpref, queueSize, position, 12, 12);
		// Base sizes: 12 for both main lines and 7 for the counter text.
		updateCounter(context, v, audio, wpref, queueSize, position, 7);
		updateColors(v, wpref);
		updateAlbum(bitmap, v, wpref.artColor, wpref.coverShow);
		// Loop and shuffle are tinted here because updateColors covers only next, play and
		// previous.
		v.setInt(R.id.widgetLoop, "setColorFilter", wpref.icons);
		v.setInt(R.id.widgetShuffle,  "setColorFilter", wpref.icons);
	}

	public static RemoteViews create(Context context, WidgetPrefData wpref,
			Audio audio, int queueSize, int position, Bitmap bitmap) {
		RemoteViews v = new RemoteViews(context.getPackageName(),
				R.layout.widget_4x1_2);
		setLoopShuffleClickIntents(v, context);
		updateLoop(v);
		updateShuffle(v);
		updateViews(context, v, audio, wpref, queueSize, position, bitmap);
		updatePlay(v);
		setControlClickIntents(v, context, WPref4x1_2Activity.class);
		return v;
	}
}
