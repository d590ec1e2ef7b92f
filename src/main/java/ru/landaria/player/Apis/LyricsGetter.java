package ru.landaria.player.Apis;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.landaria.player.Helpers.PlayerDatabase;

/**
 * Searches lyrics off the main thread for LyricsDialog when no VK account is signed in, through
 * VkApi.searchLyrics, and saves what it finds under the original query as the signed-in path does.
 * One search at a time: a new search or cancel drops the result of the one before.
 */
public class LyricsGetter {
    private final LyricsCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int searchNumber;

    public LyricsGetter(LyricsCallback callback) {
        this.callback = callback;
    }

    public synchronized void startLyricsSearch(final String request, final String searchQuery) {
        final int number = ++searchNumber;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HashMap map = new LinkedHashMap(VkApi.getInstance().searchLyrics(request));
                    if (map.size() > 0)
                        PlayerDatabase.getInstance().saveLyrics(map, searchQuery);
                    deliver(number, new Runnable() {
                        @Override
                        public void run() {
                            callback.onLyricsLoaded(map);
                        }
                    });
                } catch (final Exception e) {
                    deliver(number, new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    public synchronized void cancel() {
        searchNumber++;
    }

    private void deliver(final int number, final Runnable result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LyricsGetter.this) {
                    if (number != searchNumber) return;
                }
                result.run();
            }
        });
    }
}
