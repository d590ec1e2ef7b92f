/*
 * An IOException subtype with no extra state, so it can be thrown wherever I/O failures are
 * declared and still be caught apart from them.
 */
package ru.landaria.player.vk.api.model;

import java.io.IOException;

public class ValidationException extends IOException {
}
