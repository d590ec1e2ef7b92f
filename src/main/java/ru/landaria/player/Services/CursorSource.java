/*
 * Supplies a Cursor on demand to code that reads rows.
 */
package ru.landaria.player.Services;

import android.database.Cursor;

interface CursorSource
{
	Cursor getCursor();
}
