package ru.landaria.player.Datas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track covering a time range of a file, from a cue sheet. An end time of 0 means the range
 * runs to the end of the file.
 */
public class AudioCue extends Audio {
    private static final long serialVersionUID = 2L;

    private int timeStart;
    private int timeEnd;

    public AudioCue(String artist, String title, String path, String album, int timeStart,
                    int timeEnd) {
        super(artist, title, path, album);
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    public int getTimeStart() {
        return timeStart;
    }

    public int getTimeEnd() {
        return timeEnd;
    }

    /**
     * Audio's check plus the two time bounds.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;

        AudioCue audioCue = (AudioCue) o;

        return timeStart == audioCue.timeStart && timeEnd == audioCue.timeEnd;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + timeStart;
        result = 31 * result + timeEnd;
        return result;
    }

    @Override
    public String toString() {
        return "AudioCue{" +
                "timeStart=" + timeStart +
                ", timeEnd=" + timeEnd +
                "} " + super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(timeStart);
        dest.writeInt(timeEnd);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AudioCue createFromParcel(Parcel source) {
            return new AudioCue(source);
        }

        public AudioCue[] newArray(int size) {
            return new AudioCue[size];
        }
    };

    protected AudioCue(Parcel in) {
        super(in);
        timeStart = in.readInt();
        timeEnd = in.readInt();
    }

    /**
     * A cue track as read from the sheet, with its track number and the date the file was added
     * (as stored in the "date_added" column).
     */
    public static class AudioExtendedCue extends AudioCue {
        private static final long serialVersionUID = 2L;

        private int track;
        private int dateAdded;

        public AudioExtendedCue(String artist, String title, String path, String album,
                                int timeStart, int timeEnd, int track, int dateAdded) {
            super(artist, title, path, album, timeStart, timeEnd);
            this.track = track;
            this.dateAdded = dateAdded;
        }

        public int getTrack() {
            return track;
        }

        public int getDateAdded() {
            return dateAdded;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(track);
            dest.writeInt(dateAdded);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public AudioExtendedCue createFromParcel(Parcel source) {
                return new AudioExtendedCue(source);
            }

            public AudioExtendedCue[] newArray(int size) {
                return new AudioExtendedCue[size];
            }
        };

        protected AudioExtendedCue(Parcel in) {
            super(in);
            track = in.readInt();
            dateAdded = in.readInt();
        }
    }
}
