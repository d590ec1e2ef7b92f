package ru.landaria.player.Datas.AppSettings;

import android.graphics.Bitmap;

public class CoverArt {
	public final Bitmap bitmap;
	public int refCount;
	public final int color;
	public final String path;

	public CoverArt(Bitmap bitmap, int color, String path) {
		this.bitmap = bitmap;
		this.color = color;
		this.path = path;
		// Starts at one reference. bitmap, color and path never change.
		refCount = 1;
	}
}
