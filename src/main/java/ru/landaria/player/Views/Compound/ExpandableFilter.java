/*
 * Tests a CompoundExpandable and returns true when it is accepted.
 */
package ru.landaria.player.Views.Compound;

public interface ExpandableFilter {
    boolean accepts(CompoundExpandable expandable);
}
