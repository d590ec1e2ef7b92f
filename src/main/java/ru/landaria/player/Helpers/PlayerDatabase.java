/*
 * Keeps the player's local SQLite data in one helper: equalizer presets, cover image paths,
 * downloaded VK tracks with their list positions, the current VK queue, Dropbox folder listings
 * and playlists, notification and widget styles, and lyrics. One writable handle is opened in the
 * constructor, stored in the shared database field and used by the instance methods. The
 * table-creating and seeding methods take an SQLiteDatabase argument because onCreate and
 * onUpgrade run inside getWritableDatabase, before that field is assigned. onCreate builds every
 * table in one transaction, and onUpgrade replays schema steps for each version the install
 * passes. Methods that remove cached media read the stored path, delete the file through NeoFile,
 * and only then drop the rows.
 */
package ru.landaria.player.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.AudioVk;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Datas.NotifPrefData;
import ru.landaria.player.Datas.PresetData;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.Datas.AppSettings.Capability;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Tasks.MediaScanTask;
import ru.landaria.player.utils.StringUtils;
import ru.landaria.player.utils.TrackFiles;

/**
 * Meant to be reached through getInstance. Every public method runs on the same connection, so
 * transactions begun here share that connection with any other caller on it.
 */
public class PlayerDatabase extends SQLiteOpenHelper {


	/**
	 * Positional order is shared by every query handed to AudioDropBox.fromCursor; keep it in step
	 * with that reader.
	 */
	public static final String[] audioColumns = {
			"_data", "title", "artist",
			"image_url", "album", "composer",
			"bitrate", "duration", "_id"
	};

	/**
	 * Holds the same eight columns, in the same order, that getCurrentVk and getCachedSorted
	 * select. This gives AudioVk.fromCursor one layout across every VK query.
	 */
	private static final String[] vkColumns = {"title", "artist",
			"audio_id", "owner_id", "composer",
			"duration", "bitrate", "album"};
	/**
	 * Built eagerly when the class is first loaded, using the App singleton as context. That first
	 * touch also opens the database, and creates or upgrades it if needed, so App must already be
	 * set up by then.
	 */
	private static final PlayerDatabase instance = new PlayerDatabase(App.getInstance());
	/**
	 * The one shared writable connection. It stays null while onCreate/onUpgrade run from the
	 * constructor, so code on that path must use its db argument instead.
	 */
	public SQLiteDatabase database;

	public PlayerDatabase(Context context) {
		// The file name and schema version 17 feed SQLiteOpenHelper. Raising the version needs a
		// matching crossesVersion block in onUpgrade, or existing installs keep the old schema.
		super(context, "Presetse.db", null, 17);
		// Runs onCreate or onUpgrade synchronously when the file is new or older than version 17.
		// Those steps finish before this assignment.
		database = getWritableDatabase();
	}

	public static PlayerDatabase getInstance() {
		return instance;
	}

	// Returns the index to continue from, or -1 when the list is exhausted
	private int collectCachedVkBatch(final Set<AudioVk> result,
									 final List<Audio> items, final int startIndex) {
		// Builds an OR chain of "(audio_id = X AND owner_id = Y )" pairs with the numbers written
		// inline, so no bound-argument limit applies. Only the length of a single batch limits it.
		final StringBuilder selection = new StringBuilder();
		final int count = items.size();
		int end = -1;
		// The caller must pass startIndex below the list size. With nothing appended, the
		// substring below would be given a negative end and throw.
		for (int i = startIndex; i < count; i++) {
			final Audio record = items.get(i);
			selection.append("(")
					.append("audio_id").append(" = ").append(record.getId())
					.append(" AND ")
					.append("owner_id").append(" = ").append(AudioVk.ownerIdOf(record))
					.append(" ) OR ");
			int difference = i - startIndex;
			// Stops once 331 items past startIndex have been added. With startIndex 0, items 0 to
			// 331 are appended and 331 is returned, so the next call begins at 331. The result Set
			// absorbs the repeated item.
			if (difference > 330) {
				end = i;
				break;
			}
		}
		// Removes the trailing " OR " (4 characters) before the selection is used.
		final Cursor c = database.query("cached_vk_2", new String[]{
				"_data", "audio_id", "owner_id"
		}, selection.substring(0, selection.length() - 4), null, null, null, null);
		if (c.moveToFirst()) {
			do {
				final String path = c.getString(0);
				// A row counts as downloaded only when its _data path is non-empty. The (audio_id,
				// owner_id) pair is then recorded as an AudioVk.
				if (!TextUtils.isEmpty(path))
					result.add(new AudioVk(c.getLong(1), c
							.getLong(2)));
			} while (c.moveToNext());
		}
		c.close();
		return end;
	}

	/**
	 * Replaces or extends the stored VK queue. Every element must be an AudioVk because of the
	 * cast below. Full metadata is stored only for tracks that are already downloaded.
	 */
	public void saveCurrentVk(ArrayList<Audio> audios, boolean clear) {
		if (audios.size() == 0)
			return;
		final HashSet<AudioVk> cached = new HashSet<>();
		int startIndex = 0;
		// The downloaded-track lookup runs in batches before the transaction opens. It stops when
		// collectCachedVkBatch reports -1.
		while (startIndex >= 0) {
			startIndex = collectCachedVkBatch(cached, audios, startIndex);
		}
		database.beginTransactionNonExclusive();

		// Without clear, rows are added to the ones already there. current_vk has no unique key,
		// so earlier entries stay in place.
		if (clear)
			clearCurrentVk();

		final int size = audios.size();
		for (int i = 0; i < size; i++) {
			final AudioVk audio = (AudioVk) audios.get(i);
			// Membership depends on AudioVk equality between the queued item and the AudioVk built
			// from the (audio_id, owner_id) read back in collectCachedVkBatch.
			final boolean isCached = cached.contains(audio);
			insertCurrentVk(audio, isCached);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Returns the queue in the vkColumns layout. Rows saved without metadata have null title and
	 * artist columns, which is the state loadMissingVkInfo looks for.
	 */
	public ArrayList<Audio> getCurrentVk() {
		final Cursor cursor = database.query("current_vk", new String[]{"title", "artist",
				"audio_id", "owner_id", "composer", "duration", "bitrate", "album"}, null, null, null,
				null, null);
		return AudioVk.fromCursor(cursor, false);
	}

	/**
	 * Returns a new list in the same order as the input. Each entry with a null title is swapped
	 * for the object fetched through VkApi where one is found. The input list itself is not
	 * changed.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Audio> loadMissingVkInfo(ArrayList<Audio> audios) throws IOException,
			JSONException {
		ArrayList<Audio> list = new ArrayList<>();
		Map<Audio, Audio> map = new HashMap<>();
		// Keys have the form "ownerId_id" and live in a Set, so repeated tracks are requested once
		// per batch.
		Set<String> pack = new HashSet<>();
		for (final Audio item : audios) {
			AudioVk audio = (AudioVk) item;
			if (audio.getTitle() == null) {
				pack.add(audio.getOwnerId() + "_" + audio.getId());
				// A request goes out when the set reaches 101 keys. For 250 untitled, distinct
				// tracks, the calls carry 101, 101 and then, after the loop, the last 48.
				if (pack.size() > 100) {
					for (Audio fetched : VkApi.getInstance().getAudiosById(
							StringUtils.joinWithComma(pack)))
						map.put(fetched, fetched);
					pack.clear();
				}
			}
			list.add(audio);
		}
		if (pack.size() != 0) {
			for (Audio fetched : VkApi.getInstance().getAudiosById(
					StringUtils.joinWithComma(pack))) {
				map.put(fetched, fetched);
			}
			pack.clear();
		}
		if (map.size() != 0) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				Audio audio = list.get(i);
				if (audio.getTitle() == null) {
					// The lookup uses the fetched object as its own key. It matches only if Audio
					// equality holds between the fetched item and the stored placeholder.
					Audio fetched = map.get(audio);
					if (fetched != null)
						list.set(i, fetched);
				}
			}
		}

		return list;
	}

	/**
	 * Reads the (audio_id, owner_id) pairs recorded under the MyMusicVk list type. The type is
	 * stored as the enum ordinal, so reordering ItemList would remap existing rows.
	 */
	public HashSet<AudioVk> getMyMusicCachedSet() {
		HashSet<AudioVk> list = new HashSet<>();

		Cursor cursor = database.query("VK_CACHED_POSITIONS",
				new String[]{"audio_id", "owner_id"},
				"type = ?", new String[]{String.valueOf(ItemList.MyMusicVk.ordinal())}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				list.add(new AudioVk(cursor.getLong(0), cursor.getLong(1)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * Records which downloaded tracks belong to a given list. The list is identified by its type
	 * ordinal and, for named lists, by its title.
	 */
	public void saveCachedPositions(ArrayList<Audio> audios, ItemList listType,
									String listTitle) {

		// Null becomes "", the same value getCachedSorted substitutes, so both sides compare equal
		// strings in "title_vk = ?".
		if (listTitle == null)
			listTitle = "";

		// Checks membership on audio_id alone. A track counts as downloaded if any cached row has
		// its id, whatever its owner.
		final HashSet<Long> ids = getCachedAudioIds();
		database.beginTransactionNonExclusive();

		// Bind indexes 1 to 4 are taken to follow VK_POSITION_COLUMNS: audio_id, title_vk, type,
		// owner_id.
		SQLiteStatement insertStatement = database.compileStatement(MediaScanTask
				.buildInsertQuery("VK_CACHED_POSITIONS",
						VK_POSITION_COLUMNS));
		// Title and type are bound once for the whole batch. SQLiteStatement keeps its bindings
		// across executeInsert calls, so each pass rebinds only the id and owner.
		insertStatement.bindString(2, listTitle);
		insertStatement.bindLong(3, listType.ordinal());
		// Every item must be an AudioVk. The table's UNIQUE (audio_id, owner_id, type) ON CONFLICT
		// REPLACE means saving a track again under the same type overwrites its row, including the
		// list title.
		for (Audio audio : audios) {
			final long id = audio.getId();
			if (ids.contains(id)) {
				insertStatement.bindLong(1, id);
				insertStatement.bindLong(4, ((AudioVk) audio).getOwnerId());
				insertStatement.executeInsert();
			}
		}
		insertStatement.close();
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * This order defines the bind indexes used in saveCachedPositions.
	 */
	private static final String[] VK_POSITION_COLUMNS = {"audio_id",
			"title_vk", "type", "owner_id"};

	/**
	 * Returns downloaded tracks stored for one list type and title, with rows joined from
	 * cached_vk_2 for the metadata. The join matches on audio_id alone.
	 */
	public ArrayList<Audio> getCachedSorted(ItemList item, String title) {
		if (title == null)
			title = "";
		AppLog.logInfo("cache: getCachedSorted, item = " + item + " title = " + title);
		// The column order matches vkColumns, so AudioVk.fromCursor reads this result the same way
		// as the plain table queries.
		Cursor cursor = database.rawQuery(
				"select CACHE.title, CACHE.artist, PS.audio_id, CACHE.owner_id, CACHE.composer, "
						+ "CACHE.duration, CACHE.bitrate, CACHE.album"
						+ " from VK_CACHED_POSITIONS as PS"
						+ " inner join cached_vk_2 as CACHE"
						+ " on PS.audio_id = CACHE.audio_id"
						+ " where PS.type = ? AND PS.title_vk = ?",
				new String[]{String.valueOf(item.ordinal()), title}
				);
		return AudioVk.fromCursor(cursor, false);
	}

	/**
	 * Removes only position rows. The downloaded files and cached_vk_2 rows stay.
	 */
	public void clearCachedPositions() {
		database.delete("VK_CACHED_POSITIONS", null, null);
	}

	/**
	 * AudioVk.ownerIdOf supplies the owner, so this works with any Audio. It returns null when the
	 * (id, owner) pair has no cached row.
	 */
	public String getCachedPath(Audio audio) {
		return getCachedPathById(audio.getId(), AudioVk.ownerIdOf(audio));
	}

	public boolean isCached(Audio audio) {
		return isCachedById(audio.getId(), AudioVk.ownerIdOf(audio));
	}

	/**
	 * True when any cached_vk_2 row has this exact (audio_id, owner_id) pair.
	 */
	public boolean isCachedById(long id, long owner) {
		Cursor cursor = queryCachedData(id, owner);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	public String getCachedPathById(long id, long owner) {
		return getCachedField(id, owner, "_data");
	}

	/**
	 * Returns null both when no row matches and when the column itself holds null, so callers
	 * cannot tell the two apart.
	 */
	public String getCachedField(long id, long owner, String column) {
		Cursor cursor = queryCached(id, owner,
				new String[]{column});
		String field;
		if (cursor.moveToFirst()) {
			field = cursor.getString(0);
			cursor.close();
		} else {
			cursor.close();
			field = null;
		}
		return field;
	}

	/**
	 * Builds "type = ? OR ... type = ? " with one bound argument per type. For types 1 and 3, the
	 * args are ["1","3"]. With no types the selection is empty and every cached row is returned.
	 */
	public ArrayList<Audio> getCachedByTypes(int... types) {
		StringBuilder builder = new StringBuilder();
		String[] arr = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			arr[i] = String.valueOf(types[i]);
			if (i != types.length - 1)
				builder.append("type").append(" = ? OR ");
			else
				builder.append("type").append(" = ? ");
		}
		// Passing true to fromCursor differs from the current-queue read, which passes false. Both
		// use the vkColumns layout.
		return AudioVk.fromCursor(database.query("cached_vk_2", vkColumns,
						builder.toString(),
						arr, null, null, null),
				true
		);
	}

	/**
	 * Lists of 500 or more items are cut to the first 499, giving at most 998 bound arguments. A cached
	 * row matches on audio_id and title, not owner. With an empty list the selection is empty and
	 * the result is true whenever any track is cached.
	 */
	public boolean hasAnyCached(ArrayList<Audio> items) {
		// The copy is a new ArrayList, so the caller's list is left as it was.
		if (items.size() >= 500) {
			Audio[] ret = items.subList(0, 499).toArray(new Audio[499]);
			items = new ArrayList<>(Arrays.asList(ret));
		}
		StringBuilder builder = new StringBuilder();
		int size = items.size();
		String[] arr = new String[size * 2];
		// The index i walks the argument array two slots at a time, so item i/2 fills slots i (id)
		// and i+1 (title).
		for (int i = 0; i < size * 2; i += 2) {
			Audio audio = items.get(i / 2);
			arr[i] = String.valueOf(audio.getId());
			arr[i + 1] = audio.getTitle();
			builder.append("(").append("audio_id")
					.append(" = ? AND ").append("title")
					.append(" = ?)");
			// " OR " goes after every group except the last. For two items the last group starts
			// at i = 2 = (2-1)*2, giving "(audio_id = ? AND title = ?) OR (audio_id = ? AND title
			// = ?)".
			if (i != (size - 1) * 2) {
				builder.append(" OR ");
			}
		}
		Cursor cursor = database.query("cached_vk_2", new String[]{"audio_id"},
				builder.toString(), arr, null, null, null);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	/**
	 * Matches any of the given types within one list title. For types {2} and title "Rock", the
	 * selection is "(type = ? ) AND title_vk = ?" with args ["2","Rock"]. At least one type is
	 * needed, or the parentheses are left empty and SQLite rejects the statement.
	 */
	public ArrayList<Audio> getCachedByTitleAndTypes(String title, int... type) {
		StringBuilder builder = new StringBuilder();
		String[] arr = new String[type.length + 1];
		builder.append("(");
		for (int i = 0; i < type.length; i++) {
			arr[i] = String.valueOf(type[i]);
			if (i != type.length - 1)
				builder.append("type").append(" = ? OR ");
			else
				builder.append("type").append(" = ? ");
		}
		// The title occupies the last argument slot because its placeholder comes after all the
		// type placeholders.
		arr[type.length] = title;

		builder.append(") AND ").append("title_vk").append(" = ?");
		return AudioVk.fromCursor(database
						.query("cached_vk_2", vkColumns,
								builder.toString(), arr, null, null,
								null),
				true);
	}

	public ArrayList<Audio> getAllCached() {
		final Cursor cursor = database.query("cached_vk_2", vkColumns, null,
				null, null, null, null);
		return AudioVk.fromCursor(cursor, true);
	}

	/**
	 * Deletes every downloaded file first, while the paths can still be read, and then rebuilds
	 * the table empty. VK_CACHED_POSITIONS is not touched.
	 */
	public void clearVkCache() {
		Cursor path = database.query("cached_vk_2",
				new String[]{"_data"}, null, null, null, null, null);
		if (path.moveToFirst())
			do {
				NeoFile file = NeoFile.fromPath(path.getString(0));
				file.delete();
			} while (path.moveToNext());
		path.close();
		// Dropping and recreating gives a fresh table with the current schema, rather than just
		// deleting its rows.
		database.execSQL("DROP TABLE IF EXISTS cached_vk_2");
		createCachedVkTable(database);
	}

	/**
	 * Exchanges the stored contents of two cached rows found by audio_id, each row taking the
	 * other's id and data. Nothing changes unless exactly two rows match.
	 */
	public void swapCachedVk(Audio audio1, Audio audio2) {
		Cursor cursor = database.query("cached_vk_2", new String[]{
						"artist", "title",
						"title_vk", "type",
						"owner_id", "_data",
						"audio_id", "composer",
						"duration", "bitrate",
						"album"
				},
				"audio_id = ? OR audio_id = ?",
				new String[]{String.valueOf(audio1.getId()), String.valueOf(audio2.getId())}, null,
				null, null
		);
		// Which matching row comes first does not matter, because each row receives the other's
		// full values.
		if (cursor.moveToFirst() && cursor.getCount() == 2) {
			long aid1 = cursor.getLong(6);
			final ContentValues cv1 = new ContentValues(11);
			cv1.put("artist", cursor.getString(0));
			cv1.put("title", cursor.getString(1));
			cv1.put("title_vk", cursor.getString(2));
			cv1.put("type", cursor.getInt(3));
			cv1.put("owner_id", cursor.getLong(4));
			cv1.put("_data", cursor.getString(5));
			cv1.put("composer", cursor.getString(7));
			cv1.put("duration", cursor.getInt(8));
			cv1.put("bitrate", cursor.getInt(9));
			cv1.put("audio_id", aid1);
			cv1.put("album", cursor.getString(10));

			cursor.moveToNext();
			long aid2 = cursor.getLong(6);
			final ContentValues cv2 = new ContentValues(11);
			cv2.put("artist", cursor.getString(0));
			cv2.put("title", cursor.getString(1));
			cv2.put("title_vk", cursor.getString(2));
			cv2.put("type", cursor.getInt(3));
			cv2.put("owner_id", cursor.getLong(4));
			cv2.put("_data", cursor.getString(5));
			cv2.put("composer", cursor.getString(7));
			cv2.put("duration", cursor.getInt(8));
			cv2.put("bitrate", cursor.getInt(9));
			cv2.put("audio_id", aid2);
			cv2.put("album", cursor.getString(10));

			cursor.close();
			// Move the second row to a temporary id so the two rows can swap places
			ContentValues mediaContentValues = new ContentValues();
			// cached_vk_2 has UNIQUE (audio_id, owner_id) ON CONFLICT REPLACE. Moving the second
			// row to a sentinel id first lets the first row take aid2 without replacing the second
			// row when both share an owner.
			mediaContentValues.put("audio_id",
					-9223372036854775806L);
			database.update("cached_vk_2",
					mediaContentValues, "audio_id = ? ",
					new String[]{String.valueOf(aid2)});
			// The row that held aid1 now receives all of the second row's values, including
			// audio_id aid2.
			database.update("cached_vk_2", cv2,
					"audio_id = ?",
					new String[]{String.valueOf(aid1)});
			// The parked row receives the first row's values and aid1, which completes the
			// exchange.
			database.update("cached_vk_2", cv1,
					"audio_id = ?",
					new String[]{String.valueOf(-9223372036854775806L)});
		} else
			cursor.close();
	}

	/**
	 * Removes only the row for this identifier. Any image file stays on disk, so deleteImageFile
	 * has to run first if the file should go too.
	 */
	public void deleteImage(String url) {
		database.delete("images", IMAGES_ID_COL + " = ?",
				new String[]{url});
	}

	private static final String IMAGES_ID_COL = "identifier";

	/**
	 * Deletes the file behind an identifier but leaves its row. Rows with from_gallery = 1 are
	 * skipped, so their files are never deleted here.
	 */
	public void deleteImageFile(String id) {
		Cursor cursor = database.query("images",
				new String[]{"image_path"}, IMAGES_ID_COL
						+ " = ? AND from_gallery != ?",
				new String[]{id, "1"}, null, null, null);
		if (cursor.moveToFirst()) {
			String path = cursor.getString(0);
			if (path != null) {
				NeoFile file = NeoFile.fromPath(path);
				file.delete();
			}
		}
		cursor.close();
	}

	/**
	 * Deletes the files of all non-gallery images, then empties the table, including the gallery
	 * rows whose files are kept.
	 */
	public void clearImages() {
		Cursor cursor = database.query("images",
				new String[]{"image_path"}, "from_gallery != ?",
				new String[]{"1"}, null, null, null);
		if (cursor.moveToFirst())
			do {
				NeoFile file = NeoFile.fromPath(cursor.getString(0));
				file.delete();
			} while (cursor.moveToNext());
		cursor.close();
		database.execSQL("delete from images");
	}

	/**
	 * The audio must be an AudioVk for the owner id. The table's title column is NOT NULL, so the
	 * track needs a title.
	 */
	public void saveCachedVk(Audio audio, int type, String listTitle, String path) {
		final ContentValues cv = new ContentValues();
		cv.put("audio_id", audio.getId());
		cv.put("_data", path);
		cv.put("artist", audio.getArtist());
		cv.put("title", audio.getTitle());
		cv.put("type", type);
		cv.put("title_vk", listTitle);
		cv.put("bitrate", audio.getBitrate());
		cv.put("composer", audio.getComposer());
		cv.put("duration", audio.getDuration());
		cv.put("owner_id", ((AudioVk) audio).getOwnerId());
		cv.put("album", audio.getAlbum());
		// Because of the unique (audio_id, owner_id) key, saving a track that is already cached
		// replaces its row, path included.
		database.insertWithOnConflict("cached_vk_2", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * A row whose path is one of the two marker strings counts as present without a file check.
	 * Otherwise the stored path has to exist on disk.
	 */
	public boolean hasImage(String id) {
		Cursor cursor = database.query("images",
				new String[]{"image_path"}, IMAGES_ID_COL
						+ " = ? ", new String[]{id}, null, null, null);
		boolean is = false;
		if (cursor.moveToFirst()) {
			String imgStr = cursor.getString(0);
			is = "no_media".equals(imgStr) || "deleted_image_path".equals(imgStr)
					|| new File(imgStr).exists();
		}
		cursor.close();
		return is;
	}

	/**
	 * The url must be non-null. The two marker strings return null without a query.
	 */
	public String getImagePathByUrl(String url) {
		String result = null;
		if (!url.equals("no_media") && !url.equals("deleted_image_path")) {
			Cursor cursor = database.query("images",
					new String[]{"image_path"}, "image_url = ? ",
					new String[]{url}, null, null, null);
			if (cursor.moveToFirst())
				result = cursor.getString(0);
			cursor.close();
		}
		return result;
	}

	/**
	 * Replacing on conflict means one row per identifier, with the newest call winning. The
	 * from_gallery flag decides whether deleteImageFile and clearImages may remove the file later.
	 */
	public void saveImage(String id, String imagePath, String imageUrl, boolean fromGallery) {
		AppLog.logInfo("saveImageCalled id = " + id + " path = " + imagePath
				+ " url = " + imageUrl);
		final ContentValues cv = new ContentValues();
		cv.put("image_path", imagePath);
		cv.put("image_url", imageUrl);
		cv.put(IMAGES_ID_COL, id);
		cv.put("from_gallery", fromGallery ? 1 : 0);
		database.insertWithOnConflict("images", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the first image_path for the identifier, or null when there is no row.
	 */
	public String getImagePath(String identifier) {
		String result = null;
		Cursor cursor = queryImage(identifier);
		if (cursor.moveToFirst())
			result = cursor.getString(0);
		cursor.close();
		return result;
	}

	/**
	 * Returns an open cursor on image_path that the caller must close.
	 */
	public Cursor queryImage(String identifier) {
		return database.query("images",
				new String[]{"image_path"}, IMAGES_ID_COL
						+ " = ? ", new String[]{identifier}, null, null, null);
	}

	public static String getImageKey(Audio audio) {
		return buildImageKey(audio.getArtist(), audio.getTitle(), audio.getAlbum());
	}

	/**
	 * Picks the cover key from what is known. For artist "A", album "X" and title "T": "A_X". For
	 * artist "A" with no album: "A_T". For album "X" with no artist: "X". With neither: "T".
	 * Tracks by one artist on one album therefore share a key. What counts as empty is decided by
	 * StringUtils.isEmptyOrUnknown.
	 */
	public static String buildImageKey(final String artist, final String title,
									   final String album) {
		boolean isAlbumEmpty = StringUtils.isEmptyOrUnknown(album);
		boolean isArtistEmpty = StringUtils.isEmptyOrUnknown(artist);
		String result;
		if (isAlbumEmpty && isArtistEmpty) {
			result = title;
		} else {
			if (isArtistEmpty) {
				result = album;
			} else {
				if (isAlbumEmpty) {
					result = artist + "_" + title;
				} else
					result = artist + "_" + album;
			}
		}
		return result;
	}

	/**
	 * Stores a user preset through the shared connection with is_standart left at 0. A preset with
	 * the same name is overwritten.
	 */
	public void addPreset(String name, int band0, int band1, int band2, int band3,
						  int band4, int band5, int band6, int band7, int band8,
						  int band9, int band10, int band11, int band12, boolean band13,
						  boolean band14, int band15, float band16, float band17,
						  float band18, float band19, int band20, int band21,
						  float band22, float band23, float band24, boolean band25,
						  boolean band26) {
		savePreset(name, band0, band1, band2, band3, band4, band5, band6,
				band7, band8, band9, band10, band11, band12, band13, band14,
				band15, band16, band17, band18, band19, band20, band21,
				band22, band23, band24, band25, database, false, band26);
	}

	/**
	 * Takes the connection as an argument so createPresetsTable can call it during onCreate and
	 * onUpgrade, before the database field is set. The boolean bands are stored as 0/1.
	 */
	public void savePreset(String name, int band0, int band1, int band2,
						   int band3, int band4, int band5, int band6, int band7,
						   int band8, int band9, int band10, int band11,
						   int band12, boolean band13, boolean band14,
						   int band15, float band16, float band17,
						   float band18, float band19, int band20,
						   int band21, float band22, float band23,
						   float band24, boolean band25,
						   SQLiteDatabase database, boolean isStandart,
						   boolean band26) {
		final ContentValues contentValues = new ContentValues();

		contentValues.put("name", name);
		contentValues.put("band0", band0);
		contentValues.put("band1", band1);
		contentValues.put("band2", band2);
		contentValues.put("band3", band3);
		contentValues.put("band4", band4);
		contentValues.put("band5", band5);
		contentValues.put("band6", band6);
		contentValues.put("band7", band7);
		contentValues.put("band8", band8);
		contentValues.put("band9", band9);
		contentValues.put("band10", band10);
		contentValues.put("band11", band11);
		contentValues.put("band12", band12);
		contentValues.put("band13", band13 ? 1 : 0);
		contentValues.put("band14", band14 ? 1 : 0);
		contentValues.put("band15", band15);
		contentValues.put("band16", band16);
		contentValues.put("band17", band17);
		contentValues.put("band18", band18);
		contentValues.put("band19", band19);
		contentValues.put("band20", band20);
		contentValues.put("band21", band21);
		contentValues.put("band22", band22);
		contentValues.put("band23", band23);
		contentValues.put("band24", band24);
		contentValues.put("band25", band25 ? 1 : 0);
		// 1 marks the built-in presets seeded by createPresetsTable, and 0 marks user presets.
		contentValues.put("is_standart",
				isStandart ? 1 : 0);
		contentValues.put("band26",
				band26 ? 1 : 0);
		// name is UNIQUE, so CONFLICT_REPLACE turns saving an existing name into an overwrite.
		database.insertWithOnConflict("presets_band", null,
				contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns every preset row, in whatever order SQLite yields it. PresetData reads each row from
	 * the full column set.
	 */
	public ArrayList<PresetData> getPresets() {
		ArrayList<PresetData> result = new ArrayList<PresetData>();
		Cursor cursor = database.query("presets_band", null, null, null, null,
				null, null);
		if (cursor.moveToFirst()) do {
			result.add(new PresetData(cursor));
		} while (cursor.moveToNext());
		cursor.close();
		return result;
	}

	/**
	 * An exact, case-sensitive name match using SQLite's default comparison.
	 */
	public boolean hasPreset(String name) {
		final Cursor cursor = database.query("presets_band",
				new String[]{"name"}, "name = ? ",
				new String[]{name}, null, null, null);
		final boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	/**
	 * Creates the table if needed and seeds 16 built-in presets flagged as standard. If the table
	 * already exists, the seeding still replaces any same-named rows with the built-in values.
	 */
	public void createPresetsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS presets_band(name TEXT UNIQUE NOT NULL,band0 INTEGER NOT NULL,band1 INTEGER NOT NULL,band2 INTEGER NOT NULL,band3 INTEGER NOT NULL,band4 INTEGER NOT NULL,band5 INTEGER NOT NULL,band6 INTEGER NOT NULL,band7 INTEGER NOT NULL,band8 INTEGER NOT NULL,band9 INTEGER NOT NULL,band10 INTEGER NOT NULL,band11 INTEGER NOT NULL,band12 INTEGER NOT NULL,band13 INTEGER NOT NULL,band14 INTEGER NOT NULL,band15 INTEGER NOT NULL,band16 INTEGER NOT NULL,band17 INTEGER NOT NULL,band18 INTEGER NOT NULL,band19 INTEGER NOT NULL,band20 INTEGER NOT NULL,band21 INTEGER NOT NULL,band22 INTEGER NOT NULL,band23 INTEGER NOT NULL,band24 INTEGER NOT NULL,band25 INTEGER NOT NULL,is_standart INTEGER DEFAULT 0,band26 INTEGER NOT NULL)");
		savePreset("Flat", 50, 50, 50, 50, 50, 50, 50,
				50, 50, 50, 50, 50, 50, false, false, 100, 0, 0, 0, 0, 100, 100,
				0, 0, 0, false, db, true, false);
		savePreset("Bass&Treble", 86, 82, 66, 42, 32, 42, 50, 56, 56,
				70, 72, 76, 55, true, false, 100, 0, 0, 0, 0, 100, 100, 0, 0,
				0, false, db, true, false);
		savePreset("Vocal&Bass", 64, 62, 48, 42, 58, 68, 68, 58, 42,
				58, 62, 64, 50, false, false, 100, 0, 0, 60, 0, 100, 100, 0, 0,
				0, false, db, true, false);
		savePreset("Headset Boom!", 80, 76, 60, 48, 38, 44, 50, 56, 58,
				64, 66, 68, 60, true, false, 100, 80, 80, 0, 70, 100, 100, 0, 0,
				0, false, db, true, false);
		savePreset("Audio book", 50, 50, 50, 50, 50, 50, 50, 50, 50,
				50, 50, 50, 50, false, false, 100, 0, 0, 0, 0, 100, 116, 0, 0,
				52, false, db, true, false);
		savePreset("Fresh one", 50, 50, 50, 50, 50, 50, 50, 50, 50,
				50, 50, 50, 50, false, false, 100, 0, 0, 0, 0, 110, 110, 0, 0,
				52, false, db, true, false);
		savePreset("Fresh two", 65, 75, 65, 50, 50, 50, 50, 50, 50,
				50, 60, 60, 50, true, false, 100, 0, 0, 0, 0, 100, 108, 28, 0,
				0, false, db, true, false);
		savePreset("Hard Bass", 90, 85, 70, 60, 50, 36, 36, 40, 60,
				60, 60, 60, 60, true, false, 100, 80, 90, 0, 40, 100, 100, 0, 0,
				0, false, db, true, false);
		savePreset("Hard Treble", 55, 55, 60, 40, 36, 36, 36, 40, 60,
				60, 85, 90, 60, true, false, 100, 40, 90, 70, 0, 100, 100, 0, 0,
				0, false, db, true, false);
		savePreset("Electro", 60, 60, 60, 54, 46, 42, 40, 43, 47, 54,
				58, 58, 50, false, false, 100, 0, 0, 0, 0, 100, 100, 0, 0, 0,
				false, db, true, false);
		savePreset("Rock", 56, 58, 48, 38, 38, 38, 48, 60, 58, 60,
				58, 64, 50, false, false, 100, 0, 0, 0, 0, 100, 100, 0, 0, 0,
				false, db, true, false);
		savePreset("Rap", 62, 62, 55, 42, 58, 62, 62, 58, 42, 54,
				54, 54, 50, false, false, 100, 0, 0, 0, 0, 100, 100, 0, 0, 0,
				false, db, true, false);
		savePreset("Classical", 50, 50, 50, 50, 50, 50, 50, 50, 49, 44,
				42, 38, 50, false, false, 100, 0, 0, 0, 0, 100, 100, 0, 0, 0,
				false, db, true, false);
		savePreset("Pop", 52, 58, 64, 62, 58, 54, 52, 48, 48, 48,
				48, 48, 50, false, false, 100, 0, 0, 0, 0, 100, 100, 0, 0, 0,
				false, db, true, false);
		savePreset("Psychedelic", 60, 60, 50, 50, 50, 50, 50, 50, 50,
				50, 50, 50, 50, false, false, 100, 0, 0, 0, 0, 90, 94, 0, 0, 0,
				true, db, true, false);
		savePreset("Dimension", 50, 50, 50, 54, 56, 58, 56, 54, 52, 50,
				50, 50, 50, false, false, 100, 0, 0, 0, 0, 100, 100, 0, 0, 55,
				false, db, true, false);
	}

	/**
	 * The helper calls this only for a new database file. Order matters: each seeding call follows
	 * its CREATE, and createOldWidgetTables copies from tables that createWidgetTables has just
	 * filled.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransactionNonExclusive();
		createPresetsTable(db);
		createImagesTable(db);
		createDropboxFoldersTable(db);
		createDropboxCachedTable(db);
		createNotifPrefTable(db);
		insertDefaultNotifPrefs(db);
		createWidgetTables(db);
		createOldWidgetTables(db);
		createDropboxPlaylistTable(db);
		createCachedVkTable(db);
		createVkPositionsTable(db);
		createLyricsMainTable(db);
		createLyricsSecondaryTable(db);
		createCurrentVkTable(db);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Removes the rows pointing at this path but does not delete the file.
	 */
	public void deleteCachedByPath(String path) {
		database.delete("cached_vk_2", "_data = ? ", new String[] { path });
	}

	/**
	 * True only when the upgrade starts below the target and ends at or above it. For old 12, new
	 * 17 and crossing 15: true. For old 15: false, because that step already ran on the earlier
	 * install.
	 */
	public static boolean crossesVersion(int fromVersion, int toVersion, int crossingVersion) {
		return fromVersion < crossingVersion && toVersion >= crossingVersion;
	}

	/**
	 * Each block runs at most once per upgrade, in ascending version order, so jumping several
	 * versions applies every step in between.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions 5 and 6 rebuild the preset table, and user presets are lost along with the old
		// rows.
		if (crossesVersion(oldVersion, newVersion, 5) || crossesVersion(oldVersion, newVersion, 6)) {
			db.execSQL("DROP TABLE IF EXISTS presets_band");
			createPresetsTable(db);
		}

		// Removes rows whose stored path is the no_media marker, so those entries count as unknown
		// again.
		if (crossesVersion(oldVersion, newVersion, 7))
			db.delete(
					"images",
					"image_path = ?",
					new String[] { "no_media" }
			);

		if (crossesVersion(oldVersion, newVersion, 8)) {
			createLyricsMainTable(db);
			createLyricsSecondaryTable(db);
		}

		// Rows are read with layout version 4, then the table is rebuilt with the current columns
		// and the rows are written back through saveNotifPref.
		if (crossesVersion(oldVersion, newVersion, 9)) {
			ArrayList<NotifPrefData> prefs = readNotifPrefs(db, 4);
			db.execSQL("DROP TABLE IF EXISTS notif_pref");
			createNotifPrefTable(db);
			for (NotifPrefData pref : prefs)
				saveNotifPref(pref, db);
		}

		if (crossesVersion(oldVersion, newVersion, 10)) {
			createCachedVkTable(db);
			try {
				if (tableExists("cached_vk", db)) {
					// SELECT * copies by column position, so this only works while cached_vk and
					// cached_vk_2 have the same column count and order.
					db.execSQL("INSERT INTO cached_vk_2 SELECT * FROM cached_vk");
					db.execSQL("DROP TABLE IF EXISTS cached_vk");
				}
			} catch (Exception e) {
				// On any failure the old table is dropped anyway and the error goes to
				// Crashlytics, so previously cached rows are not carried over.
				db.execSQL("DROP TABLE IF EXISTS cached_vk");
				Crashlytics.logException(e);
			}

		}

		if (crossesVersion(oldVersion, newVersion, 11))
			createCurrentVkTable(db);

		// Renames the widget style tables to their size-based names. This assumes the old-named
		// tables exist at this point of the upgrade.
		if (crossesVersion(oldVersion, newVersion, 13)) {
			db.execSQL("ALTER TABLE notif_prefSmallWidget RENAME TO notif_prefWidget4x1_1;");

			db.execSQL("ALTER TABLE notif_prefSmallPrwWidget RENAME TO notif_prefWidget4x1_2;");

			db.execSQL("ALTER TABLE notif_prefSmallBiggerWidget RENAME TO notif_prefWidget4x2;");

			db.execSQL("ALTER TABLE notif_prefMiddleBiggerWidget RENAME TO notif_prefWidget3x3;");

			db.execSQL("ALTER TABLE notif_prefMiddleWidget RENAME TO notif_prefWidget3x1;");
		}

		// Drops and recreates the three VK tables, so cached rows, list positions and the queue
		// all start empty.
		if (crossesVersion(oldVersion, newVersion, 15)) {
			db.execSQL("DROP TABLE IF EXISTS cached_vk_2");
			createCachedVkTable(db);
			db.execSQL("DROP TABLE IF EXISTS VK_CACHED_POSITIONS");
			createVkPositionsTable(db);
			db.execSQL("DROP TABLE IF EXISTS current_vk");
			createCurrentVkTable(db);
		}

		if (crossesVersion(oldVersion, newVersion, 16)) {
			db.execSQL("DROP TABLE IF EXISTS VK_CACHED_POSITIONS");
			createVkPositionsTable(db);
		}

		// Rebuilds the old-named widget tables as copies of the renamed ones. Version 13 renamed
		// them away.
		if (crossesVersion(oldVersion, newVersion, 17))
			createOldWidgetTables(db);
	}

	/**
	 * Widgets still placed under their names from before version 13 get preset tables of their
	 * own again, started from the presets of the widgets they were renamed to.
	 */
	private static void createOldWidgetTables(SQLiteDatabase db) {
		// IF NOT EXISTS keeps any existing old-named table as it is, so running again from
		// onCreate or a later upgrade does not overwrite it.
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefSmallWidget AS SELECT * FROM notif_prefWidget4x1_1");
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefSmallPrwWidget AS SELECT * FROM notif_prefWidget4x1_2");
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefSmallBiggerWidget AS SELECT * FROM notif_prefWidget4x2");
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefMiddleWidget AS SELECT * FROM notif_prefWidget3x1");
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefMiddleBiggerWidget AS SELECT * FROM notif_prefWidget3x3");
	}

	/**
	 * Counts every preset row, built-in and user.
	 */
	public int getPresetCount() {
		Cursor cursor = database.query("presets_band",
				new String[] { "name" }, null, null, null, null,
				null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public void deletePreset(String name) {
		database.delete("presets_band", "name = ? ",
				new String[] { name });
	}

	/**
	 * The presence of a row in dropbox_is_folder_cached is the only thing checked.
	 * countDropboxFolderFiles uses this to tell an empty cached folder from one never loaded.
	 */
	public boolean isDropboxFolderCached(String path) {
		Cursor folderDropbox = database
				.query("dropbox_is_folder_cached",
						new String[] { "_data" }, "_data = ?",
						new String[] { path }, null, null, null
				);
		boolean result = folderDropbox.moveToFirst();
		folderDropbox.close();
		return result;
	}

	/**
	 * Updates the row whose _data equals the Dropbox path. Nothing happens if there is no such
	 * row.
	 */
	public void setDropboxLocalUrl(String localUrl, String path) {
		ContentValues cv = new ContentValues();
		cv.put("local_url", localUrl);
		database.update("dropbox_folders", cv, "_data = ?",
				new String[] { path });
	}

	/**
	 * Updates the listing row for a path after its file has been read. local_url is always
	 * written, while tags are overwritten only when non-blank and bitrate or duration only when
	 * non-zero, so missing tags keep their earlier values.
	 */
	public void updateDropboxTrack(String localUrl, String title, String artist, String path,
								   String album, String composer, int bitrate,
								   int duration) {
		ContentValues cv = new ContentValues();
		cv.put("local_url", localUrl);
		if (!TrackFiles.isBlank(title))
			cv.put("title", title);
		if (!TrackFiles.isBlank(artist))
			cv.put("artist", artist);
		if (!TrackFiles.isBlank(album))
			cv.put("album", album);
		if (!TrackFiles.isBlank(composer))
			cv.put("composer", composer);
		if (bitrate != 0)
			cv.put("bitrate", bitrate);
		if (duration != 0)
			cv.put("duration", duration);
		database.update("dropbox_folders", cv, "_data = ?",
				new String[] { path });
	}

	/**
	 * Clears local_url on every listing row that points at this local file. The rows themselves
	 * stay.
	 */
	public void clearDropboxLocalUrl(String url) {
		ContentValues cv = new ContentValues();
		cv.put("local_url", (String) null);
		database.update("dropbox_folders", cv, "local_url = ?",
				new String[] { url });
	}

	/**
	 * Moves an image row to a new identifier. CONFLICT_IGNORE skips the update when destId is
	 * already taken, leaving the row under srcId. A null or identical destId does nothing.
	 */
	public void renameImageIdentifier(String srcId, String destId) {
		if (destId != null && !destId.equals(srcId)) {
			final ContentValues values = new ContentValues();
			values.put(IMAGES_ID_COL, destId);
			database.updateWithOnConflict("images",
					values, IMAGES_ID_COL + " = ?", new String[]{srcId},
					SQLiteDatabase.CONFLICT_IGNORE
			);
		}
	}

	/**
	 * The audio must be an AudioDropBox. Because an empty local_url reads back as null, such a row
	 * counts as not cached.
	 */
	public boolean isDropboxCached(Audio audio) {
		String path = ((AudioDropBox) audio).getDropboxPath();
		String localUrl = getDropboxLocalUrl(path);
		return localUrl != null;
	}

	/**
	 * Returns null for a missing row and for a null or empty local_url alike.
	 */
	public String getDropboxLocalUrl(String path) {
		Cursor cursor = database.query(
				"dropbox_folders",
				new String[]{"local_url"},
				"_data = ?",
				new String[]{path},
				null,
				null,
				null
		);
		if (cursor.moveToFirst()) {
			final String url = cursor.getString(0);
			cursor.close();
			return TextUtils.isEmpty(url) ? null : url;
		}
		cursor.close();
		return null;
	}

	/**
	 * Counts the files stored anywhere under folderPath, since the LIKE pattern matches the path
	 * prefix. The result is -1 when there are none but the folder is marked as cached, and 0 when
	 * it was never listed.
	 */
	public int countDropboxFolderFiles(final String folderPath) {
		int count = 0;

		//Выбираем только файлы
		Cursor c = database.rawQuery(
				"SELECT count(_data) FROM dropbox_folders WHERE _data LIKE ?" + //иду рекурсивно
						" AND type = ? LIMIT 1",
				new String[]{folderPath + "%",
						"2"});

		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();

		// Only checked when the count is 0, to separate "cached and empty" (-1) from "not cached"
		// (0).
		if (count == 0 && isDropboxFolderCached(folderPath))
			count = -1;

		return count;
	}

	/**
	 * Passes layout version 3 to the row reader. The upgrade path reads with 4, and NotifPrefData
	 * decides what each number means.
	 */
	public ArrayList<NotifPrefData> getNotifPrefs() {
		return readNotifPrefs(database, 3);
	}


	/**
	 * Takes the connection as an argument so onUpgrade can read rows before the table is rebuilt.
	 * Each row is handed to NotifPrefData together with the version.
	 */
	public ArrayList<NotifPrefData> readNotifPrefs(SQLiteDatabase db, int version) {
		ArrayList<NotifPrefData> result = new ArrayList<>();
		Cursor cursor = db.query("notif_pref", null, null, null, null,
				null, null, null);
		if (cursor.moveToFirst())
			do {
				result.add(new NotifPrefData(cursor, version));
			} while (cursor.moveToNext());
		cursor.close();
		return result;
	}

	/**
	 * There is no unique key here, so the queue can hold the same track more than once, and
	 * CONFLICT_REPLACE in insertCurrentVk has nothing to replace on.
	 */
	private static void createCurrentVkTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS current_vk (audio_id INTEGER NOT NULL, artist TEXT,title TEXT,composer TEXT,duration INTEGER,bitrate INTEGER,owner_id INTEGER NOT NULL, album TEXT)");
	}

	/**
	 * With sub false only the ids are stored, and the metadata columns stay null until
	 * loadMissingVkInfo fetches them.
	 */
	private void insertCurrentVk(AudioVk audio, boolean sub) {
		ContentValues cv = new ContentValues();
		cv.put("audio_id", audio.getId());
		cv.put("owner_id", audio.getOwnerId());

		if (sub) {
			cv.put("artist", audio.getArtist());
			cv.put("title", audio.getTitle());
			cv.put("bitrate", audio.getBitrate());
			cv.put("composer", audio.getComposer());
			cv.put("duration", audio.getDuration());
			cv.put("album", audio.getAlbum());
		}
		database.insertWithOnConflict("current_vk", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * UNIQUE (audio_id, owner_id) ON CONFLICT REPLACE keeps one row per track. saveCachedVk and
	 * swapCachedVk both depend on this key.
	 */
	private static void createCachedVkTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS cached_vk_2 (audio_id INTEGER NOT NULL, artist TEXT,title TEXT NOT NULL,title_vk TEXT,type INTEGER,composer TEXT,duration INTEGER,bitrate INTEGER,owner_id INTEGER NOT NULL,_data TEXT NOT NULL, album TEXT, UNIQUE (audio_id, owner_id) ON CONFLICT REPLACE)");
	}

	/**
	 * _data is the unique Dropbox path, and parent holds its folder. The queries here treat type 2
	 * as a file.
	 */
	private static void createDropboxFoldersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS dropbox_folders (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE NOT NULL,parent TEXT NOT NULL,artist TEXT,title TEXT,album TEXT,type INTEGER,image_url TEXT,local_url TEXT,composer TEXT,bitrate INTEGER,duration INTEGER)");
	}

	/**
	 * One marker row per folder whose listing has been cached. clearDropboxCache wipes them
	 * together with the listing.
	 */
	private static void createDropboxCachedTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS dropbox_is_folder_cached (_id INTEGER UNIQUE, _data TEXT UNIQUE NOT NULL)");
	}

	/**
	 * One row per track and list type. A later save under the same type replaces the list title.
	 */
	private static void createVkPositionsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS VK_CACHED_POSITIONS (audio_id INTEGER, owner_id INTEGER, title_vk TEXT,type INTEGER, UNIQUE (audio_id, owner_id, type) ON CONFLICT REPLACE)");
	}

	/**
	 * Collects audio ids only, so different owners sharing an id fold into one entry.
	 */
	private HashSet<Long> getCachedAudioIds() {
		HashSet<Long> ids = new HashSet<>();

		Cursor c = database.query("cached_vk_2", new String[]{"audio_id"},
				null, null, null, null, null);
		if (c.moveToFirst()) {
			do {
				ids.add(c.getLong(0));
			} while (c.moveToNext());
		}
		c.close();

		return ids;
	}

	private Cursor queryCachedData(long audio_id, long owner_id) {
		return queryCached(audio_id, owner_id, new String[]{"_data"});
	}

	/**
	 * Returns an open cursor for one (audio_id, owner_id) pair that the caller must close.
	 */
	public Cursor queryCached(long audio_id, long owner_id, String[] columns) {
		return database.query("cached_vk_2", columns,
				"audio_id = ? AND owner_id = ?",
				new String[] { String.valueOf(audio_id), String.valueOf(owner_id) }, null, null,
				null);
	}

	/**
	 * identifier is UNIQUE, which saveImage and renameImageIdentifier rely on for their conflict
	 * handling.
	 */
	private void createImagesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS images(_id INTEGER PRIMARY KEY AUTOINCREMENT,image_path TEXT,image_url TEXT,identifier TEXT UNIQUE,from_gallery INTEGER)");
	}

	/**
	 * Closes the connection when this object is collected. The static instance stays reachable as
	 * long as its class, so for it this does not run in normal use.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (database != null)
			database.close();
		super.finalize();
	}

	/**
	 * Looks the name up in sqlite_master. onUpgrade uses it before copying rows from a table that
	 * may not exist.
	 */
	private boolean tableExists(final String tableName,
								final SQLiteDatabase db) {
		Cursor cursor = db
				.rawQuery(
						"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
						new String[] { tableName });
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * One NotifPrefData object is changed and saved four times. Fields not set again carry over
	 * from the earlier styles, such as the text sizes and lines set for Classic.
	 */
	private void insertDefaultNotifPrefs(SQLiteDatabase db) {
		NotifPrefData data = new NotifPrefData();
		// Capability.detect decides which of the two backgrounds Classic and Material get. When
		// supported, Classic uses the fixed value and Material uses capability.priority. Otherwise
		// they are swapped.
		Capability capability = Capability.detect();
		boolean supported = capability.supported;
		data.title = "Classic";
		data.iconsColor = -1;
		data.backgroundColor = supported ? -15198184 : capability.priority;
		data.coverColor = -1;
		data.notifTextColor0 = -1710619;
		data.textSize0 = 3;
		data.textLine0 = 1;
		data.notifTextColor1 = -5921371;
		data.textSize1 = 3;
		data.textLine1 = 2;
		data.notifTextColor2 = -5921371;
		data.textSize2 = 3;
		data.textLine2 = 5;
		data.notifTextColor3 = -5921371;
		data.textSize3 = 3;
		data.textLine3 = 12;
		saveNotifPref(data, db);

		// saveNotifPref copies the values into fresh ContentValues, so changing the object after
		// each save leaves the stored rows as they were.
		data.title = "Material";
		data.iconsColor = -11513776;
		data.backgroundColor = supported ? capability.priority : -1;
		data.coverColor = -11513776;
		data.notifTextColor0 = -13882324;
		data.notifTextColor1 = -11513776;
		data.notifTextColor2 = -11513776;
		data.notifTextColor3 = -11513776;
		saveNotifPref(data, db);

		data.title = "Gold";
		data.iconsColor = -5074613;
		data.backgroundColor = -15066349;
		data.coverColor = -3299025;
		data.textBold0 = true;
		data.notifTextColor0 = -1;
		data.notifTextColor1 = -5855327;
		data.notifTextColor2 = -5855327;
		data.notifTextColor3 = -5855327;
		saveNotifPref(data, db);

		data.title = "Reded";
		data.iconsColor = -5744295;
		data.backgroundColor = -16777216;
		data.coverColor = -5744295;
		// textBold0 was set for Gold and would otherwise carry into this style, so it is reset
		// here.
		data.textBold0 = false;
		data.notifTextColor0 = -26215;
		data.notifTextColor1 = -26215;
		data.notifTextColor2 = -26215;
		data.notifTextColor3 = -26215;
		saveNotifPref(data, db);
	}

	/**
	 * _display_name is UNIQUE, so saveNotifPref overwrites a style that has the same title.
	 */
	private void createNotifPrefTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_pref (_display_name TEXT UNIQUE NOT NULL, wnotif_background INTEGER NOT NULL,wnotif_art_color INTEGER NOT NULL,wnotif_icons INTEGER NOT NULL,wnotif_text_bold0 INTEGER NOT NULL,wnotiof_text_color0 INTEGER NOT NULL,wnotif_text_font0 INTEGER NOT NULL,wnotif_text_size0 INTEGER NOT NULL,wnotif_text_line0 INTEGER NOT NULL,wnotif_text_italic0 INTEGER NOT NULL,wnotif_text_bold1 INTEGER NOT NULL,wnotiof_text_color1 INTEGER NOT NULL,wnotif_text_font1 INTEGER NOT NULL,wnotif_text_size1 INTEGER NOT NULL,wnotif_text_line1 INTEGER NOT NULL,wnotif_text_italic1 INTEGER NOT NULL,wnotif_text_bold2 INTEGER NOT NULL,wnotiof_text_color2 INTEGER NOT NULL,wnotif_text_font2 INTEGER NOT NULL,wnotif_text_size2 INTEGER NOT NULL,wnotif_text_line2 INTEGER NOT NULL,wnotif_text_italic2 INTEGER NOT NULL,wnotif_text_bold3 INTEGER NOT NULL,wnotiof_text_color3 INTEGER NOT NULL,wnotif_text_font3 INTEGER NOT NULL,wnotif_text_size3 INTEGER NOT NULL,wnotif_text_line3 INTEGER NOT NULL,wnotif_text_italic3 INTEGER NOT NULL)");
	}

	/**
	 * Creates one table per widget size with as many text slots as that layout uses: five in 4x2,
	 * three in each 4x1 variant, and two in 3x1 and 3x3. It then seeds four styles into all of
	 * them.
	 */
	private void createWidgetTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefWidget4x2 (_display_name TEXT UNIQUE NOT NULL, wname TEXT NOT NULL,background INTEGER NOT NULL,art_color INTEGER NOT NULL,icons INTEGER NOT NULL,cover_show INTEGER NOT NULL,text_bold0 INTEGER NOT NULL,text_color0 INTEGER NOT NULL,text_font0 INTEGER NOT NULL,text_size0 INTEGER NOT NULL,text_line0 INTEGER NOT NULL,text_italic0 INTEGER NOT NULL,text_bold1 INTEGER NOT NULL,text_color1 INTEGER NOT NULL,text_font1 INTEGER NOT NULL,text_size1 INTEGER NOT NULL,text_line1 INTEGER NOT NULL,text_italic1 INTEGER NOT NULL,text_bold2 INTEGER NOT NULL,text_color2 INTEGER NOT NULL,text_font2 INTEGER NOT NULL,text_size2 INTEGER NOT NULL,text_line2 INTEGER NOT NULL,text_italic2 INTEGER NOT NULL,text_bold3 INTEGER NOT NULL,text_color3 INTEGER NOT NULL,text_font3 INTEGER NOT NULL,text_size3 INTEGER NOT NULL,text_line3 INTEGER NOT NULL,text_italic3 INTEGER NOT NULL,text_bold4 INTEGER NOT NULL,text_color4 INTEGER NOT NULL,text_font4 INTEGER NOT NULL,text_size4 INTEGER NOT NULL,text_line4 INTEGER NOT NULL,text_italic4 INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefWidget4x1_1 (_display_name TEXT UNIQUE NOT NULL, wname TEXT NOT NULL,background INTEGER NOT NULL,art_color INTEGER NOT NULL,icons INTEGER NOT NULL,cover_show INTEGER NOT NULL,text_bold0 INTEGER NOT NULL,text_color0 INTEGER NOT NULL,text_font0 INTEGER NOT NULL,text_size0 INTEGER NOT NULL,text_line0 INTEGER NOT NULL,text_italic0 INTEGER NOT NULL,text_bold1 INTEGER NOT NULL,text_color1 INTEGER NOT NULL,text_font1 INTEGER NOT NULL,text_size1 INTEGER NOT NULL,text_line1 INTEGER NOT NULL,text_italic1 INTEGER NOT NULL,text_bold2 INTEGER NOT NULL,text_color2 INTEGER NOT NULL,text_font2 INTEGER NOT NULL,text_size2 INTEGER NOT NULL,text_line2 INTEGER NOT NULL,text_italic2 INTEGER NOT NULL)");

		// Unlike the other tables, cover_show here may be null.
		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefWidget4x1_2 (_display_name TEXT UNIQUE NOT NULL, wname TEXT NOT NULL,background INTEGER NOT NULL,art_color INTEGER NOT NULL,icons INTEGER NOT NULL,cover_show INTEGER,text_bold0 INTEGER NOT NULL,text_color0 INTEGER NOT NULL,text_font0 INTEGER NOT NULL,text_size0 INTEGER NOT NULL,text_line0 INTEGER NOT NULL,text_italic0 INTEGER NOT NULL,text_bold1 INTEGER NOT NULL,text_color1 INTEGER NOT NULL,text_font1 INTEGER NOT NULL,text_size1 INTEGER NOT NULL,text_line1 INTEGER NOT NULL,text_italic1 INTEGER NOT NULL,text_bold2 INTEGER NOT NULL,text_color2 INTEGER NOT NULL,text_font2 INTEGER NOT NULL,text_size2 INTEGER NOT NULL,text_line2 INTEGER NOT NULL,text_italic2 INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefWidget3x1 (_display_name TEXT UNIQUE NOT NULL, wname TEXT NOT NULL,background INTEGER NOT NULL,art_color INTEGER NOT NULL,icons INTEGER NOT NULL,cover_show INTEGER NOT NULL,text_bold0 INTEGER NOT NULL,text_color0 INTEGER NOT NULL,text_font0 INTEGER NOT NULL,text_size0 INTEGER NOT NULL,text_line0 INTEGER NOT NULL,text_italic0 INTEGER NOT NULL,text_bold1 INTEGER NOT NULL,text_color1 INTEGER NOT NULL,text_font1 INTEGER NOT NULL,text_size1 INTEGER NOT NULL,text_line1 INTEGER NOT NULL,text_italic1 INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE IF NOT EXISTS notif_prefWidget3x3 (_display_name TEXT UNIQUE NOT NULL, wname TEXT NOT NULL,background INTEGER NOT NULL,art_color INTEGER NOT NULL,icons INTEGER NOT NULL,cover_show INTEGER NOT NULL,text_bold0 INTEGER NOT NULL,text_color0 INTEGER NOT NULL,text_font0 INTEGER NOT NULL,text_size0 INTEGER NOT NULL,text_line0 INTEGER NOT NULL,text_italic0 INTEGER NOT NULL,text_bold1 INTEGER NOT NULL,text_color1 INTEGER NOT NULL,text_font1 INTEGER NOT NULL,text_size1 INTEGER NOT NULL,text_line1 INTEGER NOT NULL,text_italic1 INTEGER NOT NULL)");

		// As with the notification styles, one object is reused, and textLine, textSize and
		// textBold0 stay the same across all four seeded styles.
		WidgetPrefData data = new WidgetPrefData();
		data.coverShow = true;
		data.name = "Default";
		data.textLine0 = 2;
		data.textLine1 = 1;
		data.textLine2 = 12;
		data.textLine3 = 5;
		data.textLine4 = 6;
		data.textBold0 = true;
		data.textSize0 = 3;
		data.textSize1 = 3;
		data.textSize2 = 3;
		data.textSize3 = 3;
		data.textSize4 = 3;
		data.textColor0 = -1772806;
		data.textColor1 = -1772806;
		data.textColor2 = -1772806;
		data.textColor3 = -1772806;
		data.textColor4 = -1772806;
		data.icons = -1;
		data.artColor = -1;
		data.background = 0x90000000;
		saveWidgetPrefs(data, db);

		data.name = "Material";
		data.textColor0 = -12236212;
		data.textColor1 = -9077891;
		data.textColor2 = -9077891;
		data.textColor3 = -9077891;
		data.textColor4 = -9077891;
		data.icons = -11123644;
		data.artColor = -63688656;
		data.background = -822083585;
		saveWidgetPrefs(data, db);

		data.name = "Gold";
		data.textColor0 = -1;
		data.textColor1 = -5855327;
		data.textColor2 = -5855327;
		data.textColor3 = -5855327;
		data.textColor4 = -5855327;
		data.icons = -5074613;
		data.artColor = -3299025;
		data.background = -1793451245;
		saveWidgetPrefs(data, db);

		// Minimal differs from the others by hiding the cover.
		data.name = "Minimal";
		data.coverShow = false;
		data.textColor0 = -1772806;
		data.textColor1 = -1772806;
		data.textColor2 = -1772806;
		data.textColor3 = -1772806;
		data.textColor4 = -1772806;
		data.icons = -1;
		data.artColor = -1;
		data.background = 0;
		saveWidgetPrefs(data, db);
	}

	/**
	 * Maps each field to its column by name and replaces any row with the same _display_name.
	 */
	public void saveNotifPref(NotifPrefData data, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("_display_name", data.title);
		cv.put("wnotif_background", data.backgroundColor);
		cv.put("wnotif_art_color", data.coverColor);
		cv.put("wnotif_icons", data.iconsColor);
		cv.put("wnotif_text_bold0", data.textBold0 ? 1 : 0);
		cv.put("wnotif_text_italic0", data.textItalic0 ? 1 : 0);
		cv.put("wnotif_text_font0", data.textFont0);
		cv.put("wnotif_text_size0", data.textSize0);
		cv.put("wnotif_text_line0", data.textLine0);
		cv.put("wnotiof_text_color0", data.notifTextColor0);
		cv.put("wnotif_text_bold1", data.textBold1 ? 1 : 0);
		cv.put("wnotif_text_italic1", data.textItalic1 ? 1 : 0);
		cv.put("wnotif_text_font1", data.textFont1);
		cv.put("wnotif_text_size1", data.textSize1);
		cv.put("wnotif_text_line1", data.textLine1);
		cv.put("wnotiof_text_color1", data.notifTextColor1);
		cv.put("wnotif_text_bold2", data.textBold2 ? 1 : 0);
		cv.put("wnotif_text_italic2", data.textItalic2 ? 1 : 0);
		cv.put("wnotif_text_font2", data.textFont2);
		cv.put("wnotif_text_size2", data.textSize2);
		cv.put("wnotif_text_line2", data.textLine2);
		cv.put("wnotiof_text_color2", data.notifTextColor2);
		cv.put("wnotif_text_bold3", data.textBold3 ? 1 : 0);
		cv.put("wnotif_text_italic3", data.textItalic3 ? 1 : 0);
		cv.put("wnotif_text_font3", data.textFont3);
		cv.put("wnotif_text_size3", data.textSize3);
		cv.put("wnotif_text_line3", data.textLine3);
		cv.put("wnotiof_text_color3", data.notifTextColor3);
		db.insertWithOnConflict("notif_pref", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Replaces the whole style list in one transaction, so a failure midway leaves the previous
	 * rows in place.
	 */
	public void saveNotifPrefs(ArrayList<NotifPrefData> list) {
		database.beginTransactionNonExclusive();
		database.delete("notif_pref", null, null);
		for (NotifPrefData notifPrefData : list) {
			saveNotifPref(notifPrefData, database);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Writes one style into "notif_pref" plus the widget class name. The text slots written match
	 * that table's columns, so no unknown column is named.
	 */
	public void saveWidgetPref(WidgetPrefData data, SQLiteDatabase db, String widgetClassName) {
		ContentValues cv = new ContentValues();

		cv.put("_display_name", data.name);
		cv.put("wname", widgetClassName);
		cv.put("background", data.background);
		cv.put("cover_show", data.coverShow ? 1 : 0);
		cv.put("art_color", data.artColor);
		cv.put("icons", data.icons);

		cv.put("text_bold0", data.textBold0 ? 1 : 0);
		cv.put("text_italic0", data.textItalic0 ? 1 : 0);
		cv.put("text_font0", data.textFont0);
		cv.put("text_size0", data.textSize0);
		cv.put("text_line0", data.textLine0);
		cv.put("text_color0", data.textColor0);

		cv.put("text_bold1", data.textBold1 ? 1 : 0);
		cv.put("text_italic1", data.textItalic1 ? 1 : 0);
		cv.put("text_font1", data.textFont1);
		cv.put("text_size1", data.textSize1);
		cv.put("text_line1", data.textLine1);
		cv.put("text_color1", data.textColor1);

		// Slot 2 is written for the 4x1 and 4x2 families under both their current and old names.
		// For "Widget4x1_2" the slots are 0, 1 and 2, written into notif_prefWidget4x1_2.
		if (widgetClassName.equals("Widget4x1_1")
				|| widgetClassName.equals("SmallWidget")
				|| widgetClassName.equals("Widget4x1_2")
				|| widgetClassName.equals("SmallPrwWidget")
				|| widgetClassName.equals("SmallBiggerWidget")
				|| widgetClassName.equals("Widget4x2")) {

			cv.put("text_bold2", data.textBold2 ? 1 : 0);
			cv.put("text_italic2", data.textItalic2 ? 1 : 0);
			cv.put("text_font2", data.textFont2);
			cv.put("text_size2", data.textSize2);
			cv.put("text_line2", data.textLine2);
			cv.put("text_color2", data.textColor2);

			// Slots 3 and 4 exist only in the 4x2 layout and its old-named copy.
			if (widgetClassName.equals("Widget4x2")
					|| widgetClassName.equals("SmallBiggerWidget")) {

				cv.put("text_bold3", data.textBold3 ? 1 : 0);
				cv.put("text_italic3", data.textItalic3 ? 1 : 0);
				cv.put("text_font3", data.textFont3);
				cv.put("text_size3", data.textSize3);
				cv.put("text_line3", data.textLine3);
				cv.put("text_color3", data.textColor3);

				cv.put("text_bold4", data.textBold4 ? 1 : 0);
				cv.put("text_italic4", data.textItalic4 ? 1 : 0);
				cv.put("text_font4", data.textFont4);
				cv.put("text_size4", data.textSize4);
				cv.put("text_line4", data.textLine4);
				cv.put("text_color4", data.textColor4);
			}
		}

		// CONFLICT_REPLACE overwrites a row with the same _display_name in tables that declare it
		// UNIQUE.
		db.insertWithOnConflict("notif_pref" + widgetClassName, null, cv,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Writes to the five current-name tables only. The old-named copies are not updated here.
	 */
	public void saveWidgetPrefs(WidgetPrefData data, SQLiteDatabase db) {
		saveWidgetPref(data, db, "Widget4x1_1");
		saveWidgetPref(data, db, "Widget4x1_2");
		saveWidgetPref(data, db, "Widget4x2");
		saveWidgetPref(data, db, "Widget3x1");
		saveWidgetPref(data, db, "Widget3x3");
	}

	/**
	 * Each row is read by WidgetPrefData together with the class name, for the table that name
	 * selects.
	 */
	public ArrayList<WidgetPrefData> getWidgetPrefs(String widgetClassName) {
		ArrayList<WidgetPrefData> result = new ArrayList<>();
		Cursor cursor = database.query("notif_pref" + widgetClassName, null, null,
				null, null, null, null);
		if (cursor.moveToFirst())
			do {
				result.add(new WidgetPrefData(cursor, widgetClassName));
			} while (cursor.moveToNext());
		cursor.close();
		return result;
	}

	/**
	 * Swaps in the whole list for one widget class inside a single transaction.
	 */
	public void saveWidgetPrefList(ArrayList<WidgetPrefData> list, String widgetClassName) {
		database.beginTransactionNonExclusive();
		database.delete("notif_pref" + widgetClassName, null, null);
		for (WidgetPrefData data : list) {
			saveWidgetPref(data, database, widgetClassName);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Only files (type 2) with a non-empty local copy are returned. Column order follows
	 * audioColumns, which AudioDropBox.fromCursor reads.
	 */
	public ArrayList<Audio> getDropboxCachedAudios() {
		// The empty-string argument excludes rows whose local_url is set but empty.
		ArrayList<Audio> result = new ArrayList<>();
		Cursor shash = database.query(
				"dropbox_folders",
				audioColumns,
				"type = ? AND (local_url IS NOT NULL AND local_url != ?)",
				new String[]{String.valueOf(2), ""},
				null,
				null,
				null);
		if (shash.moveToFirst())
			do {
				result.add(AudioDropBox.fromCursor(shash));
			} while (shash.moveToNext());
		shash.close();
		return result;
	}

	/**
	 * Seeds a "Default" playlist right after creating the table.
	 */
	public void createDropboxPlaylistTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS dropbox_playlist (_id INTEGER PRIMARY KEY, playlist TEXT,_data TEXT,parent TEXT,artist TEXT,title TEXT,album TEXT,image_url TEXT,local_url TEXT,composer TEXT,bitrate INTEGER,duration INTEGER)");
		// Receives the db argument because this runs inside onCreate, before the database field is
		// assigned.
		insertDropboxPlaylist("Default", db);
	}

	/**
	 * No duplicate check happens here. The table has no unique key apart from _id, so checking
	 * hasDropboxPlaylist first keeps names from repeating.
	 */
	public void addDropboxPlaylist(String name) {
		insertDropboxPlaylist(name, database);
	}

	// A playlist itself is stored as a row whose _data is the string "null"
	public void insertDropboxPlaylist(String name, SQLiteDatabase db) {
		// Writing "null" as _data marks the row as a playlist header rather than a track.
		ContentValues cv = new ContentValues();
		cv.put("playlist", name);
		cv.put("_data", "null");
		db.insertWithOnConflict("dropbox_playlist", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Removes the header and every track row under this exact, case-sensitive name.
	 */
	public void deleteDropboxPlaylist(String name) {
		database.delete("dropbox_playlist", "playlist = ?",
				new String[] { name });
	}

	/**
	 * Builds "playlist= ? AND (_data = ? OR _data = ?)" for two tracks, with the name in slot 0.
	 * The list must be non-empty, or the parentheses are never closed.
	 */
	public void removeFromDropboxPlaylist(String name, ArrayList<Audio> audios) {
		StringBuilder where = new StringBuilder();
		int length = audios.size();
		String pls[] = new String[length + 1];
		pls[0] = name;
		where.append("playlist").append("= ? AND (");
		for (int i = 0; i < length; i++) {
			Audio audio = audios.get(i);
			pls[i + 1] = ((AudioDropBox) audio).getDropboxPath();
			where.append("_data").append(" = ?");
			if (i == length - 1) {
				where.append(")");
			} else {
				where.append(" OR ");
			}
		}
		database.delete("dropbox_playlist", where.toString(), pls);
	}

	/**
	 * Tracks and the header share the playlist column, so a single update moves them all to the
	 * new name.
	 */
	public void renameDropboxPlaylist(String oldName, String newName) {
		ContentValues cv = new ContentValues();
		cv.put("playlist", newName);
		database.update("dropbox_playlist", cv, "playlist = ?",
				new String[] { oldName });
	}

	/**
	 * Appends without clearing. Every element must be an AudioDropBox.
	 */
	public void addToDropboxPlaylist(String name, ArrayList<Audio> audios) {
		saveDropboxPlaylist(name, audios, false);
	}

	/**
	 * Every element must be an AudioDropBox. With needDeleting, all rows of the playlist are
	 * removed inside the same transaction before the inserts.
	 */
	public void saveDropboxPlaylist(String name, ArrayList<Audio> audios, boolean needDeleting) {
		database.beginTransactionNonExclusive();
		if (needDeleting)
			deleteDropboxPlaylist(name);
		for (Audio audio : audios) {
			String data = ((AudioDropBox) audio).getDropboxPath();
			ContentValues cv = new ContentValues();
			cv.put("_data", data);
			// parent is derived from the Dropbox path. image_url and local_url are not written, so
			// they stay null in playlist rows.
			cv.put("parent", TrackFiles.parentPath(data));
			cv.put("title", audio.getTitle());
			cv.put("artist", audio.getArtist());
			cv.put("album", audio.getAlbum());
			cv.put("duration", audio.getDuration());
			cv.put("composer", audio.getComposer());
			cv.put("bitrate", audio.getBitrate());
			cv.put("playlist", name);
			database.insertWithOnConflict("dropbox_playlist", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Reads every track row of a playlist in the audioColumns layout. Excluding _data "null"
	 * leaves out the header row.
	 */
	public ArrayList<Audio> getDropboxPlaylistAudios(String name) {

		Cursor cursor = database.query("dropbox_playlist", audioColumns,
				"playlist = ? AND _data != ?", new String[] { name, "null" }, null,
				null, null);

		ArrayList<Audio> audio = new ArrayList<>();

		AppLog.logInfo("getDropboxPlaylistAudios pls = " + name + " c.count = " + cursor.getCount());

		if (cursor.moveToFirst()) {
			do {
				final AudioDropBox track = AudioDropBox.fromCursor(cursor);
				audio.add(track);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return audio;
	}

	/**
	 * Counts header rows, so every playlist, including Default, is counted once whether or not it
	 * has tracks.
	 */
	public int getDropboxPlaylistCount() {
		int result = 0;
		Cursor cursor = database.query("dropbox_playlist",
				new String[] { "count(playlist)" }, "_data = ?",
				new String[] { "null" }, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	public boolean hasDropboxPlaylist(String name) {
		// COLLATE NOCASE makes this an ASCII case-insensitive match, while delete and rename match
		// exactly.
		Cursor result = database.query("dropbox_playlist",
				new String[] { "playlist" },
				"_data = ? AND playlist = ? COLLATE NOCASE", new String[] {
						"null", name }, null, null, null);
		boolean res = result.moveToFirst();
		result.close();
		return res;
	}

	/**
	 * Lists playlist names from the header rows. With exceptCurrent the playlist named "Current"
	 * is left out.
	 */
	public String[] getDropboxPlaylistNames(boolean exceptCurrent) {
		String where;
		String args[];
		if (exceptCurrent) {
			where = "_data = ? AND playlist != ?";
			args = new String[] { "null", "Current" };
		} else {
			where = "_data = ?";
			args = new String[] { "null" };
		}
		Cursor lists = database.query("dropbox_playlist", new String[] { "playlist" },
				where, args, null, null, null);
		// The array is sized from the row count, so it holds exactly one slot per name returned.
		String[] resultArray = new String[lists.getCount()];
		if (lists.moveToFirst()) {
			int index = 0;
			do {
				resultArray[index] = lists.getString(0);
				index++;
			} while (lists.moveToNext());
		}
		lists.close();
		return resultArray;
	}

	/**
	 * Exchanges the stored contents of two rows in a Dropbox table by _id, while each row keeps
	 * its own _id. The audios' ids must be those row ids.
	 */
	public void swapAudios(Audio audio1, Audio audio2, String table) {
		Cursor cursor = database.query(table, new String[] {
						"_data",
						"title",
						"artist",
						"image_url",
						"album",
						"composer",
						"bitrate",
						"duration",
						"_id",
						"local_url"
				},
				"_id = ? OR _id = ?",
				new String[]{String.valueOf(audio1.getId()), String.valueOf(audio2.getId())}, null,
				null, null
		);
		// Exactly two rows must come back, or nothing is changed.
		if (cursor.moveToFirst() && cursor.getCount() == 2) {
			long aid1 = cursor.getLong(8);
			final ContentValues cv1 = new ContentValues(10);
			cv1.put("artist", cursor.getString(2));
			cv1.put("title", cursor.getString(1));
			cv1.put("_data", cursor.getString(0));
			cv1.put("image_url", cursor.getString(3));
			cv1.put("album", cursor.getString(4));
			cv1.put("composer", cursor.getString(5));
			cv1.put("bitrate", cursor.getInt(6));
			cv1.put("duration", cursor.getInt(7));
			cv1.put("local_url", cursor.getString(9));

			cursor.moveToNext();
			long aid2 = cursor.getLong(8);
			final ContentValues cv2 = new ContentValues(7);
			cv2.put("artist", cursor.getString(2));
			cv2.put("title", cursor.getString(1));
			cv2.put("_data", cursor.getString(0));
			cv2.put("image_url", cursor.getString(3));
			cv2.put("album", cursor.getString(4));
			cv2.put("composer", cursor.getString(5));
			cv2.put("bitrate", cursor.getInt(6));
			cv2.put("duration", cursor.getInt(7));
			cv2.put("local_url", cursor.getString(9));

			cursor.close();

			database.beginTransactionNonExclusive();
			// Overwrite the second row with placeholder values first so the swap does not collide
			final ContentValues cv = new ContentValues();
			// dropbox_folders keeps _data UNIQUE, so the second row gets a placeholder path first.
			// That way the first row can take its real path without a clash.
			cv.put("artist", "temp_media");
			cv.put("title", "temp_media");
			cv.put("_data", "temp_media");
			// CONFLICT_REPLACE would also remove any other row already holding the placeholder
			// path.
			database.updateWithOnConflict(table, cv, "_id = ?",
					new String[]{String.valueOf(aid2)}, SQLiteDatabase.CONFLICT_REPLACE);
			// For rows 5 (path a) and 9 (path b): row 9 is parked, row 5 receives b's values, and
			// then row 9 receives a's values, all inside one transaction.
			database.update(table, cv2, "_id = ?",
					new String[]{String.valueOf(aid1)});
			database.update(table, cv1, "_id = ?",
					new String[]{String.valueOf(aid2)});
			database.setTransactionSuccessful();
			database.endTransaction();
		} else {
			AppLog.logInfo("swap unsuccessful");
			cursor.close();
		}
	}

	/**
	 * Deletes the local copies first, while their paths are still readable. It then empties the
	 * listing and the cached-folder markers, and dropbox_playlist is left alone.
	 */
	public void clearDropboxCache() {
		Cursor cursor = database.query("dropbox_folders",
				new String[] { "local_url" }, null, null, null, null, null);
		if (cursor.moveToFirst())
			do {
				String url = cursor.getString(0);
				if (!TextUtils.isEmpty(url)) {
					NeoFile file = NeoFile.fromPath(url);
					file.delete();
				}
			} while (cursor.moveToNext());
		cursor.close();
		// Removing the markers too means countDropboxFolderFiles reports 0 for every folder, not
		// -1.
		database.delete("dropbox_folders", null, null);
		database.delete("dropbox_is_folder_cached", null, null);
	}

	/**
	 * Returns only the files directly in this folder, because parent must match exactly. They are
	 * sorted by path.
	 */
	public ArrayList<Audio> getDropboxFolderAudios(String parent) {
		Cursor cursor = database.query("dropbox_folders", audioColumns,
				"parent = ? AND type = ?",
				new String[] { parent, String.valueOf(2) }, null, null,
				"_data");

		ArrayList<Audio> result = new ArrayList<>();

		if (cursor.moveToFirst())
			do {
				result.add(AudioDropBox.fromCursor(cursor));
			} while (cursor.moveToNext());
		cursor.close();
		return result;
	}

	// Lyrics section

	private void createLyricsMainTable(SQLiteDatabase db) {
		// UNIQUE (image_url) ON CONFLICT REPLACE keeps one main row per url. Saving the same url
		// again replaces that row.
		db.execSQL("CREATE TABLE IF NOT EXISTS lyrics_main(_id INTEGER PRIMARY KEY, image_url TEXT,id_saved_lyric INTEGER, UNIQUE (image_url) ON CONFLICT REPLACE)");
	}

	private void createLyricsSecondaryTable(SQLiteDatabase db) {
		// A secondary row with the same title, artist and text is replaced, and the new row links
		// to the latest main row.
		db.execSQL("CREATE TABLE IF NOT EXISTS lyrics_secondary(_id INTEGER PRIMARY KEY, lyrics_text TEXT,title TEXT,artist TEXT,main_lyric_id_join INTEGER, UNIQUE (title,artist,lyrics_text) ON CONFLICT REPLACE)");
	}

	/**
	 * Writes one main row for the url and one secondary row per track in one transaction. Each
	 * track learns its secondary row id through setLyricsId.
	 */
	public void saveLyrics(Map<Audio, String> lyrics, String imageUrl) {
		database.beginTransactionNonExclusive();

		ContentValues cv = new ContentValues();
		cv.put("image_url", imageUrl);
		cv.put("id_saved_lyric", -1);
		// id_saved_lyric starts at -1 until setSavedLyricId stores the chosen lyric. lid is the
		// key that every secondary row links to.
		long lid = database.insert("lyrics_main", null, cv);

		for (Map.Entry<Audio, String> entry : lyrics.entrySet()) {
			ContentValues cv2 = new ContentValues();
			cv2.put("lyrics_text", entry.getValue());
			Audio audio = entry.getKey();
			cv2.put("title", audio.getTitle());
			cv2.put("artist", audio.getArtist());
			cv2.put("main_lyric_id_join", lid);
			// SQLiteDatabase.insert returns -1 on failure, and that value would be passed to
			// setLyricsId.
			long sid = database.insert("lyrics_secondary", null, cv2);
			audio.setLyricsId(sid);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Records the chosen secondary row id on the main row for this url.
	 */
	public void setSavedLyricId(long sid, String imageUrl) {
		ContentValues cv = new ContentValues();
		cv.put("id_saved_lyric", sid);
		database.update("lyrics_main", cv, "image_url = ?",
				new String[] { imageUrl });
	}

	/**
	 * Returns a map holding at most the one lyric with this secondary id, or an empty map. Columns
	 * are read by position from the table's declared order: _id 0, lyrics_text 1, title 2, artist
	 * 3.
	 */
	public Map<Audio, String> getLyric(long sid) {

		Cursor c = database.query("lyrics_secondary", null, "_id = ?",
				new String[] { String.valueOf(sid) }, null, null, null);

		Map<Audio, String> result;

		if (c.moveToFirst()) {
			result = new HashMap<>();
			// Passes artist, title and _id to the Audio constructor in that order, and uses the
			// lyrics text as the value.
			result.put(new Audio(c.getString(3), c.getString(2), c.getLong(0)),
					c.getString(1));
			c.close();
		} else {
			c.close();
			result = new HashMap<>();
		}

		return result;
	}

	/**
	 * Collects every lyric linked to one main row. Entries whose Audio keys are equal end up as
	 * one.
	 */
	public Map<Audio, String> getLyrics(long lid) {
		Cursor c = database.query("lyrics_secondary", null, "main_lyric_id_join = ?",
				new String[] { Long.toString(lid) }, null, null, null);

		Map<Audio, String> result;

		if (c.moveToFirst()) {
			result = new HashMap<>();
			do {
				result.put(new Audio(c.getString(3), c.getString(2), c.getLong(0)),
						c.getString(1));
			} while (c.moveToNext());
			c.close();
		} else {
			c.close();
			result = new HashMap<>();
		}

		return result;
	}

	public void clearCurrentVk() {
		clearTable("current_vk");
	}

	/**
	 * Deletes every row of the named table but keeps the table itself.
	 */
	public void clearTable(String table) {
		database.delete(table, null, null);
	}

	/**
	 * Deletes downloaded tracks that match on audio_id and title, files included. An empty list
	 * returns before any query.
	 */
	public void deleteCached(ArrayList<Audio> audios) {

		final String[] arr = new String[audios.size() * 2];

		final StringBuilder builder = new StringBuilder();

		int size = audios.size();

		// Each track fills two argument slots. For two tracks the selection becomes "(audio_id = ?
		// AND title = ?) OR (audio_id = ? AND title = ?)" once the trailing " OR " is removed.
		for (int i = 0; i < size; i++) {
			Audio audio = audios.get(i);
			arr[i * 2] = String.valueOf(audio.getId());
			arr[i * 2 + 1] = audio.getTitle();
			builder.append("(").append("audio_id").append(" = ?")
					.append(" AND ").append("title").append(" = ?")
					.append(") OR ");
		}

		int len = builder.length();

		if (len == 0)
			return;

		builder.delete(len - 4, len);

		Cursor c = database.query("cached_vk_2", new String[] { "_data" },
				builder.toString(), arr, null, null, null);

		// Each matched file is deleted as the paths are read. The rows are removed afterwards in a
		// single "_data IN (...)" delete.
		if (c.moveToFirst()) {
			StringBuilder arrBuild = new StringBuilder("_data IN (");
			String[] delArr = new String[c.getCount()];
			int index = 0;
			do {
				String rm = c.getString(0);
				NeoFile fl = NeoFile.fromPath(rm);
				fl.delete();
				arrBuild.append("?,");
				delArr[index] = rm;
				index++;
			} while (c.moveToNext());

			if (arrBuild.length() > 0) {
				arrBuild.deleteCharAt(arrBuild.length() - 1).append(")");
				// Deleting by path also removes any other cached row that points at the same file.
				database.delete("cached_vk_2", arrBuild.toString(), delArr);
			}
		}

		c.close();
	}
}
