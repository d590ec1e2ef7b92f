package ru.landaria.player.Helpers;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import ru.landaria.player.Datas.Audio;

/**
 * Writes what an internet stream downloads to its file; BASS calls it with each block and with
 * null at the end of the download.
 */
class ChannelOwner implements BASS.DOWNLOADPROC {
    private final File file;
    private final FileChannel fileChannel;
    private final String path;
    private final Audio audio;
    private final PlayerListener listener;
    private BassChannel channel;

    ChannelOwner(File file, FileChannel fileChannel, BassChannel channel, String path, Audio audio,
                 PlayerListener listener) {
        this.file = file;
        this.fileChannel = fileChannel;
        this.channel = channel;
        this.path = path;
        this.audio = audio;
        this.listener = listener;
    }

    void setChannel(BassChannel channel) {
        this.channel = channel;
    }

    /**
     * A gapless channel took over the stream this owner writes.
     */
    void attachChannel(BassChannel channel) {
        this.channel = channel;
    }

    @Override
    public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        try {
            if (buffer == null) {
                fileChannel.close();
                if (channel != null)
                    channel.markEnded();
                AppLog.logInfo("download of " + audio + " to " + path + " done");
            } else {
                buffer.limit(length);
                fileChannel.write(buffer);
            }
        } catch (IOException e) {
            file.delete();
            if (listener != null)
                listener.onError(e.getMessage());
        }
    }
}
