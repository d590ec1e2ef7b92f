/*
 * Callback that receives a single Object value through onValue.
 */
package ru.landaria.player.Tasks;

public interface ValueListener {
    void onValue(Object result);
}
