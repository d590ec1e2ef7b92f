/*
 * The two outcomes of a license check: unlocked or locked.
 */
package ru.landaria.player.Datas.enums;

public enum ResolvedLicense {
    Unlocked,
    Locked
}
