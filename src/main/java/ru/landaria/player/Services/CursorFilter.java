/*
 * Lets a caller accept or reject rows of a Cursor through two separate checks.
 */
package ru.landaria.player.Services;

import android.database.Cursor;

interface CursorFilter
{
	boolean acceptCursor(Cursor cursor);
	boolean rejectCursor(Cursor cursor);
}
