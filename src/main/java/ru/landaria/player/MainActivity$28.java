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

/**
 * Downloads the dialog list, caches content files, and stores the raw JSON in preferences.
 * skipShow controls whether the dialogs are shown afterwards.
 */
class MainActivity$28
  extends AsyncTask<Void, Void, ArrayList<LandariaDialogData>>
{
  final MainActivity activity;
  final SharedPreferences preferences;
  final boolean skipShow;
  
  MainActivity$28(MainActivity paramMainActivity, SharedPreferences paramSharedPreferences, boolean paramBoolean)
  {
    this.activity = paramMainActivity;
    this.preferences = paramSharedPreferences;
    this.skipShow = paramBoolean;
  }
  
  @Override
  protected ArrayList<LandariaDialogData> doInBackground(Void... paramVarArgs)
  {
    return fetchMarketingDialogs(paramVarArgs);
  }
  
  protected ArrayList<LandariaDialogData> fetchMarketingDialogs(Void... paramVarArgs)
  {
    try
    {
      String str1 = LandariaApi.fetchDialogs(false);
      ArrayList<LandariaDialogData> localArrayList1 = LandariaDialogData.parseList(str1);
      File localFile = this.activity.getFilesDir();
      Set localSet = LandariaDialogActivity.getDismissedIds();
      Iterator localIterator1 = localArrayList1.iterator();
      while (localIterator1.hasNext())
      {
        LandariaDialogData localMarketingDialogData = (LandariaDialogData)localIterator1.next();
        // Dismissed dialogs are skipped, so their content is never downloaded.
        if (!localSet.contains(localMarketingDialogData.dialogId))
        {
          LandariaDialogContentData[] arrayOfMarketingDialogContentData = localMarketingDialogData.contents;
          int k = arrayOfMarketingDialogContentData.length;
          for (int m = 0; m < k; m++)
          {
            LandariaDialogContentData localMarketingDialogContentData = arrayOfMarketingDialogContentData[m];
            String str2 = localMarketingDialogContentData.imageUrl;
            if (!TextUtils.isEmpty(str2))
            {
              int n = str2.lastIndexOf('/');
              if (n != -1)
              {
                // The substring keeps the leading slash. For example, a URL ending in "/b.png" is
                // stored as b.png in the files directory.
                String str3 = str2.substring(n);
                File localFile1 = new File(localFile, str3);
                // Files already present are not fetched again. A failed download is ignored, so
                // other files and the rest of the list still proceed.
                if (!localFile1.exists()) {
                  try
                  {
                    AlbumArtLoader.downloadToFile(str2, localFile1);
                  }
                  catch (Exception localIOException1) {}
                }
              }
            }
          }
        }
      }
      // The JSON is saved only after the list parsed and the downloads were attempted. commit()
      // blocks, which is acceptable on this background thread.
      this.preferences.edit().putString("landaria_dialog_json", str1).commit();
      return localArrayList1;
    }
    catch (IOException|JSONException localIOException2)
    {
      AppLog.logError(localIOException2);
    }
    // Null means the fetch or parse failed.
    return null;
  }
  
  @Override
  protected void onPostExecute(ArrayList<LandariaDialogData> paramArrayList)
  {
    handleResult(paramArrayList);
  }
  
  protected void handleResult(ArrayList<LandariaDialogData> paramArrayList)
  {
    super.onPostExecute(paramArrayList);
    if (paramArrayList == null)
    {
      if (!this.activity.isActivityGone()) {
        this.activity.showNoMarketingDialogs();
      }
    }
    else
    {
      // The check time is stored on every success, even when skipShow suppresses display.
      this.preferences.edit().putLong("check_dialog_last_time", System.currentTimeMillis()).apply();
      if ((!this.activity.isActivityGone()) && (!this.skipShow)) {
        MainActivity.access$600(this.activity, paramArrayList);
      }
    }
  }
}
