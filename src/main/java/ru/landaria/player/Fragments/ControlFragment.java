package ru.landaria.player.Fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

/**
 * One page of the control pager some themes show over the playback controls: the title and artist
 * of the queue's track at its position. The page made for the playing track is the one that asks
 * the activity for the track's info (isControlPager).
 */
public class ControlFragment extends BaseFragment {
    public boolean isControlPager;
    public TextView titleView;
    TextView artistView;

    public static ControlFragment newInstance(int position, boolean isCurrent) {
        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        args.putBoolean("current", isCurrent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isControlPager = getArguments().getBoolean("current");
    }

    @Override
    public int getLayoutId() {
        return R.layout.page_control;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        titleView = (TextView) view.findViewById(R.id.textTitle);
        artistView = (TextView) view.findViewById(R.id.textArtist);
        int position = getArguments().getInt("pos");
        // The queue may have shrunk since the adapter made this page.
        if (position < PlayingService.playlist.size()) {
            Audio audio = (Audio) PlayingService.playlist.get(position);
            titleView.setText(audio.getTitle());
            artistView.setText(audio.getArtist());
        }
    }
}
