package ru.landaria.player.Dialogs;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import lohan.SmaliHook;

import ru.landaria.player.AppConstants;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.DatabaseHelper;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.TaskFlags;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.utils.ToastUtils;

/**
 * Edits the tags of one audio file, then updates the file, the MediaStore row (only for changed
 * title, artist or album) and the alltracks row, then hands the changed Audio to the listener.
 */
public class InfoDialog extends BaseDialog implements View.OnClickListener, TextView.OnEditorActionListener {
    String title;
    Audio audio;
    String artist;
    int position;
    String album;
    DialogCallback listener;
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;
    boolean saving;
    private EditText trackEdit;
    private EditText titleEdit;
    private EditText albumEdit;
    private EditText artistEdit;
    private EditText genreEdit;
    private EditText commentEdit;
    private EditText yearEdit;

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones written in newInstance.
        audio = (Audio) getArguments().getParcelable("tracks");
        position = getArguments().getInt("pos");
    }

    public static InfoDialog newInstance(Audio tracks, int pos) {
        InfoDialog dialog = new InfoDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("tracks", tracks);
        bundle.putInt("pos", pos);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_info;
    }

    @Override
    protected int getDialogWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer viewSetup = new uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer();
        // Used here only as a progress bar, switched on while a save runs and off when it ends.
        pullToRefresh = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(getActivity(), new uk.co.senab.actionbarpulltorefresh.library.Options.Builder().headerTransformer(
                viewSetup).headerLayout(R.layout.dialog_header).build(), (FrameLayout) view.findViewById(R.id.ptr_container));
        // A progressColor of 0 keeps the library's default color.
        if (AppConstants.progressColor != 0) {
            viewSetup.setProgressBarColor(AppConstants.progressColor);
        }

        TextView folder = (TextView) view.findViewById(R.id.textFolder);
        view.findViewById(R.id.buttonFromGallery).setOnClickListener(this);
        folder.setText(audio.getPath());


        TextView txtTypeContainer = (TextView) view.findViewById(R.id.textAudioInfo);
        TextView txtTypeFormat = (TextView) view.findViewById(R.id.textName);
        albumEdit = (EditText) view.findViewById(R.id.editAlbum);
        titleEdit = (EditText) view.findViewById(R.id.editTitle);
        artistEdit = (EditText) view.findViewById(R.id.editArtist);
        genreEdit = (EditText) view.findViewById(R.id.editGenre);
        commentEdit = (EditText) view.findViewById(R.id.editComments);
        trackEdit = (EditText) view.findViewById(R.id.editTrack);
        yearEdit = (EditText) view.findViewById(R.id.editYear);
        commentEdit.setOnEditorActionListener(this);
        File file = new File(audio.getPath());




        TagEncData media = TagEncData.fromPath(audio.getPath());
        media.read();
        // The values read from the file are kept so that the save can tell which of title, artist
        // and album changed.
        title = media.title;
        artist = media.artist;
        album = media.album;
        titleEdit.setText(title);
        artistEdit.setText(artist);
        albumEdit.setText(album);
        genreEdit.setText(media.genre);
        commentEdit.setText(media.comment);
        String fullName = file.getName();

        // With no dot, lastIndexOf gives -1, so the whole name is shown as the format; with a
        // trailing dot, dotSeq equals the length and the label stays unset.
        int dotSeq = fullName.lastIndexOf(".") + 1;
        if (dotSeq < fullName.length()) {
            txtTypeFormat.setText(fullName.substring(dotSeq, fullName.length()).toUpperCase());
        }
        // The array is read by position: [0] track, [1] year, [2] seconds, [3] kbps, [4] Hz; it
        // needs at least five entries.
        int[] des = MainActivity.readIntTags(audio.getPath());
        yearEdit.setText(String.valueOf(des[1]));
        trackEdit.setText(String.valueOf(des[0]));
        // Size uses integer division, e.g. 5,000,000 bytes shows as 4882 kb.
        txtTypeContainer.setText(String.format("%s sec, %s kbps, %sHz , %skb", des[2], des[3], des[4], SmaliHook.length(file) / 1024));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // onClick does not check which view it gets, so these keyboard actions in the comments
        // field start a save just like the button.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
            onClick(v);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // saving blocks a second tap inside this dialog; TaskFlags.busy blocks other app-wide
        // tasks.
        if (TaskFlags.busy || saving) {
            ToastUtils.showShortRes(R.string.please_wait);
        } else {
            final String pathz = audio.getPath();

            int year = 0;
            int track = 0;
            try {
                String yearString = yearEdit.getText().toString();
                // A blank field means 0. Other text is not trimmed before parsing, so " 1999"
                // fails, shows an error and returns before any flag is set.
                year = yearString.trim().length() == 0 ? 0 : Integer
                        .parseInt(yearString);
                String trackString = trackEdit.getText().toString();
                track = trackString.trim().length() == 0 ? 0 : Integer
                        .parseInt(trackString);
            } catch (NumberFormatException e) {
                ToastUtils.showShort(getString(R.string.error) + ": " + e.getMessage());
                return;
            }
            final int trackFinal = track;
            final int yearFinal = year;
            // All field texts are read here on the UI thread; the background task must not touch
            // the views.
            final String titleStr = titleEdit.getText().toString();
            final String artistStr = artistEdit.getText().toString();
            final String albumStr = albumEdit.getText().toString();
            final String genreStr = genreEdit.getText().toString();
            final String commentStr = commentEdit.getText().toString();
            // Both flags are set before the task starts and are cleared in onPostExecute.
            saving = true;
            TaskFlags.busy = true;
            pullToRefresh.setRefreshing(true);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    MainActivity.writeTags(pathz, titleStr, artistStr, albumStr,
                            genreStr, commentStr, yearFinal, trackFinal);

                    boolean isTitleNotEmpty = !(titleStr.trim().length() == 0);
                    boolean isArtistNotEmpty = !(artistStr.trim().length() == 0);
                    boolean isAlbumNotEmpty = !(albumStr.trim().length() == 0);
                    boolean isGenreNotEmpty = !(genreStr.trim().length() == 0);
                    // A null original never equals the entered text, so that field counts as
                    // changed.
                    boolean titleComparison = titleStr.equals(title);
                    boolean artistComparison = artistStr.equals(artist);
                    boolean albumComparison = albumStr.equals(album);
                    // The key is taken before audio's title, artist and album are changed, so
                    // replaceKey can move the entry from the old key to the new one.
                    String cacheKey = PlayerDatabase.getImageKey(audio);

                    ContentValues values = new ContentValues();
                    if (!titleComparison || !artistComparison || !albumComparison) {
                        if (!titleComparison) {
                            // A blank title falls back to the file name without its extension;
                            // blank artist or album become "<unknown>".
                            String newTitle = isTitleNotEmpty ? titleStr : DownloadPathUtils.removeExtension(new File(
                                    pathz).getName());
                            values.put(Media.TITLE, newTitle);
                            audio.setTitle(newTitle);
                        }
                        if (!artistComparison) {
                            String newArtist = isArtistNotEmpty ? artistStr
                                    : "<unknown>";
                            values.put(Media.ARTIST, newArtist);
                            audio.setArtist(newArtist);
                        }
                        if (!albumComparison) {
                            String newAlbum = isAlbumNotEmpty ? albumStr
                                    : "<unknown>";
                            values.put(Media.ALBUM, newAlbum);
                            audio.setAlbum(newAlbum);
                        }
                        // If the dialog is no longer attached, the MediaStore update is skipped,
                        // but the alltracks row is still written.
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.getContentResolver().update(
                                    Media.EXTERNAL_CONTENT_URI, values,
                                    "_data = ?", new String[]{pathz});
                        }
                    }

                    // the genre is kept in the composer column of the own track table
                    String newGenre = isGenreNotEmpty ? genreStr : "<unknown>";
                    // The same values go to alltracks, including any title, artist or album set
                    // above; composer is written on every save, even when the genre is unchanged.
                    values.put("composer", newGenre);
                    DatabaseHelper.getInstance().db.update("alltracks", values,
                            "_data = ?", new String[]{pathz});
                    PlayerDatabase.getInstance().renameImageIdentifier(cacheKey, PlayerDatabase.getImageKey(audio));
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Flags are cleared before the attachment check, so they are reset even when
                    // the dialog has gone.
                    saving = false;
                    TaskFlags.busy = false;
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                    pullToRefresh.setRefreshing(false);
                    if (listener != null) {
                        listener.onAudioUpdated(position, audio);
                    }
                    dismissAllowingStateLoss();
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
