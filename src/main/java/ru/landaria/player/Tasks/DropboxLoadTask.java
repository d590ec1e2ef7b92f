/*
 * Loads cached Dropbox track lists from the local database, choosing saved tracks, a named
 * playlist or a folder by an ItemList value. It can be called statically or run as a background
 * task whose first parameter is the ItemList and whose optional second parameter is the title.
 */
package ru.landaria.player.Tasks;

import android.content.Context;

import java.util.ArrayList;

import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.states.DropboxStateData;
import ru.landaria.player.Helpers.PlayerDatabase;

public class DropboxLoadTask extends ContextTask {

   // Loads directly, bypassing the base class's error handling
   @Override
   public Object doInBackground(Object[] params) {
      // So any exception from loadList, such as the IllegalArgumentException for an unsupported
      // list, is not turned into errorMessage.
      return loadFromParams(params);
   }

   public DropboxLoadTask(Context context) {
      super(context);
   }

   public static ArrayList loadFromState(DropboxStateData data) {
      return loadList(data.list, data.title);
   }

   public static ArrayList loadList(ItemList list, String title) {
      PlayerDatabase db = PlayerDatabase.getInstance();
      switch (list) {
         case DropboxSaved:
            return db.getDropboxCachedAudios();
         case DropboxPlaylist:
            return db.getDropboxPlaylistAudios(title);
         case DropboxFolders:
            // A null folder title means the root folder "/".
            return db.getDropboxFolderAudios(title == null ? "/" : title);
         default:
            throw new IllegalArgumentException("Unknown item passed " + list.toString());
      }
   }

   public ArrayList loadFromParams(Object... params) {
      // Null params, or a first parameter that is not an ItemList, give null. A second parameter,
      // if present, must be a String or null.
      if (params == null || !(params[0] instanceof ItemList)) return null;
      String title = params.length >= 2 ? (String) params[1] : null;
      return loadList((ItemList) params[0], title);
   }
}
