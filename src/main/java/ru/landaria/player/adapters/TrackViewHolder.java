/*
 * Holder that looks up the five child views of a track row once at creation, so binds avoid
 * repeated findViewById calls.
 */
package ru.landaria.player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;

public class TrackViewHolder extends ViewHolder {
	final TextView subtitleView;
	final TextView titleView;
	final ImageView dotsButton;
	final ImageView iconView;
	final TextView bitrateView;

	public TrackViewHolder(View itemView) {
		super(itemView);
		subtitleView = (TextView) itemView.findViewById(R.id.textSubTitle);
		titleView = (TextView) itemView.findViewById(R.id.textTitle);
		// Null when the layout has no dots view, which the bind code checks for.
		dotsButton = (ImageView) itemView.findViewById(R.id.imageDots);
		iconView = (ImageView) itemView.findViewById(R.id.imageIcon);
		bitrateView = (TextView) itemView.findViewById(R.id.textBitrate);
	}
}
