/*
 * Edits a local track's text and number tags. Values read from the file fill the fields, and
 * confirming writes them back on a thread-pool AsyncTask. That task writes the tags, updates
 * MediaStore and the "alltracks" table, moves the image key, and reports the updated track with
 * its list position. The static WorkerThread.running and the instance isSaving flag block a second
 * save while one runs. A pull-to-refresh attacher serves only as the progress indicator.
 */
package ru.landaria.player.Dialogs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;


import java.io.File;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.TagEncData;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Tasks.WorkerThread;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

public class TagsDialog extends AbsThemedDialog implements View.OnClickListener, TextView.OnEditorActionListener {
	private EditText titleEdit;
	private EditText artistEdit;
	private EditText albumEdit;
	private EditText genreEdit;
	private EditText commentEdit;
	private EditText trackNumberEdit;
	private EditText yearEdit;
	
	/**
	 * Captured in onViewCreated and compared during a save to decide which MediaStore columns and
	 * Audio fields change.
	 */
	String originalTitle;
	String originalArtist;
	String originalAlbum;
	
	/**
	 * List position handed back to the callback. onViewCreated declares a local pos, so the task
	 * refers to this field as TagsDialog.this.pos.
	 */
	int pos;
	Audio track;
	AudioActionListener callback;
	uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher progressDialog;
	boolean isSaving;
	
	public void setCallback(AudioActionListener callback) {
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		track = getArguments().getParcelable("track");
		pos = getArguments().getInt("pos");
	}
	
	public static TagsDialog newInstance(Audio audio, int pos) {
		TagsDialog dialog = new TagsDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("track", audio);
		bundle.putInt("pos", pos);
		dialog.setArguments(bundle);

		return dialog;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_tags;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressDialog = attachPullToRefresh(view, (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener) null);
		
		TextView folder = (TextView) view.findViewById(R.id.textFolder);
		
		view.findViewById(R.id.buttonFromGallery).setOnClickListener(this);

		folder.setText(track.getPath());

		TextView textInfoAudio = (TextView) view.findViewById(R.id.textAudioInfo);
		TextView textName = (TextView) view.findViewById(R.id.textName);
		albumEdit = (EditText) view.findViewById(R.id.editAlbum);
		titleEdit = (EditText) view.findViewById(R.id.editTitle);
		artistEdit = (EditText) view.findViewById(R.id.editArtist);
		genreEdit = (EditText) view.findViewById(R.id.editGenre);
		commentEdit = (EditText) view.findViewById(R.id.editComments);
		trackNumberEdit = (EditText) view.findViewById(R.id.editTrack);
		yearEdit = (EditText) view.findViewById(R.id.editYear);

		commentEdit.setOnEditorActionListener(this);

		File file = new File(track.getPath());
		TagEncData data = TagEncData.readTagsDefault(track.getPath());
		// Applies the preferred encoding before the fields are copied out, so the edit boxes show
		// the converted text.
		data.applyEncodingFromPrefs();
		
		originalTitle = data.title;
		originalArtist = data.artist;
		originalAlbum = data.album;

		titleEdit.setText(originalTitle);
		artistEdit.setText(originalArtist);
		albumEdit.setText(originalAlbum);
		genreEdit.setText(data.genre);
		commentEdit.setText(data.comment);

		String ext = file.getName();
		// With no dot, lastIndexOf gives -1 and pos 0, so the whole name is uppercased. "song.mp3"
		// gives 5 and shows "MP3". A name ending in a dot gives pos equal to the length and sets
		// nothing.
		int pos = ext.lastIndexOf(".") + 1;

		if(pos < ext.length())
			textName.setText(ext.substring(pos, ext.length()).toUpperCase());

		// Index 0 is the track number and 1 the year. Indexes 2 to 4 fill the seconds, kbps and Hz
		// slots of the info line.
		int[] numbers = MainActivity.readIntTags(track.getPath());
		yearEdit.setText(String.valueOf(numbers[1]));
		trackNumberEdit.setText(String.valueOf(numbers[0]));
		
		String info = "%s sec, %s kbps, %sHz , %skb";
		// The size is shown in whole kilobytes by integer division, so 5,000 bytes shows 4.
		textInfoAudio.setText(String.format(info, numbers[2], numbers[3], numbers[4], file.length() / 1024));
	}
	
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		// Any of these IME actions from the comment field starts a save as if the button were
		// pressed, and returns true to consume the event.
		if (actionId == EditorInfo.IME_ACTION_DONE ||
				actionId == EditorInfo.IME_ACTION_GO ||
				actionId == EditorInfo.IME_ACTION_NEXT ||
				actionId == EditorInfo.IME_ACTION_SEARCH) {
			onClick(textView);
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View view) {
		// Refuses a save while another save or worker task runs.
		if(WorkerThread.running || isSaving) {
			ToastUtils.showShortRes(R.string.please_wait);
			return;
		}
		final String path = track.getPath();

		final int year;
		final int trackNumber;
		
		try {
			String yearString = yearEdit.getText().toString();
			// A blank field becomes 0. Text that is not a number ends the save with a toast before
			// any flag is set.
			year = yearString.trim().length() == 0? 0: Integer.parseInt(yearString);

			String trackString = trackNumberEdit.getText().toString();
			trackNumber = trackString.trim().length() == 0 ? 0 : Integer.parseInt(trackString);
		} catch (NumberFormatException e) {
			ToastUtils.showShort(getString(R.string.error) + ": " + e.getMessage());
			return;
		}
		final String title = titleEdit.getText().toString();
		final String artist = artistEdit.getText().toString();
		final String album = albumEdit.getText().toString();
		final String genre = genreEdit.getText().toString();
		final String comment = commentEdit.getText().toString();
		
		// Both flags are set before the task starts and are cleared in onPostExecute.
		isSaving = true;
		WorkerThread.running = true;
		progressDialog.setRefreshing(true);
		
		// Run on THREAD_POOL_EXECUTOR, so it is not queued behind other AsyncTasks on the serial
		// executor.
		new AsyncTask<Void, Void, Void>(){
			// Written on the background thread and read in onPostExecute. Null means success.
			private volatile String errorMessage;
			
			@Override
			protected Void doInBackground(Void... params) {
				NeoFile parentFile = null;
				// When findSdCardRoot returns non-null, the tags are written to a cache copy,
				// which is copied back over the original at the end.
				boolean hasDoubledFiles = NeoFile.findSdCardRoot(path) != null;
				File tempFile = null;
				if(hasDoubledFiles) {
					parentFile = NeoFile.fromFile(new File(path));
					tempFile = NeoFile.getCacheFile(TrackFiles.fileNameOf(path));
					
					if(!NeoFile.copy(parentFile, tempFile)) {
						errorMessage = "Failed to edit tags, cant copy step 1";
						return null;
					}
				}
				MainActivity.writeTags(tempFile == null ? path: tempFile.getAbsolutePath(), title, artist, album, genre, comment, year, trackNumber);
				
				boolean hasTitle = title.trim().length() != 0;
				boolean hasArtist = artist.trim().length() != 0;
				boolean hasAlbum = album.trim().length() != 0;
				boolean hasGenre = genre.trim().length() != 0;
				
				boolean titleIsNotChanged = title.equals(originalTitle);
				boolean artistIsNotChanged = artist.equals(originalArtist);
				boolean albumIsNotChanged = album.equals(originalAlbum);

				// Read before the setters below change the track, so renameImageIdentifier can
				// move the image from the old key to the new one.
				String oldThumbnailKey = PlayerDatabase.getImageKey(track);
				
				ContentValues cv = new ContentValues();
				// MediaStore changes only if title, artist or album changed. An empty title falls
				// back to the file name without its extension, and an empty artist or album falls
				// back to UNKNOWN_STRING.
				if(!titleIsNotChanged || !artistIsNotChanged || !albumIsNotChanged) {
					if(!titleIsNotChanged){
						String trackTitle = hasTitle? title: TrackFiles.stripExtension(TrackFiles.fileNameOf(path));
						cv.put(MediaStore.Audio.Media.TITLE,trackTitle);

						track.setTitle(trackTitle);
					}
					if(!artistIsNotChanged) {
						String trackArtist = hasArtist? artist: MediaStore.UNKNOWN_STRING;
						cv.put(MediaStore.Audio.Media.ARTIST, trackArtist);
							
						track.setArtist(trackArtist);
					}
					if(!albumIsNotChanged) {
						String trackAlbum = hasAlbum? album: MediaStore.UNKNOWN_STRING;
						cv.put(MediaStore.Audio.Media.ALBUM, trackAlbum);

						track.setAlbum(trackAlbum);
					}

					MainActivity activity = (MainActivity) getActivity();
					// If the activity is gone, the MediaStore update is skipped, but the tracks
					// table and image key are still updated.
					if(activity != null) {
						ContentResolver contentResolver = activity.getContentResolver();
						contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
					}
				}
				// The genre goes into the COMPOSER column. The "alltracks" update therefore always
				// runs, carrying any changed text fields plus this value.
				cv.put(MediaStore.Audio.Media.COMPOSER, hasGenre? genre: MediaStore.UNKNOWN_STRING);
				PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance();
				playlistDatabase.database.update("alltracks",cv,MediaStore.MediaColumns.DATA+" = ?",new String[]{path});

				PlayerDatabase.getInstance().renameImageIdentifier(oldThumbnailKey, PlayerDatabase.getImageKey(track));
				
				if(tempFile != null && parentFile != null) {
					boolean copyResult = NeoFile.copy(tempFile, parentFile);
					// The temp copy is deleted whether or not copying back succeeded.
					tempFile.delete();
					
					if(!copyResult) {
						errorMessage = "Failed to edit tags, cant copy step 2";
						return null; 
					}
				}
				
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// Flags are reset before the isAdded check, so a dialog closed during the save
				// cannot leave later saves blocked.
				isSaving = false;
				WorkerThread.running = false;

				if (!isAdded() || getActivity() == null) return;
				progressDialog.setRefreshing(false);
				if(errorMessage != null) {
					ToastUtils.showShort(errorMessage);
					return;
				}
				// The callback and dismiss run only on success. After an error the toast shows and
				// the dialog stays open for another try.
				if(callback != null) {
					callback.onAudioChanged(TagsDialog.this.pos, track);
				}
				dismiss();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected int getFixedWidth() {
		return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
	}
}
