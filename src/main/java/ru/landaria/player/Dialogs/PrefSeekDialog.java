/*
 * Integer preference picker built on a SeekBar. The range min..max, in steps of adjust, is mapped
 * onto progress 0..(max-min)/adjust. Every display, save and report converts back with
 * progress*adjust+min. Arguments are read in onCreate, and the current value is written back into
 * those arguments on save, so a recreated dialog restarts at the user's position. OK passes the
 * value to SeekCallback, with null for the two extra parameters, and closes the dialog.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Fragments.equalizer.AbsEqFragment;
import ru.landaria.player.Helpers.ParentPressStateSetter;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class PrefSeekDialog extends AbsThemedDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private int min;
    private int max;
    private int current;
    public String key;
    private SeekCallback listener;
    private String title;
    private SeekBar seekBar;
    private TextView currentText;
    /**
     * Step size. It must be non-zero, since onViewCreated divides by it.
     */
    private int adjust;

    public static PrefSeekDialog newInstance(int current, int min, int max, String title, String key, int adjust) {
        PrefSeekDialog instance = new PrefSeekDialog();
        Bundle args = new Bundle();
        args.putInt("current", current);
        args.putInt("min", min);
        args.putInt("max", max);
        args.putString("title", title);
        args.putString("key", key);
        args.putInt("adjust", adjust);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes into the arguments Bundle itself, so onCreate reads it back as current after
        // recreation. Example: min 10, adjust 5 and progress 4 store 30.
        getArguments().putInt("current", seekBar.getProgress() * adjust + min);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView minText = (TextView) view.findViewById(R.id.textMin);
        TextView maxText = (TextView) view.findViewById(R.id.textMax);
        TextView titleText = (TextView) view.findViewById(R.id.textTitle);
        currentText = (TextView) view.findViewById(R.id.textCurrent);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // Integer division truncates. With min 0, max 100 and adjust 10 the bar has 10 steps, and
        // a current value of 37 becomes progress 3, shown as 30.
        seekBar.setMax((max - min) / adjust);
        seekBar.setProgress((current - min) / adjust);
        currentText.setText(String.valueOf(seekBar.getProgress() * adjust + min));
        seekBar.setOnTouchListener(new ParentPressStateSetter());
        titleText.setText(title);
        minText.setText(String.valueOf(min));
        maxText.setText(String.valueOf(max));
        view.findViewById(R.id.buttonOk).setOnClickListener(this);
        
        // Colors the thumb with the current color filter only when the theme attribute asks for
        // it.
        if (ResourceUtils.getBoolean2(R.attr.dialog_seek_progress_colored, getActivity())) {
            AbsEqFragment.applyThumbColorFilter(seekBar, AbsMainActivity.currentColorFilter, ResourceUtils.getBoolean2(R.attr.dialog_seek_thumb_colored, getActivity()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // onCreate runs before onViewCreated, so these fields are filled before the SeekBar is set
        // up.
        current = args.getInt("current", 0);
        max = args.getInt("max", 0);
        min = args.getInt("min", 0);
        title = args.getString("title");
        key = args.getString("key");
        adjust = args.getInt("adjust");
    }

    public void setListener(SeekCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_seek_pref;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Uses the same progress*adjust+min conversion as onViewCreated and onClick, so the label
        // always matches the value OK will report.
        currentText.setText(String.valueOf(i * adjust + min));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSeekChanged(seekBar.getProgress() * adjust + min, null, null);
        }
        dismissAllowingStateLoss();
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }
}
