/*
 * Shows FAQ entries in an expandable list built by FaqItem.buildItems. A flag from newInstance
 * limits the list to purchase questions. The same flag shortens the dialog's fixed height.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import ru.landaria.player.R;

public class FAQDialog extends AbsThemedDialog {

    private boolean onlyAboutPurchase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments set through newInstance, because getArguments() is read without a null
        // check.
        onlyAboutPurchase = getArguments().getBoolean("onlyAboutPurchase");
    }

    public static FAQDialog newInstance(boolean onlyAboutPurchase) {
        FAQDialog dialog = new FAQDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onlyAboutPurchase", onlyAboutPurchase);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_faq;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.listView);
        FaqAdapter faqAdapter = new FaqAdapter(this, FaqItem.buildItems(onlyAboutPurchase));
        listView.setAdapter(faqAdapter);
        // Removing both indicators hides the default expand arrows on groups and children.
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    @Override
    protected int getFixedHeight() {
        // For example, a lyrics_height of 540 px becomes 300 px in the purchase-only mode.
        int h = getResources().getDimensionPixelSize(R.dimen.lyrics_height);
        if (onlyAboutPurchase)
            h = (int) (h / 1.8f);
        return h;
    }
}
