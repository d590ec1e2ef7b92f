package ru.landaria.player.Fragments.local;

import java.io.File;
import java.util.Comparator;

final class FoldersFragment$2
        implements Comparator<File>
{
    @Override
    public int compare(File first, File second)
    {
        return compareNames(first, second);
    }

    public int compareNames(File first, File second)
    {
        // Ascending and case-insensitive, so "Music" and "music" compare equal.
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
