package ru.landaria.player.Datas.vk;

import java.util.ArrayList;

/**
 * A genre of VK's popular audio list: its title and the genre id the list is asked for by.
 */
public class PopularData {
    private static final long[] IDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 1001};
    private static final String[] TITLES = {"All", "Rock", "Pop", "Rap & Hip-Hop", "Easy Listening",
            "Dance & House", "Instrumental", "Metal", "Dubstep", "Drum & Bass", "Trance", "Chanson", "Ethnic",
            "Acoustic & Vocal", "Reggae", "Classical", "Indie Pop", "Other", "Speech", "Alternative",
            "Electropop & Disco", "Jazz & Blues"};

    private final long id;
    private final String title;

    public PopularData(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public static ArrayList<PopularData> getAll() {
        ArrayList<PopularData> list = new ArrayList<>();
        for (int i = 0; i < IDS.length; i++)
            list.add(new PopularData(IDS[i], TITLES[i]));
        return list;
    }

    public static ArrayList<PopularData> loadAll() {
        return getAll();
    }

    /** The id of the genre titled title, or null when no genre has that title. */
    public static Long getGenreId(String title) {
        for (int i = 0; i < TITLES.length; i++)
            if (TITLES[i].equals(title))
                return IDS[i];
        return null;
    }
}
