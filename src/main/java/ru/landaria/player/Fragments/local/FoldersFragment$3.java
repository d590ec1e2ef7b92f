package ru.landaria.player.Fragments.local;

import java.io.File;
import java.util.Comparator;

final class FoldersFragment$3
        implements Comparator<File>
{
    @Override
    public int compare(File first, File second)
    {
        return compareNamesDescending(first, second);
    }

    public int compareNamesDescending(File first, File second)
    {
        // The arguments are swapped, so names run Z to A, ignoring case.
        return second.getName().compareToIgnoreCase(first.getName());
    }
}
