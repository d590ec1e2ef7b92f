/*
 * Sets a sleep limit by minutes, by track count, or both. The minute countdown is a static
 * SleepTimer, and the track limit lives in PlayingService.sleepTrackLimit, with 519815 meaning no
 * limit. One button toggles: if either limit is active it clears both, otherwise it starts
 * whatever the two seek bars hold. While the view exists the dialog registers as the timer's tick
 * listener, and showRemaining redraws the status text and seek bars from each tick.
 */
package ru.landaria.player.Dialogs;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Fragments.equalizer.AbsEqFragment;
import ru.landaria.player.Helpers.ParentPressStateSetter;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.ResourceUtils;

public class SleepDialog extends BaseColoredDialog implements View.OnClickListener, LongValueListener {

	/**
	 * Static, so a running countdown outlives the dialog. A reopened dialog reattaches to it in
	 * updateTimerState. Null means no minute limit.
	 */
	public static SleepTimer timer;
	private TextView timerStateText;
	TextView minTitleLabel;
	TextView trackTitleLabel;
	TextView minSeekLabel;
	TextView trackSeekLabel;
	private TextView minMaxText;
	private TextView trackMaxText;
	private Button sleepButton;

	private SeekBar seekTrack;
	private SeekBar seekMin;

	/**
	 * Theme flags read in onViewCreated. onColorFilterChanged needs them, so they must be read
	 * before its call at the end of that method.
	 */
	private boolean seekProgressColored;
	private boolean seekThumbColored;

	@Override
	public int getLayoutId() {
		return R.layout.dialog_sleep;
	}

	@Override
	public void onClick(View view) {

		int mNumTracks = PlayingService.sleepTrackLimit;

		// 519815 means that no track limit is set
		if(timer != null || mNumTracks != 519815) {
			PlayingService.setSleepTrackLimit(519815);

			setButtonState(true);
			timerStateText.setText(getString(R.string.timer_unset));

			if(timer != null) {
				timer.cancel();
				// Setting the field to null makes later clicks and updateTimerState treat the
				// minute limit as off.
				timer = null;
			}

			return;
		}

		int minutes = seekMin.getProgress();
		int tracks = seekTrack.getProgress();
		// If both seek bars are at zero the click does nothing, and the button keeps its enable
		// label.
		if(minutes == 0 && tracks == 0) return;

		startTimer(minutes, tracks);

		setButtonState(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		seekProgressColored = ResourceUtils.getBoolean2(R.attr.dialog_seek_progress_colored, getActivity());
		seekThumbColored = ResourceUtils.getBoolean2(R.attr.dialog_seek_thumb_colored, getActivity());

		sleepButton = (Button) view.findViewById(R.id.buttonSleep);
		sleepButton.setOnClickListener(this);

		trackSeekLabel = (TextView) view.findViewById(R.id.textSeekTrack);
		minSeekLabel = (TextView) view.findViewById(R.id.textSeekMin);

		minTitleLabel = (TextView) view.findViewById(R.id.textTitleMin);
		trackTitleLabel = (TextView) view.findViewById(R.id.textTitleTrack);

		timerStateText = (TextView) view.findViewById(R.id.textTimerState);

		minMaxText = (TextView) view.findViewById(R.id.textMinMax);
		trackMaxText = (TextView) view.findViewById(R.id.textTrackMax);

		seekTrack = (SeekBar) view.findViewById(R.id.seekTrack);
		seekTrack.setOnSeekBarChangeListener(seekChangeListener);
		// Tracks range from 0 to 40. The track limit is off when this bar reads 0.
		seekTrack.setMax(40);
		seekTrack.setOnTouchListener(new ParentPressStateSetter());
		seekMin = (SeekBar) view.findViewById(R.id.seekMin);
		seekMin.setOnSeekBarChangeListener(seekChangeListener);
		seekMin.setMax(120); // Max. 2 hours
		seekMin.setOnTouchListener(new ParentPressStateSetter());

		// Must run after every view above is found, because it writes the status text, the seek
		// bars and the button.
		updateTimerState();

		onColorFilterChanged(AbsMainActivity.currentColorFilter);
	}

	public void updateTimerState() {
		// Any active limit leaves the seek bars disabled. A live timer gets this dialog as its
		// listener so ticks keep updating the text.
		if (timer != null || PlayingService.sleepTrackLimit != 519815) {
			if(timer != null)
				timer.setTickListener(this);

			refreshTimerDisplay();
			setButtonState(false);
		} else {
			timerStateText.setText(getString(R.string.timer_unset));
			setButtonState(true);
		}
	}

	public void refreshTimerDisplay() {
		// With no timer the value is 0, so showRemaining falls through to the track-only or unset
		// case.
		long millis = timer != null ? timer.getRemainingMillis() : 0;
		showRemaining(millis);
	}

	public void showRemaining(long remaining) {

		int initialNumTracks = PlayingService.sleepTrackCounter;
		// Tracks still to play. For example, a limit of 10 with a counter of 3 shows 7.
		int numTracks = PlayingService.sleepTrackLimit - initialNumTracks;
		int minutes;

		// Four cases: both limits, minutes only, tracks only, or neither.
		if(remaining != 0 && PlayingService.sleepTrackLimit != 519815) {
			// For example, 90,000 ms gives 1 minute and is shown as 2, while 3,600,000 ms gives
			// exactly 60 and stays 60.
			minutes = (int) remaining / 1000 / 60;
			// Round up to whole minutes, but keep exactly 60 as is
			if(minutes != 60) minutes++;

			timerStateText.setText(getString(R.string.before_sleep) + " " + getPluralString(R.plurals.tracks, numTracks) + " " + getString(R.string.or) + " " + getPluralString(R.plurals.minutes, minutes));

			// setProgress fires onProgressChanged, so the number labels under the bars follow the
			// remaining values.
			seekMin.setProgress(minutes);
			seekTrack.setProgress(numTracks);
		} else if (remaining != 0) {
			minutes = (int) remaining / 1000 / 60;
			// Round up to whole minutes, but keep exactly 60 as is
			if(minutes != 60) minutes++;

			timerStateText.setText(getString(R.string.before_sleep) + " " + getPluralString(R.plurals.minutes, minutes));

			seekMin.setProgress(minutes);
		} else if (PlayingService.sleepTrackLimit != 519815) {

			timerStateText.setText(getString(R.string.before_sleep) + " " + getPluralString(R.plurals.tracks, numTracks));

			seekTrack.setProgress(numTracks);
		} else {
			timerStateText.setText(getString(R.string.timer_unset));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the listener so later ticks of the static timer do not write to views that no
		// longer exist.
		if(timer != null)
			timer.setTickListener(null);	
	}

	/**
	 * When off is true (no limit set), the seek bars are enabled at full opacity. When false, the
	 * bars are disabled and dimmed to 0.55 alpha, and the labels take the deactivated color.
	 */
	private void setButtonState(boolean off) {

		float alpha;
		ColorStateList colorStateList;

		if(off) {
			sleepButton.setText(R.string.enable);

			colorStateList = ResourceUtils.getColorStateList2(R.attr.dialog_seek_values_text_color, getActivity());
			alpha = 1.0f;
		} else {
			sleepButton.setText(R.string.disable);

			colorStateList = ResourceUtils.getColorStateList2(R.attr.dialog_sleep_deactivated_color, getActivity());
			alpha = 0.55f;
		}

		seekMin.setAlpha(alpha);
		seekTrack.setAlpha(alpha);

		trackTitleLabel.setTextColor(colorStateList);
		minTitleLabel.setTextColor(colorStateList);
		minSeekLabel.setTextColor(colorStateList);
		trackMaxText.setTextColor(colorStateList);
		trackSeekLabel.setTextColor(colorStateList);
		minMaxText.setTextColor(colorStateList);
		minTitleLabel.setTextColor(colorStateList);

		seekTrack.setEnabled(off);
		seekMin.setEnabled(off);
	}

	private void startTimer(int minutes, int tracks) {

		if(minutes != 0) {
			// The minutes are cast to long before multiplying, so 120 minutes gives 7,200,000 ms,
			// ticking every 1,000 ms.
			timer = new SleepTimer(((long) minutes) * 60000, 1000);
			timer.setTickListener(this);
			timer.start();
		}

		if(tracks != 0) {
			PlayingService.setSleepTrackLimit(tracks);
		}

		// Draws the status at once instead of waiting for the first tick. A track-only limit has
		// no ticks at all.
		refreshTimerDisplay();
	}

	@Override
	public void onValueChanged(long value) {
		showRemaining(value);
	}

	private final SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Runs for both user drags and the setProgress calls in showRemaining, so the labels
			// always match the bars.
			switch (seekBar.getId()) {
				case R.id.seekTrack:
					trackSeekLabel.setText(String.valueOf(progress));
					trackTitleLabel.setText(getPluralString(R.plurals.sleep_after_tracks, progress));
					break;
				case R.id.seekMin:
					minSeekLabel.setText(String.valueOf(progress));
					minTitleLabel.setText(getPluralString(R.plurals.sleep_after_minutes, progress));
					break;
			}
		}
	};

	@Override
	public void onColorFilterChanged(ColorFilter colorFilter) {
		super.onColorFilterChanged(colorFilter);

		// Tints only when the theme asks for colored progress. Thumb tinting also follows the
		// second flag.
		if(seekProgressColored) {
			AbsEqFragment.applyThumbColorFilter(seekMin, colorFilter, seekThumbColored);
			AbsEqFragment.applyThumbColorFilter(seekTrack, colorFilter, seekThumbColored);
		}
	}

	@Override
	protected int getFixedWidth() {
		return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
	}
}
