/*
 * Declares a tracker that accepts or rejects string messages and can be flushed.
 */
package ru.landaria.player.logging;

public interface ErrorTracker {

    void flush();

    boolean accept(String message);

    boolean reject(String message);
}
