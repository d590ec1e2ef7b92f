/*
 * Callback that receives an operation's result as a plain Object.
 */
package ru.landaria.player.Tasks;

public interface ResultListener {
    void onResult(Object result);
}
