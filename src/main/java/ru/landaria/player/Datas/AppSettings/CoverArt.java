package ru.landaria.player.Datas.AppSettings;

import android.graphics.Bitmap;

public class CoverArt {
	public final Bitmap bitmap;
	public int refCount;
	public final int position;
	public final String path;

	public CoverArt(Bitmap bitmap, int position, String path) {
		this.bitmap = bitmap;
		this.position = position;
		this.path = path;
		// Starts at one reference. bitmap, position and path never change.
		refCount = 1;
	}
}
