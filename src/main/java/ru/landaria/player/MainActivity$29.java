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
  
  MainActivity$29(MainActivity paramMainActivity, SharedPreferences paramSharedPreferences)
  {
    this.activity = paramMainActivity;
    this.preferences = paramSharedPreferences;
  }
  
  @Override
  protected ArrayList<LandariaDialogData> doInBackground(Void... paramVarArgs)
  {
    return loadSavedDialogs(paramVarArgs);
  }
  
  /**
   * Reads the cached list. An empty cache gives null.
   */
  protected ArrayList<LandariaDialogData> loadSavedDialogs(Void... paramVarArgs)
  {
    String str = this.preferences.getString("landaria_dialog_json", "");
    if (!TextUtils.isEmpty(str)) {
      try
      {
        return LandariaDialogData.parseList(str);
      }
      catch (JSONException localJSONException)
      {
        AppLog.logError(localJSONException);
        // JSON that cannot be parsed is removed, so later loads do not fail on it again.
        this.preferences.edit().remove("landaria_dialog_json").commit();
      }
    }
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
    // Nothing is shown once the activity is finishing. Otherwise null shows the "no dialogs" state
    // and a list is passed on.
    if (!this.activity.isActivityGone()) {
      if (paramArrayList == null) {
        this.activity.showNoMarketingDialogs();
      } else {
        MainActivity.access$600(this.activity, paramArrayList);
      }
    }
  }
}
