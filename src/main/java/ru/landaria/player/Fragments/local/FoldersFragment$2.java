package ru.landaria.player.Fragments.local;

import java.io.File;
import java.util.Comparator;

final class FoldersFragment$2
        implements Comparator
{
    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareNames((File)obj, (File)obj1);
    }

    public int compareNames(File file, File file1)
    {
        // Ascending and case-insensitive, so "Music" and "music" compare equal.
        return file.getName().compareToIgnoreCase(file1.getName());
    }
}
