/*
 * A confirmation dialog configured entirely by arguments. The two factories set the layout, an
 * optional subtitle, an optional right-button label and an optional left button. A click on the
 * right button reports index 0 to the ItemIndexListener; every click dismisses the dialog.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.landaria.player.R;

public class AlertDialog extends AbsThemedDialog implements View.OnClickListener {
    /**
     * Read in onCreate and returned by getLayoutId, which AbsThemedDialog uses for inflation after
     * onCreate.
     */
    private int layoutId;
    /**
     * Not stored in the arguments, so a recreated dialog has no listener until setListener is
     * called again.
     */
    private ItemIndexListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = getArguments().getInt("layoutId");
    }

    /**
     * The left button is left as the layout defines it, with no click listener, because
     * showLeftButton is not set.
     */
    public static AlertDialog newInstance(int layoutId, int resId) {
        AlertDialog dialog = new AlertDialog();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutId);
        args.putInt("rightButtonResId", resId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * No rightButtonResId is set, so the right button keeps the label from dialog_alert.
     */
    public static AlertDialog newInstanceWithSubtitle(int resId, boolean showLeft) {
        AlertDialog dialog = new AlertDialog();
        Bundle args = new Bundle();
        args.putInt("subtitle", resId);
        args.putBoolean("showLeftButton", showLeft);
        args.putInt("layoutId", R.layout.dialog_alert);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ItemIndexListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The subtitle is changed only when the factory supplied one.
        if (args.containsKey("subtitle"))
            ((TextView) view.findViewById(R.id.textSubTitle)).setText(args.getInt("subtitle"));
        if (args.containsKey("showLeftButton")) {
            boolean show = getArguments().getBoolean("showLeftButton");
            View view1 = view.findViewById(R.id.buttonNo);
            // INVISIBLE keeps the button's space, so the right button does not move when the left
            // one is hidden.
            view1.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            view1.setOnClickListener(this);
        }
        final Button yesButton = (Button) view.findViewById(R.id.buttonSure);
        if (args.containsKey("rightButtonResId"))
            yesButton.setText(args.getInt("rightButtonResId"));
        yesButton.setOnClickListener(this);

    }

    @Override
    public int getLayoutId() {
        return layoutId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the right button reports result 0. Every click, including the left button,
            // falls through to dismissAllowingStateLoss().
            case R.id.buttonSure:
                // With no listener, the click only closes the dialog.
                if (listener != null)
                    listener.onConfirm(0);
            default:
        }
        dismissAllowingStateLoss();
    }

    @Override
    protected int getFixedWidth() {
        // Same fixed width as the activation-code dialogs.
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }
}
