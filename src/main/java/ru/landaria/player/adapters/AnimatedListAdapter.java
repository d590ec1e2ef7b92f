/*
 * Base list adapter that splits getView into a create step and a bind step around ViewHolder. It
 * keeps one highlighted row, chosen through that row's dots button, and plays an entry animation
 * on rows as they first appear. getCount reports zero while hideItems is set, and otherwise the
 * subclass's data count. A click on a dots view reaches onClick, which reads the row position from
 * the view tag, highlights the row and opens the context menu through itemListener. Subclasses
 * call animateView from their bind code, and resetAnimation or disableAnimation move the range of
 * positions that may animate.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;

import ru.landaria.player.App;
import ru.landaria.player.Dialogs.Dismissable;
import ru.landaria.player.Fragments.AbsListFragment;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public abstract class AnimatedListAdapter extends BaseContextAdapter implements View.OnClickListener, Dismissable {

	public ContextMenuHelper itemListener;
	public boolean hideItems;

	private final int animationMode;
	int lastVisiblePos;
	private int lastAnimatedPos;
	private int animationOffset;

	protected int selectedPos;
	protected final int selectedBackground;

	protected ListView listView;

	public AnimatedListAdapter(Context context, ContextMenuHelper itemListener, ListView flexibleListView) {
		super(context);
		this.itemListener = itemListener;
		// clearSelection puts selectedPos back to this same value.
		selectedPos = 519815;
		hideItems = false;
		selectedBackground = ResourceUtils.resolveAttrResId(R.attr.list_selector_reverse, context);
		listView = flexibleListView;
		// With no ListView the mode is 0, so resetAnimation leaves every animation field at 0.
		// isAnimatable(p) then needs p > 0 and p <= 0, so no row ever animates.
		animationMode = flexibleListView != null ? App.getPreferences().getInt("animatelist_pos", 1) : 0;
		resetAnimation();
	}

	public ContextMenuHelper getItemListener() {
		return itemListener;
	}

	public void resetAnimation() {
		if (animationMode != 0) {
			lastAnimatedPos = -1;
			animationOffset = 0;
			lastVisiblePos = Integer.MAX_VALUE;
		}
	}

	public void setHideItems(boolean hideItems) {
		this.hideItems = hideItems;
		notifyDataSetChanged();
	}

	public void disableAnimation() {
		// Makes isAnimatable false for every position until resetAnimation runs again.
		lastAnimatedPos = Integer.MAX_VALUE;
		lastVisiblePos = 0;
	}

	public Resources getResources() {
		return context.getResources();
	}

	public void onDotsClick(int position, View caller) {
		if (itemListener != null) {
			selectedPos = position;

			// The dots view's parent is taken as the row view, so the highlight covers the whole
			// row.
			View itemView = (View) caller.getParent();
			itemView.setBackgroundResource(selectedBackground);

			dispatchItemAction(position, caller);
		}
	}

	protected void dispatchItemAction(int position, View dotsView) {
		itemListener.showContextMenu(position, dotsView, this);
	}

	@Override
	public void clearSelection() {
		selectedPos = 519815;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View caller) {
		int id = caller.getId();

		switch (id) {
		case R.id.imageDots:
			// The tag holds the row position that the bind code stored on the dots view.
			int pos = (Integer) caller.getTag();
			onDotsClick(pos, caller);
		default:
			break;
		}
	}

	public abstract int getDataCount();

	@Override
	public final int getCount() {
		if (hideItems)
			return 0;
		return getDataCount();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = createViewHolder(position, parent);
			convertView = holder.itemView;
		} else {
			// A reused view carries its holder as its tag, which the ViewHolder constructor
			// stored.
			holder = (ViewHolder) convertView.getTag();
		}

		bindViewHolder(position, holder);
		return convertView;
	}

	protected abstract ViewHolder createViewHolder(int position, ViewGroup parent);

	protected abstract void bindViewHolder(int position, ViewHolder holder);

	public void release() {}

	protected boolean isAnimatable(int position) {
		// Only positions past the last animated one and up to the last visible one animate, so
		// scrolling back up never replays an animation.
		return position > lastAnimatedPos && position <= lastVisiblePos;
	}

	private Runnable visiblePosUpdater;

	protected void animateView(View view, int position)	{
		if (isAnimatable(position)) {
			Animation animation = AbsListFragment.loadAnimation(animationMode, context);
			// Each row after the first in one pass starts a third of the duration later than the
			// one before. For example, 300 ms animations get offsets of 100, 200 and 300 ms.
			if (lastAnimatedPos >= 0) {
				animationOffset += animation.getDuration() / 3;
				animation.setStartOffset(animationOffset);
			} else {
				if (visiblePosUpdater == null) {
					visiblePosUpdater = new Runnable() {
						@Override
						public void run() {
							lastVisiblePos = listView.getLastVisiblePosition();
						}
					};
				} else {
					listView.removeCallbacks(visiblePosUpdater);
				}
				// On the first animated row, lastVisiblePos is read 20 ms later, after layout,
				// which caps the cascade at the rows on screen. Any earlier pending read is
				// removed first.
				listView.postDelayed(visiblePosUpdater, 20);
			}
			view.startAnimation(animation);
			lastAnimatedPos = position;
		}
	}
}
