package ru.landaria.player.Helpers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioCue;
import ru.landaria.player.MainActivity;
import ru.landaria.player.utils.TrackFiles;

/**
 * Reads playlist files: M3U/M3U8 and PLS give the tracks they list (files that exist only), a CUE
 * sheet gives one AudioExtendedCue per TRACK. Relative paths are taken from the playlist's folder.
 */
public class PlaylistParser {

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    public static boolean isM3uPlaylist(String path) {
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".m3u") || lower.endsWith(".m3u8");
    }

    public static boolean isPlsPlaylist(String path) {
        return path.toLowerCase(Locale.US).endsWith(".pls");
    }

    /** A playlist that can't be read gives an empty list. M3U8 is UTF-8, the others Cp1251. */
    public static ArrayList parse(File file, Context context) {
        try {
            return parse(file, context, file.getName().toLowerCase(Locale.US).endsWith(".m3u8") ? "UTF-8" : "Cp1251");
        } catch (ParseException e) {
            AppLog.logWarning("playlist: " + file + " " + e.getMessage());
            return new ArrayList();
        }
    }

    public static ArrayList parse(File file, Context context, String charset) throws ParseException {
        List<String> lines = readLines(file, charset);
        String folder = file.getParent();
        String path = file.getPath();
        if (isM3uPlaylist(path))
            return parseM3u(lines, folder);
        if (isPlsPlaylist(path))
            return parsePls(lines, folder);
        if (path.toLowerCase(Locale.US).endsWith(".cue"))
            return parseCue(lines, folder);
        throw new ParseException("not a playlist");
    }

    private static List<String> readLines(File file, String charset) throws ParseException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // a byte order mark before the first line
                if (lines.isEmpty() && line.startsWith("\uFEFF"))
                    line = line.substring(1);
                if (line.length() > 0)
                    lines.add(line);
            }
        } catch (IOException e) {
            throw new ParseException(e.getMessage());
        }
        return lines;
    }

    private static File resolve(String folder, String entry) {
        entry = entry.replace('\\', '/');
        File file = new File(entry);
        return file.isAbsolute() ? file : new File(folder, entry);
    }

    /** "Artist - Title" from an #EXTINF or PLS title; without a dash the whole text is the title. */
    private static Audio createTrack(File file, String info) {
        String artist = "<unknown>";
        String title = TrackFiles.stripExtension(file.getName());
        if (info != null && info.length() > 0) {
            int dash = info.indexOf(" - ");
            if (dash > 0) {
                artist = info.substring(0, dash);
                title = info.substring(dash + 3);
            } else {
                title = info;
            }
        }
        return new Audio(artist, title, file.getPath(), "<unknown>");
    }

    private static ArrayList parseM3u(List<String> lines, String folder) {
        ArrayList tracks = new ArrayList();
        String info = null;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                info = comma < 0 ? null : line.substring(comma + 1).trim();
            } else if (!line.startsWith("#")) {
                File file = resolve(folder, line);
                if (file.exists())
                    tracks.add(createTrack(file, info));
                info = null;
            }
        }
        return tracks;
    }

    private static ArrayList parsePls(List<String> lines, String folder) {
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq < 0)
                continue;
            String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            List<String> target = key.startsWith("file") ? files : key.startsWith("title") ? titles : null;
            if (target == null)
                continue;
            int n;
            try {
                n = Integer.parseInt(key.substring(key.startsWith("file") ? 4 : 5));
            } catch (NumberFormatException e) {
                continue;
            }
            while (target.size() < n)
                target.add(null);
            if (n > 0)
                target.set(n - 1, value);
        }
        ArrayList tracks = new ArrayList();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) == null)
                continue;
            File file = resolve(folder, files.get(i));
            if (file.exists())
                tracks.add(createTrack(file, i < titles.size() ? titles.get(i) : null));
        }
        return tracks;
    }

    /** "mm:ss:ff" (75 frames a second) in whole seconds. */
    private static int parseCueTime(String time) throws ParseException {
        String[] parts = time.split(":");
        try {
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            throw new ParseException("bad index " + time);
        }
    }

    /** The text after the command, without its quotes. */
    private static String cueValue(String line, int commandLength) {
        String value = line.substring(commandLength).trim();
        if (value.startsWith("\"")) {
            int end = value.indexOf('"', 1);
            value = end < 0 ? value.substring(1) : value.substring(1, end);
        }
        return value;
    }

    private static class CueTrack {
        File file;
        int number;
        String title;
        String performer;
        int start = -1;
    }

    private static ArrayList parseCue(List<String> lines, String folder) throws ParseException {
        String albumTitle = "<unknown>";
        String albumPerformer = "<unknown>";
        String genre = "<unknown>";
        File currentFile = null;
        CueTrack track = null;
        List<CueTrack> cueTracks = new ArrayList<>();
        for (String line : lines) {
            String upper = line.toUpperCase(Locale.US);
            if (upper.startsWith("FILE ")) {
                String name = cueValue(line, 5);
                // FILE "name.flac" WAVE: without quotes the type word is dropped
                if (!line.substring(5).trim().startsWith("\"") && name.lastIndexOf(' ') > 0)
                    name = name.substring(0, name.lastIndexOf(' '));
                currentFile = resolve(folder, name);
            } else if (upper.startsWith("TRACK ")) {
                track = new CueTrack();
                track.file = currentFile;
                String[] parts = line.split("\\s+");
                try {
                    track.number = Integer.parseInt(parts[1]);
                } catch (RuntimeException e) {
                    throw new ParseException("bad track " + line);
                }
                cueTracks.add(track);
            } else if (upper.startsWith("TITLE ")) {
                if (track == null) albumTitle = cueValue(line, 6);
                else track.title = cueValue(line, 6);
            } else if (upper.startsWith("PERFORMER ")) {
                if (track == null) albumPerformer = cueValue(line, 10);
                else track.performer = cueValue(line, 10);
            } else if (upper.startsWith("REM GENRE ")) {
                genre = cueValue(line, 10);
            } else if (upper.startsWith("INDEX 01 ") && track != null) {
                track.start = parseCueTime(line.substring(9).trim());
            }
        }
        if (cueTracks.isEmpty())
            throw new ParseException("no tracks");

        ArrayList result = new ArrayList();
        for (int i = 0; i < cueTracks.size(); i++) {
            CueTrack cue = cueTracks.get(i);
            if (cue.file == null || !cue.file.exists() || cue.start < 0)
                continue;
            // the next track of the same file ends this one; the last one runs to the end (0)
            int end = 0;
            if (i + 1 < cueTracks.size() && cue.file.equals(cueTracks.get(i + 1).file))
                end = Math.max(cueTracks.get(i + 1).start, 0);
            int[] numbers = MainActivity.readIntTags(cue.file.getPath());
            AudioCue.AudioExtendedCue audio = new AudioCue.AudioExtendedCue(
                    cue.performer != null ? cue.performer : albumPerformer,
                    cue.title != null ? cue.title : "Track " + cue.number,
                    cue.file.getPath(), albumTitle, cue.start, end, cue.number,
                    (int) (cue.file.lastModified() / 1000));
            audio.setComposer(genre);
            audio.setDuration(numbers[2]);
            audio.setBitrate(numbers[3]);
            result.add(audio);
        }
        if (result.isEmpty())
            throw new ParseException("no playable tracks");
        return result;
    }
}
