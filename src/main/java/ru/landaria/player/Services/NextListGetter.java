/*
 * Picks the next or previous source of tracks (artist, album, genre, folder or playlist), starting
 * from the phone state saved in preferences. getNextList advances that state with loadNext, which
 * dispatches on the list type to a cursor scan, a sibling-folder search or a playlist step. It
 * then loads the new state's tracks and retries up to three times while they come back empty.
 * Running past the end sets exhausted, which a stoppable getter turns into an exception; state and
 * exhausted carry over between calls on one getter.
 */
package ru.landaria.player.Services;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Fragments.local.AlbumFragment;
import ru.landaria.player.Fragments.local.ArtistFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.GenresFragment;
import ru.landaria.player.Fragments.local.PlaylistFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlaylistDatabase;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.TrackFiles;

/**
 * Try to load next playlist with given state of phone.
 *
 */
public class NextListGetter {
	private final Context context;
	/**
	 * True walks lists first-to-last and starts the result at track 0; false walks last-to-first
	 * and starts at the last track, e.g. position 4 of 5.
	 */
	private final boolean forward;

	/**
	 * Current listening phoneState.
	 */
	final PhoneStateData state;

	/**
	 * When true, a wrap past the end ends getNextList with StoppedException instead of continuing
	 * from the start.
	 */
	private final boolean stoppable;
	/**
	 * Set when a search runs past the end of its list and never reset afterwards.
	 */
	private boolean exhausted;

	static class NextListException extends Exception {
		enum Reason {
			/**
			 * The search wrapped around to the start of the list and the
			 * getter is stoppable.
			 */
			StoppedException,
			/**
			 * Some problem while getting data (like in cursors).
			 */
			GettingDataException,
			/**
			 * When loading tracks and we loaded too much attempts, with no
			 * success.
			 */
			TooManyAttemptsException,
			Unknown,
		}

		private final Reason reason;

		public NextListException(Reason reason) {
			this.reason = reason;
		}

		public Reason getReason() {
			return reason;
		}
	}

	public NextListGetter(final Context context, final boolean forward,
			boolean stoppable) {
		this.forward = forward;
		this.context = context;
		this.stoppable = stoppable;

		this.state = PhoneStateData.fromPrefs();

		// A saved section that differs from the state's list section makes construction fail with
		// IllegalStateException.
		if (ListSection.loadCurrent() != this.state.list.section) {
			throw new IllegalStateException(
					"onChangeTrackNextMode savedItemPhone = "
							+ this.state.list + " lastSavedSection = "
							+ ListSection.loadCurrent());
		}
	}

	public ResultWithState getNextList() throws NextListException {
		ArrayList<Audio> paths = null;
		// Each pass advances the state before loading its tracks, so an empty source is skipped
		// and the next one is tried. A third empty result gives TooManyAttemptsException.
		for (int i = 0; i < 3; i++) {
			boolean nextPhoneStateLoaded = loadNext();
			if (!nextPhoneStateLoaded) {
				throw new NextListException(
						NextListException.Reason.GettingDataException);
			}
			// Checked after loadNext, because a wrap is only known once the state has moved.
			if (stoppable && exhausted) {
				throw new NextListException(
						NextListException.Reason.StoppedException);
			}

			paths = PlayerUtils.loadTracks(state);
			if (paths == null || paths.size() == 0) {
				if (i == 2) {
					throw new NextListException(
							NextListException.Reason.TooManyAttemptsException);
				}
			} else {
				break;
			}
		}
		if (paths == null || paths.size() == 0) {
			throw new NextListException(
					NextListException.Reason.GettingDataException);
		}

		int position = 0;
		if (!forward) {
			position = paths.size() - 1;
		}

		return new ResultWithState(position, paths, state);
	}
	
	/**
	 * Finds the current title in the cursor from the given source and moves
	 * the state's title to the following entry, wrapping around at the end.
	 */
	private boolean findInCursor(CursorSource callback) {
		boolean titleFinded = false;
		if (state.title != null) {

			CursorFilter filter = createNavigator();

			Cursor c2 = callback.getCursor();
			// An empty cursor or a title that is not found leaves titleFinded false, which
			// getNextList turns into GettingDataException.
			if (filter.acceptCursor(c2)) {
				do {
					String name = c2.getString(0);
					// Going forward over A, B, C, title B moves to C. With title C the step fails,
					// so the cursor returns to A, A becomes the title and exhausted is set.
					if (state.title.equals(name)) {
						if (filter.rejectCursor(c2)) {
							state.title = c2.getString(0);
						} else {
							// reset it to default position (we reached the
							// end, so wrap around)
							filter.acceptCursor(c2);
							
							exhausted = true;
							state.title = c2.getString(0);
						}
						titleFinded = true;
						break;
					}
				}while (filter.rejectCursor(c2));
				
			}
			c2.close();
		}
		return titleFinded;
	}
	/**
	 * Produce object that allows move only forward or backward depends on
	 * parameter (forward or back)
	 * @return - produced object
	 */
	private CursorFilter createNavigator() {
		// acceptCursor puts the cursor on the starting row and rejectCursor steps one row in the
		// walk direction; both return false when there is no such row.
		CursorFilter filter;
		if (forward) {
			filter = new CursorFilter() {

				@Override
				public boolean acceptCursor(Cursor c) {
					return c.moveToFirst();
				}

				@Override
				public boolean rejectCursor(Cursor c) {
					return c.moveToNext();
				}
			};
		} else {
			filter = new CursorFilter() {

				@Override
				public boolean acceptCursor(Cursor c) {
					return c.moveToLast();
				}

				@Override
				public boolean rejectCursor(Cursor c) {
					return c.moveToPrevious();
				}
			};
		}
		return filter;
	}

	/**
	 * Change to next folder
	 */
	private boolean nextFolder() {
		if (state.path == null) {
			return false;
		}
		// The candidates are the current folder's siblings. A null path, a folder with no parent
		// or a failed listing returns false.
		File currentPath = new File(state.path).getParentFile();
		if (currentPath == null) {
			return false;
		}
		
		File[] files = currentPath.listFiles(new FileFilter() {

			@Override
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		if (files == null) {
			return false;
		}
		Arrays.sort(files, FoldersFragment.getFileComparator(forward));
		
		// Becomes true once the current folder is met; only folders after it are then checked for
		// tracks.
		boolean state1 = false;
		final PlaylistDatabase db = PlaylistDatabase.getInstance();
		
		// Iterate over files from folder, to end of file or search, then over files
		// folder from start if no success.
		for (File f : files) {
			String foldPath = TrackFiles.canonicalPathOf(f);
			if (state1) {
				int count = db.getFolderTrackCount(foldPath);
				if (count > 0) {
					state.path = foldPath;
					if (state.list == ItemList.EntryFolder) {
						state.title = f.getName();
					}
					return true;
				}
			} else {
				// Compares against canonical paths, so state.path matches only when it is stored
				// in canonical form.
				state1 = state.path.equals(foldPath);
			}
		}

		// Reached whenever no later folder has tracks, so the search is marked as having run past
		// the end.
		exhausted = true;

		// Restarts from the first folder only if the current one was found. With siblings a, b, c,
		// current b and c empty, a is picked; if only b has tracks, b is picked again.
		if (state1) {
			for (File f : files) {
				String foldPath = TrackFiles.canonicalPathOf(f);
				int count = db.getFolderTrackCount(foldPath);

				AppLog.logInfo("loop: iterate over next folder from start path = "
						+ foldPath + " count = " + count);

				if (count > 0) {
					state.path = foldPath;
					if (state.list == ItemList.EntryFolder) {
						state.title = f.getName();
					}
					return true;
				}
			}
		}

		AppLog.logInfo("loop: can't find path for folders, " + state.path);

		return false;
	}

	/**
	 * Moves state to the following source of its list type and reports success; a list type not
	 * handled here gives false.
	 */
	private boolean loadNext() {
		boolean success = false;

		switch (this.state.list) {
		case Artist:
			success = findInCursor(new CursorSource() {

				@Override
				public Cursor getCursor() {
					return ArtistFragment.queryArtists("artist", "");
				}
			});
			break;

		case Album:
			success = findInCursor(new CursorSource() {

				@Override
				public Cursor getCursor() {
					return AlbumFragment.queryAlbums("", state.artist, "album");
				}
			});
			break;

		case Genre:
			success = findInCursor(new CursorSource() {

				@Override
				public Cursor getCursor() {
					return GenresFragment.queryGenres("", "composer");
				}
			});
			break;

		case Folders:
		case EntryFolder:
			success = nextFolder();
			break;
		case RecentlyAdded:
			success = nextInPlaylist(true);
			break;
		case Playlist:
		case PlsFile:
			success = nextInPlaylist(false);
			break;
		default:

		}
		return success;
	}

	/**
	 * Type 1 selects Playlist and clears the path; type 2 selects PlsFile and keeps the path. Any
	 * other type throws IllegalArgumentException.
	 */
	private void setState(String title, String path, int type) {
		this.state.title = title;
		switch (type) {
		case 1:
			this.state.list = ItemList.Playlist;
			this.state.path = null;
			break;
		case 2:
			this.state.path = path;
			this.state.list = ItemList.PlsFile;
			break;
		default:
			throw new IllegalArgumentException("wrong type = " + type);
		}
	}

	/**
	 * Change to next playlist item
	 */
	private boolean nextInPlaylist(boolean jumpFirst) {
		if ((state.list == ItemList.Playlist && state.title == null)
				|| (state.list == ItemList.PlsFile && state.path == null)) {
			return false;
		}

		boolean succes = false;
		CursorFilter filter = createNavigator();
		Cursor c2 = PlaylistFragment.queryPlaylists("");
		if (filter.acceptCursor(c2)) {
			do {
				final String title = c2.getString(0);
				final String path = c2.getString(1);
				final int type = c2.getInt(2);

				// From RecentlyAdded, the first row in the walk direction is taken, whatever its
				// type.
				if (jumpFirst) {
					setState(title, path, type);
					succes = true;
					break;
				}

				if (this.state.list == ItemList.PlsFile) {
					// A file matches on type 2 and an equal path, and the following row, of either
					// type, becomes the new state.
					if ((type == 2) && (this.state.path.equals(path))) {
						if (filter.rejectCursor(c2)) {
							setState(c2.getString(0), c2.getString(1),
									c2.getInt(2));
							succes = true;
							break;
						} else {
							// The matched file was the last row, so succes stays false and the
							// fallback below applies.
							break;
						}
					}
				} else {
					if (this.state.list != ItemList.Playlist) {
						throw new IllegalStateException(
								"item can be only playlist here "
										+ this.state.list);
					}
					if ((type == 1) && (this.state.title.equals(title))) {
						// Playlists match on type 1 and title. If the match is the last row, the
						// method returns false with no fallback, and getNextList fails.
						if (filter.rejectCursor(c2)) {
							setState(c2.getString(0), c2.getString(1),
									c2.getInt(2));
							succes = true;
							break;
						}
						break;
					}
				}
			} while (filter.rejectCursor(c2));

			// A playlist file that ran off the end or was not found moves the search on to
			// RecentlyAdded with a fixed title and no path, and is marked as a wrap.
			if (!succes && this.state.list == ItemList.PlsFile) {
				exhausted = true;
				this.state.title = "recentlyaddedblablatempstellioru";
				this.state.path = null;
				this.state.list = ItemList.RecentlyAdded;
				succes = true;
			}
		}
		c2.close();
		return succes;
	}
}
