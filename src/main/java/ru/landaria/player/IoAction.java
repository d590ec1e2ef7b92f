/*
 * Single-method action whose execute may fail with a checked IOException.
 */
package ru.landaria.player;

import java.io.IOException;

public interface IoAction {
    void execute() throws IOException;
}
