/*
 * Builds the RemoteViews for the widget_3x1 layout. Texts, colors and cover are filled first, then
 * the play state, then tap intents whose settings button opens WPref3x1Activity. The layout gets
 * no counter, progress, loop or shuffle updates.
 */
package ru.landaria.player.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.WPref3x1Activity;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.R;

public class Widget3x1 extends AbstractWidget {

	protected static void updateViews(Context context, RemoteViews v,
			Audio audio, WidgetPrefData wpref, int queueSize, int position,
			Bitmap bitmap) {
		// 12 is the base text size added to the size preferences of both lines.
		updateTexts(context, v, audio, wpref, queueSize, position, 12, 12);
		updateColors(v, wpref);
		updateAlbum(bitmap, v, wpref.artColor, wpref.coverShow);
	}

	public static RemoteViews create(Context context, WidgetPrefData wpref,
			Audio audio, int queueSize, int position, Bitmap bitmap) {
		RemoteViews v = new RemoteViews(context.getPackageName(),
				R.layout.widget_3x1);
		updateViews(context, v, audio, wpref, queueSize, position, bitmap);
		updatePlay(v);
		setControlClickIntents(v, context, WPref3x1Activity.class);
		return v;
	}

}
