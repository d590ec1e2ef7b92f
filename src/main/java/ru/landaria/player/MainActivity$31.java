/*
 * Lookup tables that map the ordinals of ThemeData$PriceType, ItemList and ListSection constants
 * to case numbers starting at 1, so table[value.ordinal()] turns an enum value into a fixed small
 * number. Constants that are not listed keep the array default of 0. Each assignment sits in its
 * own try block that catches NoSuchFieldError, so if a named constant is absent at run time, only
 * its entry is skipped and the others are still filled.
 */
package ru.landaria.player;

import ru.landaria.player.Datas.ThemeData$PriceType;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.enums.ListSection;

class MainActivity$31
{
  /**
   * Sized to the enum's constant count, so every ordinal is a valid index. free, paid and
   * forPaidPlayer map to 1, 2 and 3.
   */
  static final int[] $SwitchMap$ru$landaria$player$Datas$ThemeData$PriceType = new int[ThemeData$PriceType.values().length];
  /**
   * Left unassigned here and created inside the static block, after the PriceType entries are
   * filled.
   */
  static final int[] $SwitchMap$ru$landaria$player$Datas$enums$ItemList;
  static final int[] $SwitchMap$ru$landaria$player$Datas$enums$ListSection;
  
  static
  {
    try
    {
      $SwitchMap$ru$landaria$player$Datas$ThemeData$PriceType[ThemeData$PriceType.free.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$ThemeData$PriceType[ThemeData$PriceType.paid.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$ThemeData$PriceType[ThemeData$PriceType.forPaidPlayer.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    // Sized to ItemList's constant count. Fourteen constants get numbers: the three Dropbox lists
    // get 1 to 3, Folders gets 4, and the Vk lists get 5 to 14 in the order written.
    $SwitchMap$ru$landaria$player$Datas$enums$ItemList = new int[ItemList.values().length];
    try
    {
      // Each number depends only on its position in this block, not on the constant's ordinal. So
      // reordering ItemList's constants keeps the same numbers, while reordering these assignments
      // changes them.
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.DropboxFolders.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.DropboxPlaylist.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.DropboxSaved.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.Folders.ordinal()] = 4;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.GroupsWallVk.ordinal()] = 5;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.GroupsSavedVk.ordinal()] = 6;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.GroupsMusicVk.ordinal()] = 7;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.FriendsSavedVk.ordinal()] = 8;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.FriendsWallVk.ordinal()] = 9;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.FriendsMusicVk.ordinal()] = 10;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.MyWallVk.ordinal()] = 11;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.MySavedVk.ordinal()] = 12;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.MyMusicVk.ordinal()] = 13;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ItemList[ItemList.SearchVk.ordinal()] = 14;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    // Only VK and DROPBOX get numbers, 1 and 2; for example, table[VK.ordinal()] reads 1 and any
    // other section reads 0.
    $SwitchMap$ru$landaria$player$Datas$enums$ListSection = new int[ListSection.values().length];
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ListSection[ListSection.VK.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
    try
    {
      $SwitchMap$ru$landaria$player$Datas$enums$ListSection[ListSection.DROPBOX.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError) {}
  }
}
