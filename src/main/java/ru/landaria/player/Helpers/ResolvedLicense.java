/*
 * Lists three license states: Trial, Unlocked and Locked.
 */
package ru.landaria.player.Helpers;

public enum ResolvedLicense
{
    Trial,
    Unlocked,
    Locked
}
