/*
 * Lists the presets loaded from PlayerDatabase in PresetsAdapter, with the passed position marked
 * as selected and scrolled into view. A tap marks that row and passes its PresetData and index to
 * PresetCallback, then closes the dialog.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ru.landaria.player.Datas.PresetData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.R;

public class PresetsDialog extends AbsThemedDialog implements AdapterView.OnItemClickListener {
    /**
     * Row to mark and scroll to; -1 skips the scroll.
     */
    private int position;
    private ListView listView;
    private PresetsAdapter adapter;
    PresetCallback listener;

    public static PresetsDialog newInstance(int position) {
        PresetsDialog instance = new PresetsDialog();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        position = args.getInt("pos");
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_list;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleText = (TextView) view.findViewById(R.id.textTitle);
        titleText.setText(R.string.presets);
        listView = (ListView) view.findViewById(R.id.listView);
        PlayerDatabase db = PlayerDatabase.getInstance();
        // The presets are read synchronously on the UI thread each time the view is created.
        PresetsAdapter adapter = new PresetsAdapter(this, getActivity(), db.getPresets(), position);
        this.adapter = adapter;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scrolling happens here, after onViewCreated has attached the adapter.
        if (position != -1)
            listView.setSelection(position);
    }

    public void setListener(PresetCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter marks the selection before the callback runs. dismiss() runs whether or not a
        // listener is set.
        adapter.setSelectedPosition(i);
        PresetData data = (PresetData) adapter.presets.get(i);
        if (listener != null)
            listener.onPresetSaved(data, i);

        dismiss();
    }
}
