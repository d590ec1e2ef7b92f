/*
 * Shows the manager's dialog on the first resume after showBannerOnResume is set. The flag is
 * cleared first, so the request is used up even when a null or Locked license skips the dialog.
 */
package ru.landaria.player.Helpers

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import ru.landaria.player.App
import ru.landaria.player.Datas.enums.ResolvedLicense

class MarketingDialogManagerLifecycleObserver(private val manager: MarketingDialogManager) : GenericLifecycleObserver {
    override fun onStateChanged(lifecycleOwner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME && manager.showBannerOnResume) {
            manager.showBannerOnResume = false
            val license = App.get().resolvedLicense()
            if (license != null && license != ResolvedLicense.Locked)
                manager.showDialog(App.settings())
        }
    }
}
