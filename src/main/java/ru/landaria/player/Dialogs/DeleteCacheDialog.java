/*
 * Confirmation dialog that deletes one cached track file and then cleans up the records that point
 * to it. Callers pass the path, list section, track, origin flag and index through newInstance,
 * and onCreate reads them back. The view shows the track and file size. A click deletes the file,
 * updates the playlist and player databases, and reports the index back to MainActivity.
 */
package ru.landaria.player.Dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;


import java.io.File;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.ToastUtils;

public class DeleteCacheDialog extends AbsThemedDialog implements View.OnClickListener {
    private File file;
    private ListSection section;
    private CheckBox checkBox;
    private boolean fromPlayback;
    private int trackIndex;

    /**
     * The section is stored by its ordinal and rebuilt with ListSection.ofIndex. The enum order
     * must therefore stay the same between writing and reading.
     */
    public static DeleteCacheDialog newInstance(String path, ListSection type, Audio audio, boolean fromPlayback, int trackIndex) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("type", type.ordinal());
        args.putParcelable("track", audio);
        args.putBoolean("fromPlayback", fromPlayback);
        args.putInt("index_track", trackIndex);
        DeleteCacheDialog fragment = new DeleteCacheDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        file = new File(getArguments().getString("path"));
        section = ListSection.ofIndex(getArguments().getInt("type"));
        fromPlayback = getArguments().getBoolean("fromPlayback");
        trackIndex = getArguments().getInt("index_track");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        view.findViewById(R.id.buttonDelete).setOnClickListener(this);
        TextView textSubTitle = (TextView) view.findViewById(R.id.textSubTitle);
        // size in bytes, shown in megabytes
        float size = file.length() / (float) (1024 * 1024);
        Audio audio = getArguments().getParcelable("track");

        // For example, a 5,242,880-byte file gives a size of 5.0, shown as 5.00 mb.
        String strSize = String.format("%.2f mb", size);
        String subtitle = String.format(getString(R.string.delete_cache_strings),
                audio.getArtist(), audio.getTitle(), file.getName(), strSize);
        textSubTitle.setText(Html.fromHtml(subtitle));
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_delete_cash;
    }

    @Override
    public void onClick(View view) {
        // The hosting activity must be a MainActivity, or this cast throws.
        MainActivity activity = (MainActivity) getActivity();
        // The don't-ask choice is saved before the delete, so it is stored whether or not the
        // delete succeeds.
        App.getPreferences().edit()
                .putBoolean("cache_no_ask", checkBox.isChecked()).commit();
        if (NeoFile.fromFile(file).delete()) {
            String path = file.getPath();
            // The alltracks row is removed only while WorkerThread is not running.
            if (!WorkerThread.running)
                PlaylistDatabase.getInstance().database.delete("alltracks", "_data = ?", new String[]{path});

            // Only the VK and DROPBOX sections have extra player database records to clear. Other
            // sections skip this step.
            if (section == ListSection.VK)
                PlayerDatabase.getInstance().deleteCachedByPath(path);
            else if (section == ListSection.DROPBOX)
                PlayerDatabase.getInstance().clearDropboxLocalUrl(path);

            activity.onTrackCacheDeleted(trackIndex, section, fromPlayback);
            ToastUtils.showShortRes(R.string.successfully);

        } else
            ToastUtils.showShortRes(R.string.error);
        // The dialog closes after both success and error.
        dismiss();
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }
}
