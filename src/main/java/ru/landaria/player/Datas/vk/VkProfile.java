/*
 * Minimal profile view: display name, status text and numeric user id.
 */
package ru.landaria.player.Datas.vk;

public interface VkProfile {
    String getName();

    String getStatus();

    long getUid();
}
