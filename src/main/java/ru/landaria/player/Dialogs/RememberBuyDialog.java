/*
 * Reminder dialog that offers a purchase. Its title is the caller's days text, and its subtitle is
 * a trial message. newInstance stores the text in the arguments, onCreate reads it back, and
 * onViewCreated binds it together with three click targets. FAQ and Buy open further dialogs while
 * this one stays open. Continue dismisses it, and every dismissal notifies the listener when one
 * is set.
 */
package ru.landaria.player.Dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.landaria.player.R;

public class RememberBuyDialog extends AbsThemedDialog implements View.OnClickListener {
    /**
     * Set only through setListener and not kept in the arguments. A dialog recreated by the system
     * reports no dismissal unless the listener is set again.
     */
    private DismissListener listener;
    /**
     * Shown exactly as given, with no parsing or formatting.
     */
    private String days;

    public static RememberBuyDialog newInstance(String days) {
        RememberBuyDialog dialog = new RememberBuyDialog();
        Bundle bundle = new Bundle();
        bundle.putString("days", days);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        days = getArguments().getString("days");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_remember_buy_alias;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonBuy).setOnClickListener(this);
        view.findViewById(R.id.buttonContinue).setOnClickListener(this);
        view.findViewById(R.id.imageFaq).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.textTitle)).setText(days);
        ((TextView) view.findViewById(R.id.textSubTitle)).setText(getString(R.string.remember_trial,
                7));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageFaq:
                // The FAQ dialog opens on top with the flag true, and this dialog stays open
                // underneath.
                FAQDialog.newInstance(true).show(getFragmentManager(), FAQDialog.class.getSimpleName());
                break;
            case R.id.buttonBuy:
                // BuyDialog gets false, a null second argument and the label "rememberBuy". This
                // dialog is not dismissed.
                BuyDialog.newInstance(false, null, "rememberBuy").show(getFragmentManager(), BuyDialog.class.getSimpleName());
                break;
            case R.id.buttonContinue:
                // Dismissing triggers onDismiss, which notifies the listener.
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }
}
