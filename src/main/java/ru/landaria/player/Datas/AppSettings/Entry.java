/*
 * Holds a title and a checked flag, both of them mutable.
 */
package ru.landaria.player.Datas.AppSettings;

public class Entry {
	public String title;
	public boolean checked;
}
