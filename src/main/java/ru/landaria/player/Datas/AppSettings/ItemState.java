/*
 * Pairs a fixed int type with a mutable name and selection flag.
 */
package ru.landaria.player.Datas.AppSettings;

public class ItemState {
	public final int type;
	public String name;
	public boolean selected;

	public ItemState(int type) {
		this.type = type;
	}
}
