package ru.landaria.player.Datas;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.landaria.player.App;
import ru.landaria.player.utils.TrackFiles;

/**
 * One queued download for DownloadingService. state: 0 queued, 1 loading, 2 paused, 3 failed,
 * 4 done. The bytes go to file; DownloadingService.finishSave moves them to localPath.
 */
public class DownloadData implements Parcelable {
    /** The Dropbox file server's address (the "dropbox_server" setting) when none is set. */
    public static final String DEFAULT_DROPBOX_SERVER = "http://localhost:8089/";

    public volatile int state;
    public String localPath;
    public String displayName;
    public volatile long loadedBytes;
    public volatile long totalBytes;
    public Audio audio;
    public int sourceType;
    public File file;
    public String folder;
    public boolean cacheable;
    private volatile DownloadListener listener;
    private volatile Thread loader;

    /** A Dropbox track saved as name at path; with noExt it lands there without its extension. */
    public DownloadData(Audio audio, String path, String name, int listOrdinal, String title, boolean noExt) {
        this.audio = audio;
        this.localPath = path;
        this.displayName = name;
        this.sourceType = listOrdinal;
        this.folder = title;
        this.file = toFile(path, noExt);
    }

    /** A VK track for the cache (cacheable) or the download folder, coming from the list listOrdinal. */
    public DownloadData(Audio audio, boolean cacheable, int listOrdinal, String title) {
        this.audio = audio;
        this.cacheable = cacheable;
        this.sourceType = listOrdinal;
        this.folder = title;
        this.localPath = TrackFiles.buildTrackPath(audio, true, cacheable);
        this.displayName = audio.getArtist() + " - " + audio.getTitle();
        this.file = toFile(localPath, cacheable);
    }

    /** The file a stream for path is written to: path itself, or a temporary one beside it. */
    public static File toFile(String path, boolean temporary) {
        return new File(temporary ? path + ".tmp" : path);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public synchronized void startLoading() {
        if (loader != null)
            return;
        state = 1;
        notifyState();
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load(Thread.currentThread());
            }
        });
        loader.start();
    }

    public synchronized void pause() {
        if (loader == null)
            return;
        loader.interrupt();
        loader = null;
        state = 2;
        notifyState();
    }

    public void deleteFile() {
        file.delete();
    }

    String sourceUrl() {
        if (audio instanceof AudioDropBox) {
            String base = App.getPreferences().getString("dropbox_server", DEFAULT_DROPBOX_SERVER);
            return Uri.parse(base).buildUpon().appendEncodedPath("files")
                    .appendQueryParameter("path", ((AudioDropBox) audio).getDropboxPath()).build().toString();
        }
        return audio.getPath();
    }

    /** Continues from the bytes already in file, so a paused download resumes. */
    void load(Thread self) {
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            long have = file.length();
            connection = (HttpURLConnection) new URL(sourceUrl()).openConnection();
            if (have > 0)
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("HTTP " + code);
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long loaded = append ? have : 0;
            long length = contentLength(connection);
            long total = length < 0 ? -1 : loaded + length;
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (self.isInterrupted())
                        return;
                    synchronized (this) {
                        if (loader != self)
                            return;
                        out.write(buffer, 0, n);
                    }
                    loaded += n;
                    loadedBytes = loaded;
                    totalBytes = total;
                    DownloadListener l = listener;
                    if (l != null)
                        l.onProgress(total, loaded);
                }
            } finally {
                out.close();
                in.close();
            }
            finish(self, 4);
        } catch (IOException e) {
            finish(self, 3);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length").trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private void finish(Thread self, int result) {
        synchronized (this) {
            if (loader != self)
                return;
            loader = null;
            state = result;
        }
        notifyState();
    }

    private void notifyState() {
        DownloadListener l = listener;
        if (l != null)
            l.onStateChanged(state, this);
    }

    protected DownloadData(Parcel in) {
        state = in.readInt();
        localPath = in.readString();
        displayName = in.readString();
        loadedBytes = in.readLong();
        totalBytes = in.readLong();
        audio = in.readParcelable(Audio.class.getClassLoader());
        sourceType = in.readInt();
        file = new File(in.readString());
        folder = in.readString();
        cacheable = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeString(localPath);
        dest.writeString(displayName);
        dest.writeLong(loadedBytes);
        dest.writeLong(totalBytes);
        dest.writeParcelable(audio, flags);
        dest.writeInt(sourceType);
        dest.writeString(file.getPath());
        dest.writeString(folder);
        dest.writeInt(cacheable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DownloadData> CREATOR = new Parcelable.Creator<DownloadData>() {
        public DownloadData createFromParcel(Parcel source) {
            return new DownloadData(source);
        }

        public DownloadData[] newArray(int size) {
            return new DownloadData[size];
        }
    };
}
