/*
 * Bridges the phone player and connected Wear OS watches through a Google API client, using the
 * Message API for small commands and the Data API for lists, track details and artwork. Playback
 * callbacks push play, pause, progress, shuffle, loop and track changes to every known node.
 * Messages from a watch come through onMessageReceived, which either drives the playback
 * controller or answers a browse request with a data item. lastState, lastMenuItem and lastAudios
 * remember the list sent last, so a later "/wNload" or playlist-page request can act on it.
 * Sending requires the client to have connected and at least one node to have been seen.
 */
package ru.landaria.player.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import ru.landaria.player.Activities.PrefActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.BoxAccount;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.Datas.enums.MenuItem;
import ru.landaria.player.Datas.states.AbsStateData;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Datas.states.PhoneStateData;
import ru.landaria.player.Datas.states.VkStateData;
import ru.landaria.player.Datas.vk.AudioAlbum;
import ru.landaria.player.Datas.vk.PopularData;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Datas.vk.VkProfile;
import ru.landaria.player.Dialogs.MenuItemsPrefDialog;
import ru.landaria.player.Fragments.Dropbox.DropboxFoldersFragment;
import ru.landaria.player.Fragments.equalizer.EqualizerEffSecondFragment;
import ru.landaria.player.Fragments.local.AlbumFragment;
import ru.landaria.player.Fragments.local.ArtistFragment;
import ru.landaria.player.Fragments.local.FoldersFragment;
import ru.landaria.player.Fragments.local.GenresFragment;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlaybackListener;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.VkGroupsLoader;
import ru.landaria.player.Tasks.VkUsersLoader;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.TrackFiles;

@SuppressWarnings("MagicNumber")
public class WearManager implements MessageApi.MessageListener, NodeApi.NodeListener, PlaybackListener {
  /**
   * Built once in the constructor; every Message, Node and Data API call here goes through this
   * client.
   */
  final GoogleApiClient apiClient;
  /**
   * Ids of connected watch nodes, held as Strings in a concurrent set so peer callbacks and
   * senders can touch it from different threads; null before the first connect and after a failure
   * that cannot be resolved.
   */
  volatile Set nodes;
  /**
   * Supplies the activity used to show a connection-failure resolution; when it is null, no
   * resolution UI is started.
   */
  ActivityProvider resolutionProvider;
  /**
   * Receives the commands decoded from watch messages; while it is null, incoming messages are
   * ignored.
   */
  private PlayingStateListener playbackController;
  private final AudioManager audioManager;
  /**
   * Top of the music stream's volume range, read once; the divisor and multiplier in the watch
   * volume conversion.
   */
  private final int maxVolume;
  /**
   * Set when a resolution is attempted; while it stays set, later connection failures skip both
   * the resolution and the cleanup branches.
   */
  boolean resolutionInProgress;
  /**
   * Last stream volume applied on a "/wvolume" request, in stream units, so sendVolume can skip
   * echoing that same value back to the watch.
   */
  private int volume;
  /**
   * Turned on by sendInitialState and off by "/wunrequest_progress"; gates the list-change pushes
   * and, together with notificationsEnabled, the track-change pushes.
   */
  private boolean progressRequested;
  public boolean notificationsEnabled;

  /**
   * Browse state behind the list sent last; it is mutated in place when the watch opens a
   * subfolder or a playlist page.
   */
  private volatile AbsStateData lastState;
  /**
   * Set by list-only answers (names without tracks), and cleared whenever a track list becomes the
   * current state.
   */
  private volatile MenuItem lastMenuItem;
  /**
   * Tracks behind the list sent last, indexed the same way as the titles array the watch received,
   * so a "/wNload" index selects the matching track.
   */
  private volatile ArrayList lastAudios;
  /**
   * Flipped to true in onConnected and to false in onConnectionFailed; sendDataItem and
   * isWearConnected check it before sending anything.
   */
  boolean connected;

  /**
   * Builds the client with Wearable.API, starts an asynchronous connect and registers both
   * listeners at once; the audio manager and stream maximum are read after that.
   */
  public WearManager(Context context) {
    apiClient = new GoogleApiClient.Builder(context)
      .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
          AppLog.logWearable("onConnected called !!!111 connectionHint = " + bundle);
          connected = true;
          // A fresh node set is made on every connection, so ids from an earlier session are
          // dropped before the connected nodes are loaded again.
          nodes = Collections.newSetFromMap(new ConcurrentHashMap());
          Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback() {
                                @Override
                                public void onResult(Result result) {
                                  onNodesLoaded((NodeApi.GetConnectedNodesResult) result);
                                }

                                public void onNodesLoaded(NodeApi.GetConnectedNodesResult nodeResult) {
                                  // The set can become null between the request and the callback
                                  // if the connection fails meanwhile, so ids are added only while
                                  // it still exists.
                                  if (nodes != null) {
                                    for (Node node : (List<Node>) nodeResult.getNodes()) {
                                      final String id = node.getId();
                                      nodes.add(id);
                                    }
                                  }
                                }
                              }
          );
        }

        @Override
        public void onConnectionSuspended(int cause) {
          AppLog.logWearable("onConnectionSuspended cause = " + cause);
        }
      })
      .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
          connected = false;
          // nodes may already be null here, so its size is read only for the log.
          final int nodesSize = nodes == null ? 0 : nodes.size();
          AppLog.logWearable("onConnectionFailed called " + result.toString() + " nodes.size() " + nodesSize);
          // Сhecks if the connection attempt fails because of a resolvable error
          if (!resolutionInProgress) {

            if (result.hasResolution()) {
              try {
                // The flag is set before the provider check, so it stays set even when no activity
                // is available to show the resolution.
                resolutionInProgress = true;
                if (resolutionProvider != null) {
                  // 1000 is the request code the provider's activity receives with the resolution
                  // result.
                  result.startResolutionForResult(resolutionProvider.getActivity(), 1000);
                }
              } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the client simply connects again.
                apiClient.connect();
              }
            } else {
              // A failure with no resolution unregisters both listeners and drops the node set,
              // which keeps isWearConnected false until a later onConnected creates the set again.
              AppLog.logWearable("Connection to Google API client has failed");
              resolutionInProgress = false;
              Wearable.MessageApi.removeListener(apiClient, WearManager.this);
              Wearable.NodeApi.removeListener(apiClient, WearManager.this);
              nodes = null;
            }
          }
        }
      })
      .addApi(Wearable.API).build();
    apiClient.connect();
    // Listeners are registered right after the asynchronous connect is requested, without waiting
    // for it to finish.
    Wearable.MessageApi.addListener(apiClient, this);
    Wearable.NodeApi.addListener(apiClient, this);

    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Read for STREAM_MUSIC, the same stream used when the volume is set from or sent to the
    // watch.
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * Sent as one big-endian four-byte int; unlike most senders it does not check isWearConnected,
   * relying on sendToNodes to skip when there are no nodes.
   */
  public void sendVelocity(int velocity) {
    sendToNodes("/velocity", intsToBytes(velocity));
  }

  public void setResolutionProvider(ActivityProvider resolutionProvider) {
    this.resolutionProvider = resolutionProvider;
  }

  public void setPlaybackController(PlayingStateListener playbackController) {
    this.playbackController = playbackController;
  }

  /**
   * Compares raw stream units with the last value the watch set; for example, after the watch sets
   * 7 a phone-side change to 7 is not sent, while 8 is sent as a 0..1000 value.
   */
  public void sendVolume(int volume) {
    if (volume != this.volume)
      sendToNodes("/volume", intsToBytes(volumeToPercent(volume)));
  }

  /**
   * Reads eight bytes big-endian starting at start, each masked to 0..255 before shifting; arr
   * must hold at least start + 8 bytes or an index exception is thrown.
   */
  public static long bytesToLong(byte[] arr, int start) {
    return ((long) (arr[start] & 0xFF) << 56) | ((long) (arr[start + 1] & 0xFF) << 48) | ((long) (arr[start + 2] & 0xFF) << 40) | ((long) (arr[start + 3] & 0xFF) << 32) |
      ((long) (arr[start + 4] & 0xFF) << 24) | ((long) (arr[start + 5] & 0xFF) << 16) | ((long) (arr[start + 6] & 0xFF) << 8) | ((long) (arr[start + 7] & 0xFF));
  }

  /**
   * A null name goes out as a null payload; otherwise the name uses the platform default charset.
   */
  public void sendVkUsername(String name) {
    if (isWearConnected())
      sendToNodes("/username_vk", name == null ? null : name.getBytes());
  }

  public void sendDropboxUsername(String name) {
    if (isWearConnected())
      sendToNodes("/username_dropbox", name == null ? null : name.getBytes());
  }
  /**
   * Expects at least three flags and sends them as one byte each, in the same order as
   * phoneVisible, vkVisible and dropboxVisible in the initial state.
   */
  public void sendMenuVisibility(boolean[] visibility) {
    if (isWearConnected())
      sendToNodes("/menu_visibility", new byte[]{(byte) (visibility[0] ? 1 : 0), (byte) (visibility[1] ? 1 : 0), (byte) (visibility[2] ? 1 : 0)});
  }

  /**
   * Sends the elapsed time and total duration as two four-byte ints.
   */
  public void sendProgress() {
    if (isWearConnected()) {
      final int duration = PlayingService.bassPlayer.getDuration();
      // A zero duration means nothing is loaded, and the index check keeps the current track
      // inside the playlist.
      if (duration != 0 && PlayingService.playlist.size() > PlayingService.currentIndex)
        sendToNodes("/progress", intsToBytes(PlayingService.bassPlayer.getElapsedTime(), duration));
    }
  }

  // Packs each int as four big-endian bytes.
  @SuppressWarnings("NumericCastThatLosesPrecision")
  private static byte[] intsToBytes(int... is) {
    // For example, intsToBytes(300, 1) gives 00 00 01 2C 00 00 00 01.
    int length = is.length;
    byte[] res = new byte[is.length * 4];
    for (int i = 0; i < length; i++) {
      final int val = is[i];
      res[i * 4] = (byte) (val >> 24);
      res[i * 4 + 1] = (byte) (val >> 16);
      res[i * 4 + 2] = (byte) (val >> 8);
      res[i * 4 + 3] = (byte) val;
    }
    return res;
  }

  /**
   * With wait true and no connection yet, a blocking connect runs on the thread pool and the
   * method then calls itself with wait false; otherwise it builds one "/init_request" data item
   * with the full player snapshot.
   */
  public void sendInitialState(boolean wait) {
    AppLog.logInfo("onRequestData connected = " + connected + " shouldConnect = " + wait);
    // Whatever the blocking connect returns, the retry runs with wait false, so it never loops; if
    // the client is still not connected, sendDataItem drops the item.
    if (!connected && wait) {
      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(final Void... args) {
          return apiClient.blockingConnect().isSuccess();
        }

        @Override
        protected void onPostExecute(Boolean result) {
          onConnectionChecked(result);
        }

        protected void onConnectionChecked(Boolean result) {
          super.onPostExecute(result);
          sendInitialState(false);
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      PutDataMapRequest req = PutDataMapRequest.create("/init_request");
      DataMap dataMap = req.getDataMap();
      // From now on track and list changes are pushed to the watch until it sends
      // "/wunrequest_progress".
      progressRequested = true;
      final ArrayList audios = PlayingService.playlist;
      final int index = PlayingService.getCurrentIndex();
      final int iconSize = ResourceUtils.dpToPx(120);
      // An empty playlist, or an index past its end, leaves the bitmap null, and putImage then
      // substitutes a placeholder.
      Bitmap bmp = audios.size() <= index ? null
        : AlbumArtLoader.loadAlbumArt((Audio) audios.get(index), iconSize, iconSize, false);
      // putImage always writes the "image" key, so the watch gets an asset even when there is no
      // album art.
      putImage(bmp, dataMap);
      dataMap.putInt("index", index);
      putAudioInfo(audios, dataMap);
      dataMap.putBoolean("playing", PlayingService.isPlaying);
      final SharedPreferences prefs = App.getPreferences();
      String lang = prefs.getString("language", Locale.getDefault().getLanguage());
      // A stored value containing " - " keeps only the part after the first separator; for example
      // "English - en" is sent as "en".
      dataMap.putString("lang", lang.contains(" - ") ? lang.split(" - ")[1] : lang);
      dataMap.putInt("currentVolume", volumeToPercent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
      dataMap.putBoolean("shuffle", PlayingService.shuffleEnabled);
      // Loop and list section travel as enum ordinals, so the watch must use the same constant
      // order.
      dataMap.putInt("loop", PlayingService.currentLoop.ordinal());
      dataMap.putBoolean("hasWearPlugin", true);
      final String vkUserName = VkAccount.getInstance().userName;
      final String boxUserName = BoxAccount.getInstance().userName;
      dataMap.putString("user_name_vk", TextUtils.isEmpty(vkUserName) ? null : vkUserName);
      dataMap.putString("user_name_dropbox", TextUtils.isEmpty(boxUserName) ? null : boxUserName);
      dataMap.putInt("lastSelection", ListSection.loadCurrent().ordinal());
      // The array holds the phone, VK and Dropbox flags in this order, matching the three
      // visibility keys below.
      final boolean[] menuVisibility = MenuItemsPrefDialog.getMenuItemsState(App.getInstance());
      dataMap.putBoolean("phoneVisible", menuVisibility[0]);
      dataMap.putBoolean("vkVisible", menuVisibility[1]);
      dataMap.putBoolean("dropboxVisible", menuVisibility[2]);
      // The stored equalizer setting defaults to 100 before toSpeedFactor converts it.
      dataMap.putFloat("timeVelocity", EqualizerEffSecondFragment.toSpeedFactor(prefs.getInt("equal21", 100)));
      final int duration = PlayingService.bassPlayer.getDuration();
      // Times are sent only while a track with a known duration is loaded.
      if (duration != 0) {
        dataMap.putInt("currentTime", PlayingService.bassPlayer.getPlayedTime());
        dataMap.putInt("totalTime", duration);
      }
      // sendDataItem adds a timestamp before the put.
      sendDataItem(req);
    }
  }

  /**
   * One byte: 1 when shuffle is on, 0 when off.
   */
  @Override
  public void onShuffleChanged(boolean shuffle) {
    if (isWearConnected())
      sendToNodes("/shuffle", new byte[]{shuffle ? (byte) 1 : 0});
  }

  @Override
  public void onLoopChanged(Loop loop) {
    // The loop mode travels as its enum ordinal in a single byte.
    if (isWearConnected())
      sendToNodes("/loop", new byte[]{(byte) loop.ordinal()});
  }

  /**
   * Peer callbacks keep the node set current between connections; while the set is null they are
   * ignored.
   */
  @Override
  public void onPeerConnected(Node node) {
    if (nodes != null)
      nodes.add(node.getId());
  }

  @Override
  public void onPeerDisconnected(Node node) {
    if (nodes != null)
      nodes.remove(node.getId());
  }


  /**
   * Dispatches on the message path; each command either forwards to the playback controller,
   * changes volume or seek, or answers a browse request with a data item built from local, VK or
   * Dropbox data.
   */
  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    // Until the client has connected and a controller is attached, every message is dropped.
    if (connected && playbackController != null) {
      switch (messageEvent.getPath()) {
        case "/wclose":
          playbackController.onError();
          break;
        case "/wNload":
          // The four-byte payload is an index into lastAudios, the list sent last.
          int index = bytesToInt(messageEvent.getData());
          // Without a remembered state there is no list to queue, so the request is only logged.
          if (lastState != null) {
            playbackController.onQueueChanged(lastAudios, index, lastState);
          } else {
            AppLog.logDebug("/wNload lastState in null!!!");
          }
          break;
        case "/wprevious":
          playbackController.onPlaybackStopped();
          break;
        case "/wnext":
          playbackController.onPlaybackPaused();
          break;
        case "/wplay":
          playbackController.onTrackChanged();
          break;
        case "/wload":
          int position = bytesToInt(messageEvent.getData());
          playbackController.onPositionChanged(position);
          break;
        case "/wvolume":
          // The watch value on its 0..1000 scale is converted to stream units and remembered so
          // sendVolume will not echo it.
          volume = percentToVolume(bytesToInt(messageEvent.getData()));
          try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
          } catch (SecurityException e) {
            AppLog.logError(e);
          }
          break;
        case "/wrequest_volume":
          // Answers with the current stream volume on the 0..1000 scale.
          sendToNodes("/volume", intsToBytes(volumeToPercent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))));
          break;
        case "/wloop":
          playbackController.onPlaybackStarted();
          break;
        case "/wshuffle":
          playbackController.onPlayingChanged(messageEvent.getData()[0] == 1);
          break;
        case "/wprogress":
          int time = bytesToInt(messageEvent.getData());
          // The received int is scaled by 2000 / 100, that is 20; for example 50 becomes 1000
          // before seekFadeOut gets it.
          PlayingService.bassPlayer.seekFadeOut(time * 2000 / 100);
          break;
        case "/wunrequest_progress":
          // Stops the list-change and track-change pushes that sendInitialState enabled.
          progressRequested = false;
          break;
        case "/wprogressEEE":
          // Replies with a full "/init_request" snapshot, without waiting for a connection.
          sendInitialState(false);
          break;

        case "/wr_alltracks":
          sendAudios(MenuItem.AllMusic, ItemList.AllTracks, null);
          break;

        case "/wrAudios_artistes":
          sendAudios(MenuItem.Artists, ItemList.Artist, messageEvent.getData());
          break;

        case "/wrList_artistes":
          // An empty filter string is passed to the artist query; readCursor turns the cursor into
          // names and counts.
          sendCursorList(ArtistFragment.queryArtistCounts(""), MenuItem.Artists);
          break;

        case "/wrAudios_albums":
          sendAudios(MenuItem.Albums, ItemList.Album, messageEvent.getData());
          break;

        case "/wrList_albums":
          sendCursorList(AlbumFragment.queryAlbumCounts("", null), MenuItem.Albums);
          break;

        case "/wrAudios_genre":
          sendAudios(MenuItem.Genres, ItemList.Genre, messageEvent.getData());
          break;

        case "/wrList_genre":
          sendCursorList(GenresFragment.queryGenreCounts(""), MenuItem.Genres);
          break;

        case "/wrAudios_playlistphone":
          sendAudios(MenuItem.Playlists, ItemList.Playlist, messageEvent.getData());
          break;

        case "/wrList_playlistphone":
          // Playlist names go out without descriptions or ids, and the request is remembered as a
          // menu item.
          sendListMessage(MenuItem.Playlists, PlaylistDatabase.getInstance().getPlaylistNames(), null, null);
          break;

        case "/wrList_folders":
          final byte[] path = messageEvent.getData();
          final PhoneStateData state;
          // A non-empty path opens a subfolder of the folder shown last
          if (path != null && path.length != 0 && isChildName(new String(path)) && lastState != null && lastState.list == ItemList.Folders) {
            state = (PhoneStateData) lastState;
            state.path = TrackFiles.joinPath(state.path, new String(path));
          } else
            state = new PhoneStateData(ItemList.Folders, null, null, TrackFiles.getBeginningFolder(false), null);
          setLastState(state);
          File folder = new File(state.path);
          // Tracks directly in this folder become lastAudios and follow the subfolders in the list
          // sent to the watch.
          lastAudios = FoldersFragment.queryTracksInFolder(folder, "");
          File[] subfolders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
              return file.isDirectory();
            }
          });
          // listFiles returns null when the path is not a readable directory; an empty array keeps
          // the loops below working.
          if (subfolders == null) subfolders = new File[]{};
          Arrays.sort(subfolders, FoldersFragment.getFileComparator(true));
          final ArrayList<String> names = new ArrayList<>();
          final ArrayList<Integer> counts = new ArrayList<>();
          for (final File file : subfolders) {
            // Subfolders with no indexed tracks anywhere beneath them are left out of the list.
            final int tracksCount = countTracksInPath(file.getAbsolutePath());
            if (tracksCount > 0) {
              names.add(file.getName());
              counts.add(tracksCount);
            }
          }
          int length = names.size();
          int length2 = lastAudios.size();
          // Subfolders come first, then tracks; for example 2 subfolders and 3 tracks give 5
          // names, where a folder row shows the localized tracks label and its count, and a track
          // row shows its artist.
          String[] fileNames = new String[length + length2];
          String[] counts2 = new String[length + length2];
          String tracksLabel = App.getInstance().getResources().getString(R.string.tracks) + ": ";
          for (int i = 0; i < length; i++) {
            fileNames[i] = names.get(i);
            counts2[i] = (tracksLabel + counts.get(i));
          }
          for (int i = 0; i < length2; i++) {
            final Audio audio = (Audio) lastAudios.get(i);
            fileNames[i + length] = audio.getTitle();
            counts2[i + length] = audio.getArtist();
          }
          // The ids array is sized to the folder rows only and holds zeros.
          sendDataItem(buildListMessage(MenuItem.Folders, fileNames, counts2, new long[length]));
          break;
        case "/wrList_dropbox_folders":
          final byte[] path2 = messageEvent.getData();
          final DropboxStateData dropboxState;
          // A non-empty payload is joined onto the current Dropbox path only when the last list
          // was a Dropbox folder list; otherwise browsing restarts at "/".
          if (path2 != null && path2.length != 0 && lastState != null && lastState.list == ItemList.DropboxFolders) {
            dropboxState = (DropboxStateData) lastState;
            dropboxState.title = TrackFiles.joinPath(dropboxState.title, new String(path2));
          } else
            dropboxState = new DropboxStateData(ItemList.DropboxFolders, "/", null);
          // Assigned directly rather than through setLastState, so lastMenuItem keeps its value
          // here.
          lastState = dropboxState;
          PutDataMapRequest fullDropboxUpdate = PutDataMapRequest.create("/landaria_list");
          DataMap dataMap = fullDropboxUpdate.getDataMap();
          dataMap.putInt("item", MenuItem.FoldersDropbox.ordinal());
          // loadFolder fills the data map and also returns the tracks that become lastAudios.
          lastAudios = DropboxFoldersFragment.loadFolder(dropboxState.title, dataMap);
          sendDataItem(fullDropboxUpdate);
          break;
        case "/wrList_dropbox_playlist":
          setLastMenuItem(MenuItem.PlaylistDropbox);
          final String[] playlistNames = PlayerDatabase.getInstance().getDropboxPlaylistNames(true);
          sendListMessage(MenuItem.PlaylistDropbox, playlistNames, null, null);
          break;
        case "/wrAudios_vksearch":
          // The payload is the search text, decoded with the platform default charset.
          final VkStateData vkState = new VkStateData(ItemList.SearchVk, null, new String(messageEvent.getData()), null, null);
          sendVkAudiosState(MenuItem.SearchVk, vkState);
          break;
        case "/wrAudios_vkpopular":
          final String gener = new String(messageEvent.getData());
          // The payload is the genre name; PopularData.getGenreId maps it to the id stored in the
          // state.
          final VkStateData popularState = new VkStateData(ItemList.PopularVk, gener, null, PopularData.getGenreId(gener), null);
          sendVkAudiosState(MenuItem.PopularVk, popularState);
          break;
        case "/wrAudios_vksaved":
          sendVkAudios(MenuItem.SavedVk, ItemList.SavedVk, null);
          break;
        case "/wrAudios_vkrecomended":
          sendVkAudios(MenuItem.RecommendedVk, ItemList.RecommendedVk, null);
          break;
        case "/wrAudios_dropbox_current":
          // true lets the Dropbox loader reuse the current playlist when the Dropbox section is
          // the active one.
          sendDropboxAudioState(MenuItem.CurrentDropbox, DropboxStateData.fromPrefs(), true);
          break;
        case "/wrAudios_dropbox_saved":
          sendDropboxAudioState(MenuItem.SavedDropbox, new DropboxStateData(ItemList.DropboxSaved, null, null));
          break;
        case "/wrAudios_playlist_dropbox":
          final String name = new String(messageEvent.getData());
          sendDropboxAudioState(MenuItem.PlaylistDropbox, new DropboxStateData(ItemList.DropboxPlaylist, name, null));
          break;
        case "/wrList_vkfriends":
          setLastMenuItem(MenuItem.FriendsVk);
          try {
            // The loader either returns a list, returns null (sent as an unknown error), or throws
            // (sent with the message ErrorMessages builds).
            final ArrayList<VkProfile> friends = VkUsersLoader.loadUsers(true);
            if (friends != null)
              sendVkItemList(MenuItem.FriendsVk, friends);
            else
              sendError(MenuItem.FriendsVk, ResourceUtils.getString2(R.string.unknown));
          } catch (IOException | JSONException e) {
            sendError(MenuItem.FriendsVk, ErrorMessages.getErrorMessage(e));
          }
          break;
        case "/wrList_vkgroups":
          setLastMenuItem(MenuItem.GroupsVk);
          try {
            final ArrayList<VkProfile> groups = VkGroupsLoader.loadGroups(true);
            if (groups != null)
              sendVkItemList(MenuItem.GroupsVk, groups);
            else
              sendError(MenuItem.GroupsVk, ResourceUtils.getString2(R.string.unknown));
          } catch (IOException | JSONException e) {
            sendError(MenuItem.GroupsVk, ErrorMessages.getErrorMessage(e));
          }
          break;
        case "/wrAudios_vkfriends":
          // The payload carries an 8-byte id followed by the name; the panel number travels to the
          // watch as "panelItem".
          sendVkAudios(MenuItem.FriendsVk, ItemList.FriendsMusicVk, 0, messageEvent.getData());
          break;
        case "/wrAudios_vkmywall":
          // Here no payload is read; the state holds only the list type.
          sendVkAudios(MenuItem.MyMusicVk, ItemList.MyWallVk, 1);
          break;
        case "/wrAudios_vkgroups":
          sendVkAudios(MenuItem.GroupsVk, ItemList.GroupsMusicVk, 0, messageEvent.getData());
          break;
        case "/wrAudios_vkgroupswall":
          sendVkAudios(MenuItem.GroupsVk, ItemList.GroupsWallVk, 1, messageEvent.getData());
          break;
        case "/wrAudios_vkmymusic":
          sendVkAudios(MenuItem.MyMusicVk, ItemList.MyMusicVk, 0);
          break;
        case "/wrAudios_vkfriendswall":
          sendVkAudios(MenuItem.FriendsVk, ItemList.FriendsWallVk, 1, messageEvent.getData());
          break;
        case "/wrAudios_vkcurrent":
          // true sends the current playlist when VK is the active section, instead of fetching the
          // list again.
          sendVkAudio(MenuItem.Current, VkStateData.fromAppPreferences(), 0, true);
          break;
        case "/install_wear_plugin":
          Context context = App.getInstance();
          Intent intent = new Intent(context, PrefActivity.class);
          // The extra asks the preferences screen to open its plugins part, and the flags start it
          // in a new task, clearing any existing one.
          intent.putExtra("ru.landaria.player.open_plugins", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          context.startActivity(intent);
          break;

        case "/wrList_vkfriendplaylist":
          // The two trailing flags are passed through to the album loader as the group and
          // own-account switches.
          sendVkAlbums(ItemList.FriendsPlaylistVk, MenuItem.FriendsVk, messageEvent, false, false);
          break;
        case "/wrList_vkgroupsplaylist":
          sendVkAlbums(ItemList.GroupsPlaylistsVk, MenuItem.GroupsVk, messageEvent, true, false);
          break;
        case "/wrAudios_vkgroupsplaylist":
          sendVkPlaylistPage(ItemList.GroupsPlaylistsVk, MenuItem.GroupsVk, messageEvent);
          break;
        case "/wrList_vkmyplaylist":
          sendVkAlbums(ItemList.MyPlaylistsVk, MenuItem.MyMusicVk, messageEvent, false, true);
          break;
        case "/wrAudios_vkmyplaylist":
          sendVkPlaylistPage(ItemList.MyPlaylistsVk, MenuItem.MyMusicVk, messageEvent);
          break;
        case "/wrAudios_vkfriendplaylist":
          sendVkPlaylistPage(ItemList.FriendsPlaylistVk, MenuItem.FriendsVk, messageEvent);
          break;
        case "/wrAudios_curphone":
          final PhoneStateData current = PhoneStateData.fromPrefs();
          // When the phone section is the active one the current playlist is sent as is; otherwise
          // the tracks are loaded again from the saved phone state.
          sendAudioList(MenuItem.Current, current, ListSection.loadCurrent() == ListSection.PHONE ? PlayingService.playlist : PlayerUtils.loadTracks(current));
          break;
        case "/wrAudios_vkmysaved":
          sendVkAudios(MenuItem.SavedVk, ItemList.SavedVk, null);
          break;
        case "/wrAudios_vkfriendssaved":
          // Panel 3 for the saved lists of friends and groups, with the same id-then-name payload.
          sendVkAudios(MenuItem.FriendsVk, ItemList.FriendsSavedVk, 3, messageEvent.getData());
          break;
        case "/wrAudios_vkgroupssaved":
          sendVkAudios(MenuItem.GroupsVk, ItemList.GroupsSavedVk, 3, messageEvent.getData());
          break;
      }
    }
  }

  /**
   * Reads four bytes big-endian; the sign-extended high bits of bytes[0] are shifted out, so {0,
   * 0, 1, 0} gives 256 and {0xFF, 0xFF, 0xFF, 0xFF} gives -1. Fewer than four bytes throws an
   * index exception.
   */
  private static int bytesToInt(byte[] bytes) {
    return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
  }

  // A subfolder is addressed by its single name, as sent in the folder list.
  private static boolean isChildName(String name) {
    // For example "Rock" passes, while "a/b", "..", "." and "" are rejected, because a subfolder
    // request may only add one level to the current path.
    return !name.isEmpty() && !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
  }

  @Override
  public void onPlaybackStateChanged(boolean playing, Audio track, boolean prepared, boolean error) {
    // On start, the current position is sent. On pause, the flag byte is 1 when the track is
    // prepared or has failed.
    if (playing)
      sendPlay();
    else
      sendPause(prepared || error);
  }

  /**
   * Each status tick forwards the current progress; sendProgress repeats the connection check and
   * also requires a known duration.
   */
  @Override
  public void onPlayerStatus(boolean playing, int duration, int progress, int bitrate, int sampleRate) {
    if (isWearConnected()) {
      sendProgress();
    }
  }

  @Override
  public void onStateToggled(boolean newPlaying) {
    if (isWearConnected()) {
      sendProgress();
    }
  }

  /**
   * Unregisters both listeners and disconnects the client; errors from disconnect are only logged.
   */
  @Override
  public void onPlaybackStopped() {
    Wearable.MessageApi.removeListener(apiClient, this);
    Wearable.NodeApi.removeListener(apiClient, this);
    try {
      apiClient.disconnect();
    } catch (Exception e) {
      AppLog.logError(e);
    }
  }

  /**
   * Pushes a "/track_change" data item only when the watch is connected and either notifications
   * are enabled or the watch asked for progress.
   */
  @Override
  public void onTrackStarted(Audio newAudio, int index, boolean playing, int playlistSize, Bitmap albumArt) {
    if (isWearConnected() && (notificationsEnabled || progressRequested)) {
      boolean connectionOk = apiClient.isConnected();
      if (!connectionOk) {
        // A disconnected client gets a 100 ms blocking connect; its outcome is only logged, and
        // the item is built and handed to sendDataItem either way.
        connectionOk = apiClient.blockingConnect(100, TimeUnit.MILLISECONDS).isSuccess();
        AppLog.logWearable("mGoogleApiClient.isConnected FALSE new Connect is success ? " + connectionOk);
      }
      PutDataMapRequest req = PutDataMapRequest.create("/track_change");
      DataMap dataMap = req.getDataMap();
      dataMap.putString("title", newAudio.getTitle());
      dataMap.putString("artist", newAudio.getArtist());
      dataMap.putInt("index", index);
      dataMap.putBoolean("playing", playing);
      putImage(albumArt, dataMap);
      // When the push exists only because progress was requested, "skipNotif" tells the watch not
      // to show a notification.
      if (!notificationsEnabled)
        dataMap.putBoolean("skipNotif", true);
      sendDataItem(req);
    }
  }

  /**
   * A prepared next track is reported exactly like a started one.
   */
  @Override
  public void onNextTrackPrepared(Audio newAudio, int index, boolean playing, int playlistSize, Bitmap albumArt) {
    onTrackStarted(newAudio, index, playing, playlistSize, albumArt);
  }

  /**
   * Intentionally has no effect here; track changes reach the watch through onTrackStarted.
   */
  @Override
  public void notifyTrackStarted(Audio newAudio, int index, int playlistSize, boolean started, boolean isPreloadedTrack, boolean isAlbumArtRequired) {

  }

  /**
   * Sends titles and artists of the new list under "/list_change", only after the watch has asked
   * for progress.
   */
  public void sendListChange(ArrayList audios, MenuItem item) {
    if (progressRequested && isWearConnected()) {
      PutDataMapRequest req = PutDataMapRequest.create("/list_change");
      DataMap dataMap = req.getDataMap();
      putAudioInfo(audios, dataMap);
      dataMap.putInt("item", item.ordinal());
      sendDataItem(req);
    }
  }

  private static void putAudioInfo(ArrayList audios, DataMap dataMap) {
    // A null list is written as two empty arrays, so the keys are always present; titles and
    // artistes stay index-aligned.
    final int length = audios == null ? 0 : audios.size();
    String[] titles = new String[length];
    String[] artistes = new String[length];
    for (int i = 0; i < length; i++) {
      final Audio audio = (Audio) audios.get(i);
      titles[i] = audio.getTitle();
      artistes[i] = audio.getArtist();
    }
    dataMap.putStringArray("titles", titles);
    dataMap.putStringArray("artistes", artistes);
  }

  /**
   * The played time is sent so the watch can resume its progress from the same point.
   */
  private void sendPlay() {
    if (isWearConnected())
      sendToNodes("/play", intsToBytes(PlayingService.bassPlayer.getPlayedTime()));
  }

  /**
   * One flag byte: 1 asks the watch to dismiss its notification, 0 keeps it.
   */
  private void sendPause(boolean dismissNotification) {
    if (isWearConnected())
      sendToNodes("/pause", new byte[]{dismissNotification ? (byte) 1 : 0});
  }

  /**
   * PNG is lossless, so the quality value 100 has no effect on the output; the encoded bytes
   * become an Asset attached to the data item.
   */
  private static Asset bitmapToAsset(Bitmap bitmap) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    // Every call encodes the whole bitmap, so the 120 dp artwork in the initial state stays small.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
    return Asset.createFromBytes(byteStream.toByteArray());
  }

  // The watch works with volume on a 0..1000 scale.
  private int volumeToPercent(int volume) {
    // Integer division truncates; for example with maxVolume 15, stream volume 7 gives 7000 / 15 =
    // 466.
    return volume * 1000 / maxVolume;
  }

  /**
   * Also truncates, so a round trip can drop a step: 466 becomes 15 * 466 / 1000 = 6, not 7.
   */
  private int percentToVolume(int percent) {
    return maxVolume * percent / 1000;
  }

  /**
   * Used for lists without tracks; clears the state and tracks so a later "/wNload" or
   * playlist-page request finds nothing to act on.
   */
  private void setLastMenuItem(MenuItem item) {
    lastMenuItem = item;
    lastState = null;
    lastAudios = null;
  }

  /**
   * The counterpart of setLastMenuItem; lastAudios is left as it is, so callers set it themselves
   * before or after.
   */
  private void setLastState(AbsStateData state) {
    lastMenuItem = null;
    lastState = state;
  }

  private void sendAudios(MenuItem item, ItemList src, byte[] data) {
    // A null payload gives a state with a null key, which is used for the all-tracks list.
    final PhoneStateData state = new PhoneStateData(src, data == null ? null : new String(data));
    sendAudioList(item, state, PlayerUtils.loadTracks(state));
  }

  /**
   * Stores the tracks and state first, so the indices the watch sends back refer to this exact
   * list.
   */
  private void sendAudioList(MenuItem item, PhoneStateData state, ArrayList audios) {
    lastAudios = audios;
    setLastState(state);
    PutDataMapRequest req = PutDataMapRequest.create("/landaria_audios");
    DataMap dataMap = req.getDataMap();
    putAudioInfo(lastAudios, dataMap);
    dataMap.putInt("item", item.ordinal());
    sendDataItem(req);
  }

  /**
   * Column 0 becomes the names and column 1 the counts shown as descriptions.
   */
  private void sendCursorList(Cursor cursor, MenuItem item) {
    final String[][] lists = readCursor(cursor);
    sendListMessage(item, lists[0], lists[1], null);
  }

  /**
   * Null arrays are left out of the map, so the watch sees only the keys that were given, plus
   * "item".
   */
  private PutDataMapRequest buildListMessage(MenuItem item, String[] names, String[] desc, long[] ids) {
    PutDataMapRequest req = PutDataMapRequest.create("/landaria_list");
    DataMap dataMap = req.getDataMap();
    if (names != null)
      dataMap.putStringArray("titles", names);
    if (desc != null)
      dataMap.putStringArray("artistes", desc);
    if (ids != null)
      dataMap.putLongArray("ids", ids);
    dataMap.putInt("item", item.ordinal());
    return req;
  }

  /**
   * Records the item as the last menu choice before sending, so a track-level request does not use
   * an older state.
   */
  private void sendListMessage(MenuItem item, String[] names, String[] desc, long[] ids) {
    setLastMenuItem(item);
    sendDataItem(buildListMessage(item, names, desc, ids));
  }

  /**
   * Names, statuses and uids are kept index-aligned so an id the watch sends back matches the row
   * it picked.
   */
  private void sendVkItemList(MenuItem item, List<VkProfile> list) {
    final int length = list.size();
    String[] names = new String[length];
    String[] desc = new String[length];
    long[] ids = new long[length];
    for (int i = 0; i < length; i++) {
      final VkProfile profile = (VkProfile) list.get(i);
      names[i] = profile.getName();
      desc[i] = profile.getStatus();
      ids[i] = profile.getUid();
    }
    sendListMessage(item, names, desc, ids);
  }

  /**
   * A null panel means no "panelItem" key is written.
   */
  private void sendVkAudios(MenuItem item, ItemList src, Integer panel) {
    final VkStateData state = new VkStateData(src);
    sendVkAudioState(item, state, panel);
  }

  private void sendVkAudiosState(MenuItem item, VkStateData state) {
    sendVkAudioState(item, state, null);
  }

  private void sendVkAudioState(MenuItem item, VkStateData state, Integer panel) {
    sendVkAudio(item, state, panel, false);
  }

  // The data starts with an 8-byte id followed by the name.
  private void sendVkAudios(MenuItem item, ItemList src, int panel, byte[] data) {
    // data must hold at least eight bytes; any bytes after the id are decoded as the name with the
    // platform default charset.
    final long uid = bytesToLong(data, 0);
    final String name = new String(Arrays.copyOfRange(data, 8, data.length));
    final VkStateData state = new VkStateData(src, name, null, uid, null);
    sendVkAudioState(item, state, panel);
  }

  /**
   * Works only after a VK list whose state is still remembered, such as the album list sent by
   * sendVkAlbums; otherwise the request is ignored.
   */
  private void sendVkPlaylistPage(ItemList src, MenuItem item, MessageEvent messageEvent) {
    if (lastState != null && lastState instanceof VkStateData) {
      VkStateData state = (VkStateData) lastState;
      byte[] data = messageEvent.getData();
      state.list = src;
      // The state is changed in place: the list type switches to the playlist list and the album
      // id from the payload becomes its second id.
      state.secondId = bytesToLong(data, 0);
      sendVkAudioState(item, state, 2);
    }
  }

  /**
   * On success the data item carries titles and artistes; on a loader exception it carries "error"
   * instead, and lastAudios keeps its previous value because the assignment never runs.
   */
  private void sendVkAudio(MenuItem item, VkStateData state, Integer panel, boolean preferPlaying) {
    setLastState(state);
    PutDataMapRequest req = PutDataMapRequest.create("/landaria_audios");
    DataMap dataMap = req.getDataMap();
    dataMap.putInt("item", item.ordinal());
    if (panel != null)
      dataMap.putInt("panelItem", panel.intValue());
    // The current playlist is reused only when preferPlaying is true and VK is the active section.
    if (preferPlaying && ListSection.loadCurrent() == ListSection.VK) {
      lastAudios = PlayingService.playlist;
      putAudioInfo(lastAudios, dataMap);
    } else
      try {
        lastAudios = ru.landaria.player.Tasks.VkStateLoader.fetchItems(state);
        putAudioInfo(lastAudios, dataMap);
      } catch (IOException | JSONException e) {
        dataMap.putString("error", e.getMessage());
      }
    sendDataItem(req);
  }

  private void sendDropboxAudioState(MenuItem item, DropboxStateData state) {
    sendDropboxAudioState(item, state, false);
  }

  /**
   * The current playlist is reused only when asked to and Dropbox is the active section; otherwise
   * the loader builds the list from the state.
   */
  private void sendDropboxAudioState(MenuItem item, DropboxStateData state, boolean preferPlaying) {
    setLastState(state);
    if (preferPlaying && ListSection.loadCurrent() == ListSection.DROPBOX) {
      lastAudios = PlayingService.playlist;
    } else
      lastAudios = ru.landaria.player.Tasks.DropboxLoadTask.loadFromState(state);
    PutDataMapRequest req = PutDataMapRequest.create("/landaria_audios");
    DataMap dataMap = req.getDataMap();
    putAudioInfo(lastAudios, dataMap);
    dataMap.putInt("item", item.ordinal());
    sendDataItem(req);
  }

  /**
   * Errors use the same "/landaria_list" path as lists, so the watch reads "error" in place of the
   * arrays.
   */
  private PutDataMapRequest buildErrorMessage(MenuItem item, String message) {
    PutDataMapRequest req = PutDataMapRequest.create("/landaria_list");
    DataMap dataMap = req.getDataMap();
    dataMap.putInt("item", item.ordinal());
    dataMap.putString("error", message);
    return req;
  }

  private void sendError(MenuItem item, String message) {
    sendDataItem(buildErrorMessage(item, message));
  }

  private static int countTracksInPath(String path) {
    // Counts indexed tracks whose DATA contains path followed by a separator. The aggregate
    // returns exactly one row, 0 when nothing matches.
    Cursor cursor = PlaylistDatabase.getInstance().database.rawQuery("SELECT count(" + MediaStore.Audio.Media.DATA + ") FROM alltracks WHERE " + MediaStore.Audio.Media.DATA + " LIKE ? LIMIT 1", new String[]{"%" + path + "/%"});
    // For example path "/sdcard/Music" matches "/sdcard/Music/a/b.mp3" as well, so tracks at any
    // depth below the folder count; the LIMIT does not change the single aggregate row.
    int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
    cursor.close();
    return result;
  }

  /**
   * Sends the album list for a VK account as names and album ids, or an error item, and always
   * with "panelItem" set to 2.
   */
  private void sendVkAlbums(ItemList label, MenuItem item, MessageEvent messageEvent, boolean fromGroup, boolean isMyAccount) {
    final byte[] data = messageEvent.getData();
    // The own playlist list ignores the payload and uses the logged-in account id; other lists
    // read an 8-byte id followed by the name.
    final long uid = label.equals(ItemList.MyPlaylistsVk) ? VkAccount.getInstance().userId : bytesToLong(data, 0);
    final String name = label.equals(ItemList.MyPlaylistsVk) ? null : new String(Arrays.copyOfRange(data, 8, data.length));
    // This state is what sendVkPlaylistPage later changes in place when an album is picked;
    // lastAudios is cleared because no tracks are sent yet.
    lastState = new VkStateData(label, name, null, uid, null);
    lastAudios = null;
    PutDataMapRequest req;
    try {
      final ArrayList<AudioAlbum> album = ru.landaria.player.Tasks.AlbumLoadTask.loadAlbums(isMyAccount, uid, fromGroup, isMyAccount);
      if (album != null) {
        final int length = album.size();
        String[] albumsNames = new String[length];
        long[] ids = new long[length];
        for (int i = 0; i < length; i++) {
          final AudioAlbum a = album.get(i);
          albumsNames[i] = a.title;
          ids[i] = a.album_id;
        }
        req = buildListMessage(item, albumsNames, null, ids);
      } else
        req = buildErrorMessage(item, ResourceUtils.getString2(R.string.unknown));
    } catch (JSONException | IOException e) {
      req = buildErrorMessage(item, ErrorMessages.getErrorMessage(e));
    }
    // Panel 2 is the same value sendVkPlaylistPage uses when the album's tracks follow.
    req.getDataMap().putInt("panelItem", 2);
    sendDataItem(req);
  }

  /**
   * Drops the item when the client never connected; results of the put are not checked.
   */
  private void sendDataItem(PutDataMapRequest req) {
    if (connected) {
      // A fresh timestamp makes every put differ, since the Data API reports an item only when its
      // contents change.
      req.getDataMap().putLong("timestamp", System.currentTimeMillis());
      AppLog.logInfo("sendData called ! " + req.getUri().getPath());
      Wearable.DataApi.putDataItem(apiClient, req.asPutDataRequest()).setResultCallback(new ResultCallback() {
        @Override
        public void onResult(Result result) {
          onResult((DataApi.DataItemResult) result);
        }

        public void onResult(DataApi.DataItemResult dataItemResult) {
        }
      });
    }
  }

  /**
   * Returns two arrays of equal length, names from column 0 and column 1 ints as Strings; a null
   * or empty cursor gives two empty arrays, and every non-null cursor is closed.
   */
  private static String[][] readCursor(Cursor cursor) {
    final String[] names;
    final String[] albums;
    if (cursor != null && cursor.moveToFirst()) {
      names = new String[cursor.getCount()];
      albums = new String[cursor.getCount()];
      int i = 0;
      do {
        names[i] = cursor.getString(0);
        albums[i] = String.valueOf(cursor.getInt(1));
        ++i;
      } while (cursor.moveToNext());
      cursor.close();
    } else if (cursor != null) {
      cursor.close();
      names = new String[0];
      albums = new String[0];
    } else {
      names = new String[0];
      albums = new String[0];
    }
    return new String[][]{names, albums};
  }

  private void putImage(Bitmap bitmap, DataMap dataMap) {
    if (bitmap != null) {
      dataMap.putAsset("image", bitmapToAsset(bitmap));
    } else {
      // A 1 x 1 ARGB_8888 bitmap stands in for missing art, so the watch always finds an "image"
      // asset.
      Asset asset = bitmapToAsset(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
      dataMap.putAsset("image", asset);
    }
  }

  /**
   * Needs both a finished connection and at least one node id in the set.
   */
  private boolean isWearConnected() {
    return connected && nodes != null && nodes.size() > 0;
  }

  /**
   * Sends the same path and payload to every node id in the set; each send is fire-and-forget.
   */
  private void sendToNodes(String path, byte[] bytes) {
    if (nodes != null && nodes.size() > 0) {
      for (String node : (Set<String>) nodes) {
        Wearable.MessageApi.sendMessage(apiClient, node, path, bytes);
      }
    } else
      AppLog.logWearable("sendMessage nodes == null = ? " + (nodes == null) + " else size = " + 0);
  }
}
