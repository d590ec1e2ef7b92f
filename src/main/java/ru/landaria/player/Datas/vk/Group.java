package ru.landaria.player.Datas.vk;

import java.io.Serializable;

/**
 * A VK group of the user's list; the list is kept on disk with ObjectFileStore.
 */
public class Group implements Serializable {
    private static final long serialVersionUID = 1;

    public long gid;
    public String name;
    public String status;
    public String photo_big;
}
