/*
 * Adapter base for audio track rows. The static bindField fills a TextView from an Audio according
 * to a numeric field code, and the three codes in use are read from preferences once.
 * bindTrackView styles a row as playing, highlighted or plain by comparing it with
 * PlayingService's current playlist entry. A multi-select mode keeps one flag per item in
 * selection: startSelection creates it, toggleSelection flips rows and repaints them, and
 * endSelection drops it. Theme attributes are resolved once in the constructor and reused on every
 * bind.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.TrackFiles;

public abstract class AudioListAdapter extends ListDataAdapter {

	public static int topFieldPos;
	public static int additionalFieldPos;
	public static int bottomFieldPos;

	static {
		// Read once when the class loads, so changed preferences apply only after the statics are
		// set again. The defaults map to title on top, album below and duration as the extra
		// field, by the codes in bindField.
		SharedPreferences preferences = App.getPreferences();
		topFieldPos = preferences.getInt("topfield_pos", 1);
		additionalFieldPos = preferences.getInt("additionalfield_pos", 3);
		bottomFieldPos = preferences.getInt("bottomfield_pos", 2);
	}

	protected boolean[] selection;

	protected final int musicIcon;
	protected final int playIcon;

	protected final int selectedBackgroundRes;
	protected final int pauseIcon;

	private int selectedCount;

	protected boolean compactMode;

	protected final boolean selectedColored;
	protected final boolean elementsColored;

	protected final int itemBackground;

	protected ColorStateList titleTextColors;
	protected ColorStateList subtitleTextColors;
	protected ColorStateList bitrateTextColors;
	private boolean playingOnly = false;

	public AudioListAdapter(ArrayList items, Context context, ContextMenuHelper itemListener, ListView listView) {
		super(context, items, itemListener, listView);

		musicIcon = ResourceUtils.resolveAttrResId(R.attr.list_icon_music, context);
		playIcon = ResourceUtils.resolveAttrResId(R.attr.list_icon_play, context);
		selectedBackgroundRes = ResourceUtils.resolveAttrResId(R.attr.list_track_selected_background, context);
		pauseIcon = ResourceUtils.resolveAttrResId(R.attr.list_icon_pause, context);
		selectedColored = ResourceUtils.getBoolean2(R.attr.list_selected_colored, context);
		itemBackground = ResourceUtils.resolveAttrResId(R.attr.list_item_background, context);
		// Per-element coloring is never on when selected-row coloring is on.
		elementsColored = !selectedColored && ResourceUtils.getBoolean2(R.attr.list_elements_colored, context);
	}

	public void setCompactMode(boolean compactMode) {
		this.compactMode = compactMode;
		notifyDataSetChanged();
	}

	public static void bindField(int field, Audio audio, boolean simple, TextView textView, int listSize, int listPosition) {
		bindField(field, audio, simple, textView, listSize, listPosition, null);
	}

	private static void setBitrateText(TextView textView, int bitrate) {
		// A bitrate of zero or below clears the text. For example, 320 shows "320 kbps".
		textView.setText(bitrate <= 0 ? null : (bitrate + " kbps"));
	}

	public void setPlayingOnly(boolean playingOnly) {
		this.playingOnly = playingOnly;
	}

	public static void bindField(int field, final Audio audio, boolean simple, final TextView textView, int listSize, final int listPosition, String filePath) {
		// Codes 0 to 13 are handled and any other code throws. For example, code 13 at
		// listPosition 0 shows "1. " plus the title, and code 12 at position 2 of 10 shows "3/10".
		switch (field) {
		case 13:
			textView.setText(listPosition + 1 + ". " + audio.getTitle());
			break;
		case 0:
			textView.setText(null);
			break;
		case 1:
			textView.setText(audio.getTitle());
			break;
		case 2:
			textView.setText(audio.getAlbum());
			break;
		case 3:
			int duration = audio.getDuration();
			if (duration == 0)
				textView.setText(null);
			else
				textView.setText(PlayerUtils.formatTime(duration));
			break;
		case 4:
			final int bitrate = audio.getBitrate();
			// The position is stored as the tag so the background result below is written only if
			// this recycled view still shows the same row.
			textView.setTag(listPosition);
			if (bitrate == 0)
				textView.setText(null);
			else if (simple) {
				// A negative bitrate marks a value still to be estimated from the duration and the
				// file length. Without a local path, the length comes from a network lookup; with
				// one, it comes from the file on disk.
				if (bitrate < 0) {
					if (TextUtils.isEmpty(filePath)) {
						textView.setText(null);
						new AsyncTask<Object, Void, Integer>() {

							@Override
							protected Integer doInBackground(Object... params) {
								long fileLength;
								fileLength = VkApi.getContentLength(audio.getPath());
								return VkApi.estimateBitrate(audio.getDuration(), fileLength);
							}

							@Override
							protected void onPostExecute(Integer result) {
								super.onPostExecute(result);
								audio.setBitrate(result);
								Object tag = textView.getTag();
								if (tag != null) {
									int position = (Integer) tag;
									if (position == listPosition) {
										setBitrateText(textView, result);
									}
								}
							}
						}.executeOnExecutor(executor);
					} else {
						long fileLength = new File(filePath).length();
						int bitrateEstimated = VkApi
								.estimateBitrate(audio.getDuration(), fileLength);
						audio.setBitrate(bitrateEstimated);
						setBitrateText(textView, bitrateEstimated);
					}
				} else {
					setBitrateText(textView, audio.getBitrate());
				}
			} else {
				setBitrateText(textView,audio.getBitrate());
			}

			break;
		case 5:
			textView.setText(audio.getArtist());
			break;
		case 6:
			textView.setText(audio.getGenre());
			break;
		case 7:
			if (simple)
				textView.setText(null);
			else
				textView.setText(TrackFiles.parentPath(audio.getPath()));
			break;
		case 8:
			if (simple)
				textView.setText(null);
			else
				textView.setText(TrackFiles.fileNameOf(audio.getPath()));
			break;
		case 9:
			final String artist = audio.getArtist();
			// An empty or "<unknown>" artist shows only the album, otherwise "album - artist".
			if (TextUtils.isEmpty(artist) || "<unknown>".equals(artist))
				textView.setText(audio.getAlbum());
			else
				textView.setText(audio.getAlbum()+" - "+artist);
			break;
		case 10:
			textView.setText(audio.getAlbum()+" - "+audio.getTitle());
			break;
		case 11:
			textView.setText(audio.getPath());
			break;
		case 12:
			textView.setText((listPosition + 1) + "/" + listSize);
			break;
		default:
			throw new IllegalArgumentException("Unknown FIELD TYPE " + field);
		}
	}

	public void startSelection(int position, View listening) {
		// One flag per current item. toggleSelection grows the array if items are added later.
		selection = new boolean[items.size()];
		toggleSelection(position, listening);
		notifyDataSetChanged();
		// The count is set to 1 after the first row is toggled, whatever toggleSelection left in
		// it.
		selectedCount = 1;
	}

	public void endSelection() {
		selection = null;
		selectedCount = -1;
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	@Override
	public void onDotsClick(int position, View caller) {
		super.onDotsClick(position, caller);
		((View) caller.getParent()).setActivated(true);
	}

	public void toggleSelection(int position, View listening) {
		if (position >= selection.length)
			selection = Arrays.copyOf(selection, Math.max(items.size(), position + 1));
		selection[position] = !selection[position];

		View rootView = listening.findViewById(R.id.root);

		if (selection[position]) {
			selectedCount++;
			rootView.setBackgroundResource(selectedBackground);
			rootView.setActivated(true);
		} else {
			selectedCount--;
			// A deselected row that is the playing track keeps the playing background, tinted when
			// selectedColored is set, instead of the plain one.
			if (isPlayingAt(position)){

				Drawable currentBackground = getResources().getDrawable(selectedBackgroundRes);
				if (selectedColored)
					currentBackground.setColorFilter(AbsMainActivity.currentColorFilter);

				rootView.setBackgroundDrawable(currentBackground);				
				rootView.setActivated(true);			 
			} else {
				rootView.setBackgroundResource(itemBackground);
				rootView.setActivated(false);
			}
		}
	}
	/**
	 * A single background thread shared by every adapter for network bitrate estimates.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();

	public boolean isPlaying(Audio audio, int position) {
		int playingSong = PlayingService.getCurrentIndex();
		// The ternary binds looser than ||. The result is false when playingOnly is set and this
		// position is not the current index, or when the index is past the playlist end. Otherwise
		// it compares the audio with the current playlist entry.
		return (playingOnly && playingSong != position) || PlayingService.playlist.size() <= playingSong ? false : audio.equals(PlayingService.playlist.get(playingSong));
	}

	public boolean isPlayingAt(int position) {
		return items.size() > position && isPlaying((Audio)items.get(position), position);
	}

	public boolean[] getSelection() {
		return selection;
	}

	public static void setIconResource(ImageView imageView, int iconResourceId,
			int defaultDrawable) {
		// A resource id of 0, or an id that cannot be found, falls back to defaultDrawable.
		if (iconResourceId == 0) {
			imageView.setImageResource(defaultDrawable);
		} else {
			try {
				imageView.setImageResource(iconResourceId);
			} catch (Resources.NotFoundException nfe) {
				imageView.setImageResource(defaultDrawable);
			}
		}
	}

	protected static View inflateDragAndDrop(View root) {
		ViewGroup viewRoot = (ViewGroup) root;
		View drag = LayoutInflater.from(root.getContext()).inflate(R.layout.include_drag_and_drop, viewRoot, false);
		// Inserted as the first child, so the parent must be a ViewGroup.
		viewRoot.addView(drag, 0);
		return drag;
	}

	protected void setItemTransition(View itemView, boolean animate) {

		if (!animate)
			return;
		// Compact mode restores the normal offset and opacity. Otherwise the row shifts 2 dp left
		// and drops to 0.6 alpha.
		if (compactMode) {
			itemView.setTranslationX(0);
			itemView.setAlpha(1);
		} else {
			itemView.setTranslationX(-ResourceUtils.dpToPx(2));
			itemView.setAlpha(0.6f);
		}
	}

	protected void bindTrackView(TrackViewHolder holder, int position, Audio audio) {

		// The theme's original colors are saved from the first bound row so resetTextColors can
		// restore them on rows that stop playing.
		if (elementsColored && titleTextColors == null) {
			titleTextColors = holder.titleView.getTextColors();
			subtitleTextColors = holder.subtitleView.getTextColors();
			bitrateTextColors = holder.bitrateView.getTextColors();
		}

		if (holder.dotsButton != null) {
			// In selection mode, the dots button stops responding, so taps go to selection instead
			// of the context menu.
			if (selection == null)
				holder.dotsButton.setOnClickListener(this);
			else
				holder.dotsButton.setClickable(false);

			holder.dotsButton.setTag(position);
		}

		if (isPlaying(audio, position)) {
			// The icon shows play while playback is paused and pause while it runs, with built-in
			// drawables if the theme lacks its own.
			setIconResource(holder.iconView, !PlayingService.isPlaying ? playIcon : pauseIcon, !PlayingService.isPlaying ? R.drawable.icon_play : R.drawable.list_pause);
			// A playing row that is also highlighted or selected takes the selection background
			// rather than the playing one.
			if (selectedPos == position || (selection != null && selection.length > position && selection[position])) {
				holder.itemView.setBackgroundResource(selectedBackground);
			} else {
				Drawable currentBackground = getResources().getDrawable(selectedBackgroundRes);
				if (selectedColored)
					currentBackground.setColorFilter(AbsMainActivity.currentColorFilter);
				holder.itemView.setBackgroundDrawable(currentBackground);
			}
			holder.itemView.setActivated(true);

			if (elementsColored) {
				holder.bitrateView.setTextColor(AbsMainActivity.currentColor);
				holder.titleView.setTextColor(AbsMainActivity.currentColor);
				holder.subtitleView.setTextColor(AbsMainActivity.currentColor);
				holder.iconView.setColorFilter(AbsMainActivity.currentColorFilter);
				if (holder.dotsButton != null)
					holder.dotsButton.setColorFilter(AbsMainActivity.currentColorFilter);
			}

		} else {

			if (selectedPos == position || (selection != null && selection.length > position && selection[position])) {
				holder.itemView.setBackgroundResource(selectedBackground);
				holder.itemView.setActivated(true);
			} else {
				holder.itemView.setBackgroundResource(itemBackground);
				holder.itemView.setActivated(false);
			}
			holder.iconView.setImageResource(musicIcon);

			if (elementsColored) {
				resetTextColors(holder);
			}
		}
	}

	protected void resetTextColors(TrackViewHolder holder) {
		if (bitrateTextColors != null) {
			holder.bitrateView.setTextColor(bitrateTextColors);
		}
		if (titleTextColors != null) {
			holder.titleView.setTextColor(titleTextColors);
		}
		if (subtitleTextColors != null) {
			holder.subtitleView.setTextColor(subtitleTextColors);
		}
		holder.iconView.setColorFilter(null);
		if (holder.dotsButton != null)
			holder.dotsButton.setColorFilter(null);
	}
}
