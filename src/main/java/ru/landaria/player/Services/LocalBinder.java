/*
 * Binder carrying the PlayingService instance to clients that bind locally.
 */
package ru.landaria.player.Services;

import android.os.Binder;

public class LocalBinder extends Binder
{
	final PlayingService service;

	public LocalBinder(PlayingService service)
	{
		this.service = service;
	}
}
