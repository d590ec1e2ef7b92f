package ru.landaria.player.Fragments.local;

import java.io.File;
import java.util.Comparator;

final class FoldersFragment$3
        implements Comparator
{
    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareNamesDescending((File)obj, (File)obj1);
    }

    public int compareNamesDescending(File file, File file1)
    {
        // The arguments are swapped, so names run Z to A, ignoring case.
        return file1.getName().compareToIgnoreCase(file.getName());
    }
}
