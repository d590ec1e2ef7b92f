/*
 * Background task that downloads the marketing dialog list and prefetches images for dialogs not
 * yet dismissed into the files dir. It saves the raw JSON under landaria_dialog_json for
 * MainActivity$29 to reload. On the main thread it then records the check time and shows the
 * dialogs unless skipShow is set. A failed fetch or parse yields null, which leads to
 * showNoMarketingDialogs instead.
 */
package ru.landaria.player;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;

import ru.landaria.player.Activities.LandariaDialogActivity;
import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Datas.LandariaDialogContentData;
import ru.landaria.player.Datas.LandariaDialogData;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.AlbumArtLoader;

class MainActivity$28
  extends AsyncTask<Void, Void, ArrayList<LandariaDialogData>>
{
  final MainActivity activity;
  final SharedPreferences preferences;
  /**
   * When true, the fetched dialogs are only cached and timestamped, not shown.
   */
  final boolean skipShow;
  
  MainActivity$28(MainActivity activity, SharedPreferences preferences, boolean skipShow)
  {
    this.activity = activity;
    this.preferences = preferences;
    this.skipShow = skipShow;
  }
  
  @Override
  protected ArrayList<LandariaDialogData> doInBackground(Void... params)
  {
    return fetchMarketingDialogs(params);
  }
  
  protected ArrayList<LandariaDialogData> fetchMarketingDialogs(Void... params)
  {
    try
    {
      String json = LandariaApi.fetchDialogs(false);
      ArrayList<LandariaDialogData> dialogs = LandariaDialogData.parseList(json);
      File filesDir = this.activity.getFilesDir();
      // Dismissed dialogs stay in the returned list; only their image downloads are skipped.
      Set<Integer> dismissed = LandariaDialogActivity.getDismissedIds();
      Iterator<LandariaDialogData> iterator = dialogs.iterator();
      while (iterator.hasNext())
      {
        LandariaDialogData dialog = iterator.next();
        if (!dismissed.contains(dialog.dialogId))
        {
          LandariaDialogContentData[] contents = dialog.contents;
          int k = contents.length;
          for (int m = 0; m < k; m++)
          {
            LandariaDialogContentData content = contents[m];
            String imageUrl = content.imageUrl;
            if (!TextUtils.isEmpty(imageUrl))
            {
              int n = imageUrl.lastIndexOf('/');
              if (n != -1)
              {
                // The name keeps the leading slash, so for ".../img/a.png" it is "/a.png", and
                // File resolves that under filesDir.
                String fileName = imageUrl.substring(n);
                File file = new File(filesDir, fileName);
                // An existing file is not downloaded again, so URLs whose last segment is the same
                // share one file.
                if (!file.exists()) {
                  try
                  {
                    // A failed image download is ignored so that it does not discard the whole
                    // list.
                    AlbumArtLoader.downloadToFile(imageUrl, file);
                  }
                  catch (Exception ignored) {}
                }
              }
            }
          }
        }
      }
      // Saved only after parsing succeeded; commit() writes synchronously on this background
      // thread.
      this.preferences.edit().putString("landaria_dialog_json", json).commit();
      return dialogs;
    }
    catch (IOException|JSONException e)
    {
      AppLog.logError(e);
    }
    // An IOException or JSONException lands here and makes the result null.
    return null;
  }
  
  @Override
  protected void onPostExecute(ArrayList<LandariaDialogData> dialogs)
  {
    handleResult(dialogs);
  }
  
  protected void handleResult(ArrayList<LandariaDialogData> dialogs)
  {
    // Runs on the main thread because it is called from onPostExecute.
    super.onPostExecute(dialogs);
    if (dialogs == null)
    {
      if (!this.activity.isActivityGone()) {
        this.activity.showNoMarketingDialogs();
      }
    }
    else
    {
      // The check time is stored even when skipShow is set or the activity is gone. A null result
      // leaves it untouched.
      this.preferences.edit().putLong("check_dialog_last_time", System.currentTimeMillis()).apply();
      if ((!this.activity.isActivityGone()) && (!this.skipShow)) {
        MainActivity.showMarketingDialogs(this.activity, dialogs);
      }
    }
  }
}
