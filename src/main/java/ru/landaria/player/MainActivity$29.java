/*
 * Background task that rebuilds the marketing dialogs from the JSON that MainActivity$28 saved,
 * then shows them or calls showNoMarketingDialogs. Nothing happens once the activity is gone.
 */
package ru.landaria.player;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;

import ru.landaria.player.Datas.LandariaDialogData;
import ru.landaria.player.Helpers.AppLog;

class MainActivity$29
  extends AsyncTask<Void, Void, ArrayList<LandariaDialogData>>
{
  final MainActivity activity;
  final SharedPreferences preferences;
  
  MainActivity$29(MainActivity activity, SharedPreferences preferences)
  {
    this.activity = activity;
    this.preferences = preferences;
  }
  
  @Override
  protected ArrayList<LandariaDialogData> doInBackground(Void... params)
  {
    return loadSavedDialogs(params);
  }
  
  protected ArrayList<LandariaDialogData> loadSavedDialogs(Void... params)
  {
    // A missing key reads as an empty string, which skips parsing and yields null.
    String json = this.preferences.getString("landaria_dialog_json", "");
    if (!TextUtils.isEmpty(json)) {
      try
      {
        return LandariaDialogData.parseList(json);
      }
      catch (JSONException e)
      {
        AppLog.logError(e);
        // JSON that fails to parse is removed, so later loads go straight to null instead of
        // failing again.
        this.preferences.edit().remove("landaria_dialog_json").commit();
      }
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(ArrayList<LandariaDialogData> dialogs)
  {
    handleResult(dialogs);
  }
  
  protected void handleResult(ArrayList<LandariaDialogData> dialogs)
  {
    super.onPostExecute(dialogs);
    // A null result covers both nothing stored and a parse failure; either one leads to
    // showNoMarketingDialogs.
    if (!this.activity.isActivityGone()) {
      if (dialogs == null) {
        this.activity.showNoMarketingDialogs();
      } else {
        MainActivity.showMarketingDialogs(this.activity, dialogs);
      }
    }
  }
}
