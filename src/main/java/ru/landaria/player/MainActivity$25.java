/*
 * Panel-slide listener that keeps slidingPanel, queuePanel, media scanning and the activity's
 * visuals in step with the slide offset. It toggles sliding, pauses scanning while expanded, fades
 * the background by the offset and fades playback child views as they are covered. slidingEnabled
 * caches the last state pushed, so setSlidingState acts only on changes. onPanelMeasured
 * re-derives all of this from the two panels' expanded flags.
 */
package ru.landaria.player;

import android.view.View;
import android.view.ViewGroup;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.ColorUtils;

class MainActivity$25
  implements com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener
{
  final MainActivity activity;
  /**
   * Starts true; setSlidingState compares against it so repeated calls with the same value touch
   * neither the panel nor the scanner.
   */
  boolean slidingEnabled = true;
  
  MainActivity$25(MainActivity paramMainActivity)
  {
    this.activity = paramMainActivity;
  }
  
  private void applyBackgroundAlpha(float paramFloat)
  {
    if (this.activity.primaryColor != null) {
      // Passes 1 - offset as the factor: offset 0 gives 1.0, 0.25 gives 0.75 and 1 gives 0.
      // Without a primary color the background is left unchanged.
      this.activity.backgroundView.setBackgroundColor(ColorUtils.scaleAlpha(this.activity.primaryColor.intValue(), 1.0F - paramFloat));
    }
  }
  
  private void setSlidingState(boolean paramBoolean)
  {
    if (this.slidingEnabled != paramBoolean)
    {
      this.slidingEnabled = paramBoolean;
      this.activity.slidingPanel.setSlidingEnabled(paramBoolean);
      // Turning sliding off also stops any running scan.
      if ((!paramBoolean) && (this.activity.mediaScanner != null)) {
        this.activity.mediaScanner.stopScan();
      }
    }
  }
  
  // Fades the playback children out as the panel slides over them, hiding fully covered ones
  private void applyChildFade(float paramFloat)
  {
    // Runs only when the activity sets fadeChildren and has a playback fragment. The content view
    // is cast to ViewGroup.
    if ((this.activity.fadeChildren) && (this.activity.playbackFragment != null))
    {
      ViewGroup localViewGroup = (ViewGroup)this.activity.playbackFragment.getContentView();
      if (localViewGroup != null)
      {
        int i = localViewGroup.getChildCount();
        int j = localViewGroup.getHeight();
        // f is how far the edge has moved up from the container's bottom: height 1000 at offset
        // 0.3 gives 700.
        float f = j * (1.0F - paramFloat);
        for (int k = 0; k < i; k++)
        {
          View localView = localViewGroup.getChildAt(k);
          int m = localView.getId();
          // The controls root and the playback background image are never faded.
          if ((m != R.id.rootControls) && (m != R.id.imagePlaybackBackground))
          {
            float f1;
            // End offsets are set directly: at 0 every other child is hidden, and at 1 it is fully
            // shown.
            if (paramFloat == 0.0F) {
              f1 = 0.0F;
            } else if (paramFloat == 1.0F) {
              f1 = 1.0F;
            } else {
              // Example, with container 1000 and a child spanning 200 to 400: f2=800. At offset
              // 0.5, f=500 and f3=-100, so alpha is 1. At 0.3, f=700 and f3=100, so alpha is
              // 1-1.5*100/200=0.25. At 0.1, f=900 exceeds 800, so alpha is 0.
              float f2 = j - localView.getTop();
              float f3 = f - (j - localView.getBottom());
              if (f > f2) {
                f1 = 0.0F;
              } else if (f3 > 0.0F) {
                // Alpha falls 1.5 times faster than coverage, reaching 0 once two thirds of the
                // child is covered, and is clamped at 0.
                f1 = 1.0F - 1.5F * f3 / localView.getHeight();
                if (f1 < 0.0F) {
                  f1 = 0.0F;
                }
              } else {
                f1 = 1.0F;
              }
            }
            localView.setAlpha(f1);
            // Fully transparent children become INVISIBLE (4) and all others VISIBLE (0).
            localView.setVisibility(f1 == 0.0F ? 4 : 0);
          }
        }
      }
    }
  }
  
  @Override
  public void onPanelSlide(View paramView, float paramFloat)
  {
    // While slidingPanel is not expanded, its sliding is enabled and queuePanel is collapsed and
    // locked; the offset is not used.
    if (!this.activity.slidingPanel.isExpanded())
    {
      this.activity.slidingPanel.setSlidingEnabled(true);
      this.activity.queuePanel.collapse();
      this.activity.queuePanel.setSlidingEnabled(false);
    }
    else
    {
      // Sliding counts as enabled only at an offset of exactly 1.
      setSlidingState(paramFloat == 1.0F);
      applyBackgroundAlpha(paramFloat);
      applyChildFade(paramFloat);
    }
  }
  
  @Override
  public void onPanelExpanded(View paramView)
  {
    // Expanded: sliding on, scanning disabled and children fully shown; collapse below does the
    // reverse.
    setSlidingState(true);
    if (this.activity.mediaScanner != null) {
      this.activity.mediaScanner.setScanEnabled(false);
    }
    applyChildFade(1.0F);
  }
  
  @Override
  public void onPanelCollapsed(View paramView)
  {
    setSlidingState(false);
    if (this.activity.mediaScanner != null) {
      this.activity.mediaScanner.setScanEnabled(true);
    }
    applyChildFade(0.0F);
  }
  
  @Override
  public void onPanelAnchored(View paramView) {}
  
  @Override
  public void onPanelMeasured()
  {
    AppLog.logInfo("panel QUEUE onPaneMeasured! playbackExpanded = " + this.activity.slidingPanel.isExpanded() + " queueExpanded = " + this.activity.queuePanel.isExpanded());
    if (this.activity.slidingPanel.isExpanded())
    {
      // Sliding and visuals follow queuePanel. An expanded queue locks sliding and applies 0 to
      // the children and background; a collapsed queue unlocks sliding and applies 1.
      this.activity.slidingPanel.setSlidingEnabled(!this.activity.queuePanel.isExpanded());
      setSlidingState(!this.activity.queuePanel.isExpanded());
      applyChildFade(this.activity.queuePanel.isExpanded() ? 0.0F : 1.0F);
      applyBackgroundAlpha(this.activity.queuePanel.isExpanded() ? 0.0F : 1.0F);
    }
  }
}
