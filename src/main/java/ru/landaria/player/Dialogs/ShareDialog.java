/*
 * Shows share options for one track: its artist and title as plain text, its local audio file, or
 * its album-art image. newInstance packs the track and a group flag into the arguments, onCreate
 * reads them back, and onViewCreated wires the three rows to onClick. Each branch builds an
 * ACTION_SEND intent and dismisses the dialog only after an activity starts; if none is found, it
 * shows a toast and the dialog stays open.
 */
package ru.landaria.player.Dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.R;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ToastUtils;

public class ShareDialog extends AbsThemedDialog implements View.OnClickListener {
	
	/**
	 * Restored from the "track" argument in onCreate, so the dialog must be built through
	 * newInstance or every branch of onClick fails.
	 */
	private Audio track;
	/**
	 * Chooses the link form for VK tracks: the gid query parameter when true, the id parameter
	 * otherwise. Both forms use the AudioVk owner id.
	 */
	private boolean isGroup;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		track = getArguments().getParcelable("track");
		isGroup = getArguments().getBoolean("isGroup");
	}
	
	public static ShareDialog newInstance(Audio audio, boolean isGroup) {
		ShareDialog dialog = new ShareDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("track", audio);
		bundle.putBoolean("isGroup", isGroup);
		dialog.setArguments(bundle);

		return dialog;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.linearText: {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// If no app handles plain text, the branch shows an error toast and breaks without
			// dismissing. Later steps run only when a handler exists.
			if(!IntentUtils.isIntentResolvable(getActivity(), share)){
				ToastUtils.showShortRes(R.string.error);
				break;
			} else if (track.isVk()) {
				// The AudioVk cast depends on isVk() returning true only for AudioVk instances;
				// any other class would throw ClassCastException here.
				String link = isGroup ? String.format("https://vk.com/audio.php?gid=%s&audio_id=%s", ((AudioVk) track).getOwnerId(), track.getId())
						: String.format("https://vk.com/audio.php?id=%s&audio_id=%s", ((AudioVk) track).getOwnerId(), track.getId());
				share.putExtra(Intent.EXTRA_TEXT, track.getArtist() + " - " + track.getTitle() + " #Landaria" + "  \n" + link);
			} else 
				share.putExtra(Intent.EXTRA_TEXT, track.getArtist() + " - " + track.getTitle() + " #Landaria");
			// Text goes straight to startActivity with no chooser, while the audio and image
			// branches wrap their intents in createChooser.
			try{
				startActivity(share);
				dismiss();
			}catch(ActivityNotFoundException e){
				ToastUtils.showShort(getString(R.string.error) + ": " + e.getMessage());
			}
			break;
		}
		case R.id.linearAudio: {
			String path = track.getPath();
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("audio/*");
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+path));
			try{
				startActivity(Intent.createChooser(share, getString(R.string.share)));
				dismiss();
			}catch(ActivityNotFoundException e){
				ToastUtils.showShort(getString(R.string.error) + ": " + e.getMessage());
			}
			break;
		}
		case R.id.linearImage:
			String path = AlbumArtLoader.getAlbumArtPath(track);
			// A null or empty path, or either of these two marker values, counts as having no
			// cover. The toast then appends the message to the error text with no separator.
			if (TextUtils.isEmpty(path) || "deleted_image_path".equals(path) || "no_media".equals(path)) {
				ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_track_hasnt_cover));
				break;
			}
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			// The MIME type comes from the suffix alone: "cover.png" gives image/png, and any
			// other ending gives image/jpg.
			if (path.endsWith("png")) {
				share.setType("image/png");
			} else {
				share.setType("image/jpg");
			}
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			try{
				startActivity(Intent.createChooser(share, getString(R.string.share)));
				dismiss();
			} catch (ActivityNotFoundException e) {
				ToastUtils.showShort(getString(R.string.error) + ": " + e.getMessage());
			}
		}
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_share;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View linearAudio = view.findViewById(R.id.linearAudio);
		linearAudio.setOnClickListener(this);
		// Hides the audio row for AudioVk and AudioDropBox tracks, so the file-stream branch is
		// reachable only for other Audio types.
		if(track instanceof AudioVk || track instanceof AudioDropBox)
			linearAudio.setVisibility(View.GONE);
		view.findViewById(R.id.linearText).setOnClickListener(this);
		view.findViewById(R.id.linearImage).setOnClickListener(this);
	}

	@Override
	protected int getFixedWidth() {
		return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
	}
}
