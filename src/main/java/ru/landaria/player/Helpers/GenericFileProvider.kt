/*
 * Subclasses the support-library FileProvider without adding or overriding any behaviour.
 */
package ru.landaria.player.Helpers

class GenericFileProvider : android.support.v4.content.FileProvider()
