/*
 * Shows a list dialog of loop modes taken from the static loopModes table and applies the one the
 * user taps. onViewCreated builds a LoopAdapter with the result of Loop.canLoopNext() and also
 * shapes the layout: it sets paddings and the title and, when that check fails, inserts a warning
 * line. onItemClick uses the tapped row position as an index into loopModes, passes that entry's
 * Loop value to PlayingService.setLoop and closes the dialog.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.Datas.items.LoopItem;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.ResourceUtils;

public class LoopDialog extends AbsThemedDialog implements AdapterView.OnItemClickListener {

	/**
	 * Shared table of the five modes, built once in the static block. Its order defines the row
	 * positions that onItemClick reads back by index. The first three entries pass 0 as the
	 * subtitle resource and the last two pass a real subtitle string.
	 */
	public final static ArrayList loopModes = new ArrayList();

	static  {
		loopModes.add(new LoopItem(Loop.No, R.attr.dialog_loop_1, R.string.loop_1_title, 0));
		loopModes.add(new LoopItem(Loop.List, R.attr.dialog_loop_2, R.string.loop_2_title, 0));
		loopModes.add(new LoopItem(Loop.Track, R.attr.dialog_loop_3, R.string.loop_3_title, 0));
		loopModes.add(new LoopItem(Loop.NextStop, R.attr.dialog_loop_4, R.string.loop_4_title, R.string.loop_4_subtitle));
		loopModes.add(new LoopItem(Loop.Next, R.attr.dialog_loop_5, R.string.loop_5_title, R.string.loop_5_subtitle));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Read once per view creation, because both the adapter and the warning below depend on
		// the same answer.
		final boolean canLoopNext = Loop.canLoopNext();
		// Set items
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new LoopAdapter(getActivity(), canLoopNext));
		listView.setOnItemClickListener(this);
		listView.setPadding(0, ResourceUtils.dpToPx(8), 0, 0);

		// Bottom padding for the root
		ViewGroup root = (ViewGroup)view.findViewById(R.id.root);
		root.setPadding(0, 0, 0, ResourceUtils.dpToPx(12));

		TextView title = (TextView) view.findViewById(R.id.textTitle);
		title.setText(R.string.loop_dialog_title);

		if (!canLoopNext) {
			// Warning that looping to the next track is unavailable
			TextView tvWarning = new TextView(getActivity());
			tvWarning.setTextColor(ResourceUtils.getColor2(R.attr.dialog_text_secondary_color_active, getActivity()));
			tvWarning.setText(R.string.loop_dialog_next_unavailable);
			tvWarning.setGravity(Gravity.CENTER_VERTICAL);
			tvWarning.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			int padding = ResourceUtils.dpToPx(16);
			tvWarning.setPadding(padding, ResourceUtils.dpToPx(10), padding, ResourceUtils.dpToPx(5));

			// Index 2 makes the warning the third child of root, so root must already have at
			// least two children or addView throws IndexOutOfBoundsException.
			root.addView(tvWarning, 2, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_list;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The position is used directly as an index into loopModes, so the adapter rows must
		// follow that list's order. dismissAllowingStateLoss lets the dialog close even after the
		// host state has been saved.
		PlayingService.setLoop(((LoopItem) loopModes.get(position)).loop);
		dismissAllowingStateLoss();
	}

	@Override
	protected int getFixedWidth() {
		return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
	}
}
