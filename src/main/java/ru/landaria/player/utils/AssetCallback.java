package ru.landaria.player.utils;

import java.io.InputStream;

/**
 * Result of {@link MediaUtils#fetchAsset}: the asset's stream, or a failed fetch.
 */
public interface AssetCallback {
    void onSuccess(InputStream stream);

    void onFailure();
}
