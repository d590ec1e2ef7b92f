/*
 * Lists three square image sizes, each with its pixel edge length and a suffix of the form _N-N;
 * for example, MEDIUM has 318 and _318-318.
 */
package ru.landaria.player.vk.api.model.enums;

public enum ImageSize {
    LARGE(1000.0f, "_1000-1000"),
    MEDIUM(318.0f, "_318-318"),
    SMALL(112.0f, "_112-112");

    private final String urlPostfix;
    private float pixelSize;

    ImageSize(float pixelSize, String urlPostfix) {
        this.pixelSize = pixelSize;
        this.urlPostfix = urlPostfix;
    }
}
