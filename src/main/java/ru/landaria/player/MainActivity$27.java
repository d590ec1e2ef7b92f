/*
 * Ad listener for the AdMob banner. It logs each callback, records bannerShow and bannerClick
 * campaign events, and sets the activity's bannerView to either adView or a fallback banner. Load
 * results are ignored once the activity is gone.
 */
package ru.landaria.player;

import com.google.android.gms.ads.AdListener;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.analytics.events.CampaignEvent;

class MainActivity$27
  extends AdListener
{
  final MainActivity activity;
  
  MainActivity$27(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onAdFailedToLoad(int errorCode)
  {
    AppLog.logInfo("admob banner: onAdFailedToLoad: errorCode = " + errorCode);
    if (!this.activity.isActivityGone())
    {
      // On failure, an adView that is showing is removed and replaced by the fallback. Another
      // banner that is already showing is kept and gets no fallback. With no banner at all, the
      // fallback is shown.
      if (this.activity.adView == this.activity.bannerView) {
        this.activity.bannerContainer.removeView(this.activity.bannerView);
      } else if (this.activity.bannerView != null) {
        return;
      }
      this.activity.showFallbackBanner();
    }
  }
  
  @Override
  public void onAdOpened()
  {
    AppLog.logInfo("admob banner: onAdOpened");
  }
  
  @Override
  public void onAdLoaded()
  {
    AppLog.logInfo("admob banner: onAdLoaded");
    if (!this.activity.isActivityGone())
    {
      App.getThemeHelper().trackEvent(new CampaignEvent("bannerShow", false, "list"));
      if (this.activity.bannerView != null)
      {
        // On load, an adView that is already showing is left as is, and any other banner is
        // removed before adView takes its place.
        if (this.activity.bannerView == this.activity.adView) {
          return;
        }
        this.activity.bannerContainer.removeView(this.activity.bannerView);
      }
      this.activity.bannerView = this.activity.adView;
      // adView is added only when it has no parent, because Android rejects adding a view that
      // already has a parent.
      if (this.activity.adView.getParent() == null) {
        MainActivity.addBanner(this.activity, this.activity.bannerView, this.activity.getBannerLayoutParams());
      }
    }
  }
  
  @Override
  public void onAdLeftApplication()
  {
    AppLog.logInfo("admob banner: onAdLeftApplication");
    App.getThemeHelper().trackEvent(new CampaignEvent("bannerClick", false, "list"));
  }
}
