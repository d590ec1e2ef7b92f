package ru.landaria.player.Datas.items;

import ru.landaria.player.Datas.enums.Loop;

/**
 * A row of the loop dialog. title and subtitleRes are string resources, iconRes an attribute; a
 * subtitleRes of 0 means no subtitle.
 */
public class LoopItem {
    public final Loop loop;
    public final int iconRes;
    public final int title;
    public final int subtitleRes;

    public LoopItem(Loop loop, int iconRes, int title, int subtitleRes) {
        this.loop = loop;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitleRes = subtitleRes;
    }
}
