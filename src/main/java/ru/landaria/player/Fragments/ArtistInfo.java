/*
 * Plain row data for one artist: title, subtitle and track count.
 */
package ru.landaria.player.Fragments;

public class ArtistInfo {
    public String title;
    public String subtitle;
    public int trackCount;
}
