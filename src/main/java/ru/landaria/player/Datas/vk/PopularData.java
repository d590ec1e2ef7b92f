package ru.landaria.player.Datas.vk;

import java.util.ArrayList;

/**
 * A genre of VK's popular audio list: its title and the VK genre id the popular request takes.
 * The watch offers the same titles in the same order (MainWearActivity.GENRES).
 */
public class PopularData {
    private static final String[] TITLES = {"Rock", "Pop", "Rap & Hip-Hop", "Easy Listening",
            "Dance & House", "Instrumental", "Metal", "Alternative", "Dubstep", "Jazz & Blues",
            "Drum & Bass", "Trance", "Chanson", "Ethnic", "Acoustic & Vocal", "Reggae", "Classical",
            "Indie Pop", "Speech", "Electropop & Disco", "Other"};
    private static final long[] IDS = {1, 2, 3, 4, 5, 6, 7, 21, 8, 1001, 10, 11, 12, 13, 14, 15, 16,
            17, 19, 22, 18};

    private final String title;
    private final Long id;

    private PopularData(String title, Long id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public Long getId() {
        return id;
    }

    public static ArrayList<PopularData> loadAll() {
        ArrayList<PopularData> all = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            all.add(new PopularData(TITLES[i], IDS[i]));
        }
        return all;
    }

    /** The genre id of a title, or null for a title that is no genre. */
    public static Long getGenreId(String title) {
        for (int i = 0; i < TITLES.length; i++) {
            if (TITLES[i].equals(title)) {
                return IDS[i];
            }
        }
        return null;
    }
}
