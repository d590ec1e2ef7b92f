/*
 * Base for the home-screen widget providers. It holds static helpers that the size-specific
 * subclasses combine to fill a RemoteViews for their layout. Each helper reads playback state from
 * PlayingService's static fields or styling from a WidgetPrefData, and writes it into view ids the
 * layouts share. System update requests are forwarded to PlayingService as an update_widget
 * action. Button taps are wired as pending intents that send action intents to the same service.
 * Cover art can be shrunk by scaleBitmap against two size limits before it is placed in the views.
 */
package ru.landaria.player.Widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.NotifPrefActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.ColorUtils;

public abstract class AbstractWidget extends AppWidgetProvider {

	/**
	 * Byte limit for a cover bitmap: two bytes per screen pixel. Example: a 1080x1920 screen gives
	 * 4,147,200. It is computed once when the class loads, so App.getInstance() must already be
	 * usable by then.
	 */
	public static final int maxBitmapSize;
	static {
		DisplayMetrics dm = App.getInstance().getResources()
				.getDisplayMetrics();
		maxBitmapSize = dm.heightPixels * dm.widthPixels * 2;
		AppLog.logInfo("MAX_BITMAP_SIZE = " + maxBitmapSize);
	}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The provider builds no views itself. It asks PlayingService, through the update_widget
        // action, to refresh the widgets.
        context.startService(new Intent(context, PlayingService.class)
                .setAction("ru.landaria.player.action.update_widget"));
    }

	public static void updateShuffle(RemoteViews v) {
		int id = PlayingService.shuffleEnabled ? R.drawable.shuffle_active_si
				: R.drawable.shuffle_si;
		v.setImageViewResource(R.id.widgetShuffle, id);
	}


	public static void updateLoop(RemoteViews v) {
		int id;
		// Each listed loop mode gets its own icon. Any other value falls to default and shows
		// loop_1_si.
		switch (PlayingService.currentLoop) {
		case List:
			id = R.drawable.loop_2_si;
			break;
		case Track:
			id = R.drawable.loop_3_si;
			break;
		case NextStop:
			id = R.drawable.loop_4_si;
			break;
		case Next:
			id = R.drawable.loop_5_si;
			break;
		default:
			id = R.drawable.loop_1_si;
			break;
		}
		v.setImageViewResource(R.id.widgetLoop, id);
	}

	public static void updatePlay(RemoteViews v) {
		updatePlayButton(v, PlayingService.isPlaying);
	}

	/**
	 * Shows the pause icon while playing and the play icon otherwise.
	 */
	public static void updatePlayButton(RemoteViews v, boolean isPlaying) {
		v.setImageViewResource(R.id.widgetPlay,
				isPlaying ? R.drawable.dr_widget_pause : R.drawable.dr_widget_play);
	}

	protected static void updateTexts(Context context, RemoteViews v,
			Audio audio, WidgetPrefData wpref, int queueSize, int position,
			int smallDiff, int bigDiff) {
		v.setCharSequence(R.id.widgetArtist, "setText", PlayingService.styleText(
				wpref.textBold0, wpref.textItalic0, wpref.textFont0,
				getCounterText(wpref.textLine0, audio, queueSize, context,
						position)));
		v.setCharSequence(R.id.widgetTitle, "setText", PlayingService.styleText(
				wpref.textBold1, wpref.textItalic1, wpref.textFont1,
				getCounterText(wpref.textLine1, audio, queueSize, context,
						position)));

		// RemoteViews.setTextViewTextSize exists only from API 16. On older devices the layout's
		// own sizes stay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setTextViewTextSize(R.id.widgetArtist,
					TypedValue.COMPLEX_UNIT_SP, wpref.textSize0 + smallDiff);
			v.setTextViewTextSize(R.id.widgetTitle, TypedValue.COMPLEX_UNIT_SP,
					wpref.textSize1 + bigDiff);
		}
		v.setTextColor(R.id.widgetArtist, wpref.textColor0);
		v.setTextColor(R.id.widgetTitle, wpref.textColor1);
	}

	/**
	 * The count, elapsed and total texts share style set 2, so one size and one color apply to all
	 * three. Only the count's text is set here; the time texts are filled by updateProgress.
	 */
	protected static void updateCounter(Context context, RemoteViews v,
			Audio audio, WidgetPrefData wpref, int queueSize, int position,
			int diffSizeCount) {
		v.setCharSequence(R.id.textCount, "setText", PlayingService.styleText(
				wpref.textBold2, wpref.textItalic2, wpref.textFont2,
				getCounterText(wpref.textLine2, audio, queueSize, context,
						position)));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setTextViewTextSize(R.id.textCount, TypedValue.COMPLEX_UNIT_SP,
					wpref.textSize2 + diffSizeCount);
			v.setTextViewTextSize(R.id.textElapsed,
					TypedValue.COMPLEX_UNIT_SP, wpref.textSize2
							+ diffSizeCount);
			v.setTextViewTextSize(R.id.textTotal, TypedValue.COMPLEX_UNIT_SP,
					wpref.textSize2 + diffSizeCount);
		}
		v.setTextColor(R.id.textCount, wpref.textColor2);
		v.setTextColor(R.id.textElapsed, wpref.textColor2);
		v.setTextColor(R.id.textTotal, wpref.textColor2);
	}

	protected static void updateColors(RemoteViews v, WidgetPrefData wpref) {
		// The alpha of the background preference becomes the image alpha, and the same color at
		// alpha 255 becomes the tint. Example: 0x80FF0000 gives image alpha 128. Only next, play
		// and previous are tinted here; layouts with loop and shuffle tint those themselves.
		v.setInt(R.id.imageBackground, "setAlpha", Color.alpha(wpref.background));
		v.setInt(R.id.imageBackground, "setColorFilter", ColorUtils.withAlpha(wpref.background, 255));
		v.setInt(R.id.widgetNext, "setColorFilter", wpref.icons);
		v.setInt(R.id.widgetPlay, "setColorFilter", wpref.icons);
		v.setInt(R.id.widgetPrevious, "setColorFilter", wpref.icons);
	}

	protected static void setLoopShuffleClickIntents(RemoteViews v,
			Context context) {
		ComponentName cn = new ComponentName(context, PlayingService.class);
		Intent i = new Intent("ru.landaria.player.action.loop");
		i.setComponent(cn);
		// The flag is added only on API 16 and later, where it exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		// Loop and shuffle both use request code 0, but their different actions keep the two
		// PendingIntents distinct.
		v.setOnClickPendingIntent(R.id.widgetLoop, PendingIntent.getService(
				context, 0, i, 0));

		i = new Intent("ru.landaria.player.action.shuffle");
		i.setComponent(cn);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		v.setOnClickPendingIntent(R.id.widgetShuffle, PendingIntent
				.getService(context, 0, i, 0));
	}

	protected static String getCounterText(int textLine, Audio audio,
			int queueSize, Context context, int position) {
		String result;
		// Code 12 builds a one-based queue counter. Example: position 0 in a queue of 5 gives "1
		// <of> 5". Every other code is delegated to NotifPrefActivity.buildNotifText.
		if (textLine == 12) { // "N of M" queue counter
			result = (position + 1) + " " + context.getString(R.string.of) + " "
					+ queueSize;
		} else {
			result = NotifPrefActivity.buildNotifText(textLine, audio, queueSize, position);
		}
		return result;
	}

	/**
	 * Works out a target width under two limits and rescales only when one of them applies. A null
	 * bitmap returns null, and otherwise the original bitmap is returned unscaled.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		// Byte size of the pixel data: bytes per row times the number of rows.
		int size = bitmap.getRowBytes() * bitmap.getHeight();
		int maxAllowedSize = PlayingService.maxBitmapWidth;
		Bitmap result = bitmap;
		int width = bitmap.getWidth();
		int newWidth = 0;
		if (size >= maxBitmapSize)
			newWidth = (int) ((maxBitmapSize - 20.0) / size * width);
		// A second cap comes from PlayingService.maxBitmapWidth, with 10 pixels of slack, and the
		// smaller of the two widths wins. Example: width 1500 with a cap of 800 and a newWidth of
		// 999 ends at 800.
		if (width > maxAllowedSize + 10) {
			if (newWidth <= 0) {
				newWidth = maxAllowedSize;
			} else {
				newWidth = Math.min(newWidth, maxAllowedSize);
			}
		}

		AppLog.logInfo("widget: bitmap is too big! size = " + size
				+ " newWidth = " + newWidth + " maxAllowedSize = "
				+ maxAllowedSize);
		// newWidth stays 0 when neither limit applied, so the original bitmap is returned.
		if (newWidth > 0) {
			result = AlbumArtLoader.scaleToWidth(
					bitmap, newWidth);
		}
		return result;
	}

	protected static void updateAlbum(Bitmap bitmap, RemoteViews v,
			int artColor, boolean coverShow) {
		if (coverShow) {
			v.setInt(R.id.widgetAlbum, "setVisibility", View.VISIBLE);
			if (bitmap != null) {
				v.setImageViewBitmap(R.id.widgetAlbum, bitmap);
				// A real cover clears any tint so its colors show as they are. The fallback
				// drawable is tinted with artColor instead.
				v.setInt(R.id.widgetAlbum, "setColorFilter", 0);
			} else {
				v.setImageViewResource(R.id.widgetAlbum,
						R.drawable.fallback_cover_widget);
				v.setInt(R.id.widgetAlbum, "setColorFilter", artColor);
			}
		} else {
			// GONE also frees the cover's space in the layout, not just hides it.
			v.setInt(R.id.widgetAlbum, "setVisibility", View.GONE);
		}
	}

    protected static void setControlClickIntents(RemoteViews v, Context context,
                                                  Class<? extends Activity> settingsActivity) {
        ComponentName cn = new ComponentName(context, PlayingService.class);
        Intent i = new Intent("ru.landaria.player.action.play");
        i.setComponent(cn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        v.setOnClickPendingIntent(R.id.widgetPlay, PendingIntent.getService(
                context, 0, i, 0));

        i = new Intent("ru.landaria.player.action.next");
        i.setComponent(cn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        v.setOnClickPendingIntent(R.id.widgetNext, PendingIntent.getService(
                context, 0, i, 0));

        i = new Intent("ru.landaria.player.action.previous");
        i.setComponent(cn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        v.setOnClickPendingIntent(R.id.widgetPrevious, PendingIntent
                .getService(context, 0, i, 0));

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from outside an Activity
        // context.
        i = new Intent(context, settingsActivity);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code comes from the settings class's hash, so each settings activity keeps
        // its own PendingIntent. FLAG_UPDATE_CURRENT updates a matching existing one.
        v.setOnClickPendingIntent(R.id.widgetRight, PendingIntent
                .getActivity(context, settingsActivity
                        .hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // The cover and the background share one PendingIntent that opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(
                context, MainActivity.class), 0);
        v.setOnClickPendingIntent(R.id.widgetAlbum, pi);
        v.setOnClickPendingIntent(R.id.imageBackground, pi);
    }
}
