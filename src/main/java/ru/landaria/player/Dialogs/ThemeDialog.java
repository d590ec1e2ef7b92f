/*
 * Theme picker that lists the two built-in themes, the skins found in installed packages and four
 * known skins that may not be installed, with the current theme marked as selected. onViewCreated
 * builds the list and the adapter, and onPackageFound turns each found package into one or more
 * entries by reading its resource arrays. A click does one of several things: it applies a free
 * installed theme through the selection listener, starts a purchase or license check, opens the
 * player's page with an update toast, or sends the user to the store or the site to get the skin.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Datas.PackageData.Availability;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Helpers.analytics.events.DialogEvent;
import ru.landaria.player.Helpers.analytics.events.ThemePurchaseEvent;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ObjectUtils;
import ru.landaria.player.utils.PackageUtils;
import ru.landaria.player.utils.ToastUtils;

public final class ThemeDialog extends BasePackageDialog {
	private ThemeSelectionListener selectListener;
	private ThemeListAdapter skinAdapter;
	
	/**
	 * When the player itself came from the Play Store, this opens the developer's store listing
	 * and logs the click. If no app can handle the intent, the click does nothing. Otherwise a
	 * popup offers the site and store choices.
	 */
	private final View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (PackageUtils.isInstalledFromPlayStore(getActivity(), App.getInstance().getPackageName())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
							IntentUtils.buildMarketUrl(true, "pub: Example Developer", true))));
					App.getThemeHelper().trackEvent(new ThemePurchaseEvent(getAnalyticsTag(),
							"clickAllThemes", null, source, "site_or_gp_picker"));
				} catch (ActivityNotFoundException ignored) {}
				return;
			}
			showPopupMenu("clickAllThemes", "player.example/themes", v, null,
					"clickAllThemes", IntentUtils.buildMarketUrl(true, "pub: Example Developer", true));
		}
	};

	public static ThemeDialog newInstance(String src) {
		App.getThemeHelper().trackEvent(new DialogEvent("themeDialogShow", src));
		ThemeDialog d = new ThemeDialog();
		attachSource(src, d);
		return d;
	}
	
	public void setSelectListener(ThemeSelectionListener l) {
		selectListener = l;
	}
	
	public static boolean isPackageCompatible(PackageInfo p) {
		return isSkinVersionOk(p.packageName, p.versionCode);
	}
	
	/**
	 * Minimum version codes for the four known skins; codes of 10000 or more are first reduced
	 * with parseVersionSuffix. Any other package passes. For example, redline with code 13 fails
	 * and with code 14 passes.
	 */
	public static boolean isSkinVersionOk(String packageName, int versionCode) {
		if (versionCode >= 10000) {
			versionCode = parseVersionSuffix(versionCode, 3);
		}
		switch (packageName) {
			case "ru.landaria.player.skin.material":
				return versionCode >= 20;
			case "ru.landaria.player.skin.redline":
				return versionCode >= 14;
			case "ru.landaria.player.skin.exoblur":
				return versionCode >= 11;
			case "ru.landaria.player.skin.thegrand":
				return versionCode >= 1;
		}
		return true;
	}
	
	/** The player's site, where the app and its skins are also sold. */
	public static String siteUrl() {
		return "http://player.example";
	}

	public static void openSkinPage(Activity activity) {
		if (PackageUtils.isInstalledFromPlayStore(activity, App.getInstance().getPackageName())) {
			IntentUtils.openPlayStoreApp(activity, App.getInstance().getPackageName(), true);
		} else {
			IntentUtils.openUrl(activity, "player.example", true);
		}
	}
	
	/**
	 * Returns true when isWorksFromBuild rejects the package, after opening the player's page and
	 * showing an update toast; false means the caller may go on with the skin.
	 */
	public static boolean showUpdateIfMissing(Activity activity, String packageName) {
		if (isWorksFromBuild(packageName, activity)) {
			return false;
		}
		openSkinPage(activity);
		ToastUtils.showLongRes(R.string.update_landaria_theme);
		return true;
	}
	
	@Override
	public void onPackageFound(PackageInfo pi) {
		String packageName = pi.packageName;
		// Flat skin is built into the player
		if ("ru.landaria.player.skin.flat".equals(packageName)) return;
		// A package that cannot be resolved throws NameNotFoundException before any entry is
		// added, and is skipped.
		try {
			PackageManager pm = getActivity().getPackageManager();
			Resources r = pm.getResourcesForApplication(packageName);
			// getIdentifier returns 0 for a missing resource, so a zero id means the package lacks
			// that array.
			int skinsResId = r.getIdentifier("landaria_skins", "array", packageName);
			int namesResId = r.getIdentifier("landaria_skin_names", "array", packageName);
			int iconsResId = r.getIdentifier("landaria_skin_icons", "array", packageName);
			

			// A package with both arrays and a compatible version gives one Installed entry per
			// skin; any other package gets a single ShouldUpdate entry.
			if (skinsResId != 0 && namesResId != 0 && isPackageCompatible(pi)) {
				String[] names = r.getStringArray(namesResId);
				TypedArray skins = r.obtainTypedArray(skinsResId);
				TypedArray icons = iconsResId == 0 ? null : r.obtainTypedArray(iconsResId);
				int skinCount = skins.length();
				int nameCount = names.length;
				// The loop stops at the shorter array, so 3 skins and 2 names give 2 entries.
				for (int i = 0; i < skinCount && i < nameCount; i++) {
					// With no icon array, or a zero entry in it, the package's own icon is used; a
					// drawable that cannot be found leaves the icon null.
					int resIcon = icons == null ? 0 : icons.getResourceId(i, 0);
					Drawable icon = null;
					try {
						icon = resIcon == 0 ? pi.applicationInfo.loadIcon(pm) : r.getDrawable(resIcon);
					} catch (Resources.NotFoundException ignored) {}
					items.add(new ThemeData(packageName, names[i], icon, skins.getResourceId(i, 0),
							Availability.Installed));
				}
				// Both TypedArrays are recycled once every entry has been read.
				skins.recycle();
				if (icons != null) icons.recycle();
			} else {
				// The title comes from the last package segment with its first letter capitalised,
				// e.g. "ru.landaria.player.skin.redline" gives "Redline".
				int dotPos = packageName.lastIndexOf('.');
				String title;
				if (dotPos == -1) {
					title = packageName;
				} else {
					title = packageName.substring(dotPos + 1);
					title = title.substring(0, 1).toUpperCase() + title.substring(1);
				}
				items.add(new ThemeData(packageName, title, pm.getApplicationIcon(packageName), 0,
						Availability.ShouldUpdate));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Clicking the row that is already selected only closes the dialog.
		if (position != skinAdapter.selectedIndex) {
			ThemeData item = (ThemeData) items.get(position);
			if (item.availability == Availability.Installed) {
				// Built-in themes have no package and are applied at once.
				if (item.packageName == null) {
					selectTheme(position, item);
				} else if (showUpdateIfMissing(getActivity(), item.packageName)) {
					logThemeEvent("themeClickOldPlayer", item);
				} else {
					// Paid skins go to purchase and skins for the paid player go to a license
					// check; only free skins are applied directly.
					switch (item.getPriceType()) {
						case free:
							selectTheme(position, item);
							break;
						case paid:
							getLandariaActivity().purchaseTheme(item);
							break;
						case forPaidPlayer:
							getLandariaActivity().resolveThemeLicense(item, false);
							break;
					}
				}
			} else if (PackageUtils.isInstalledFromPlayStore(getActivity(), App.getInstance().getPackageName())) {
				// For a skin that is not installed, a Play Store install of the player opens the
				// skin's store page; otherwise a popup offers the item's own url, or the general
				// themes page when it has none.
				IntentUtils.openPlayStoreApp(getActivity(), item.packageName, true);
				App.getThemeHelper().trackEvent(new ThemePurchaseEvent(getAnalyticsTag(),
						item.packageName, item.getPriceType(), source, "site_or_gp_picker"));
			} else {
				// The analytics tag separates an installed skin that needs an update from one that
				// is missing.
				showPopupMenu(item.packageName, item.url == null ? "player.example/themes" : item.url, view,
						item.getPriceType(),
						item.availability == Availability.ShouldUpdate ? "themeClickOldTheme"
								: "themeClickOpenGpOrSite");
			}
		} else {
			dismissAllowingStateLoss();
		}
	}
	
	private void logThemeEvent(String tag, ThemeData item) {
		App.getThemeHelper().trackEvent(new ThemePurchaseEvent(tag,
				item.packageName, item.getPriceType(), source, null));
	}
	
	@Override
	public String getMetaDataKey() {
		return "ru.landaria.player.skin.visible";
	}

	@Override
	public String getAnalyticsTag() {
		return "themeOpenGooglePlay";
	}

	@Override
	public String getItemKey() {
		return "themeOpenLandariaRu";
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.buttonMore).setOnClickListener(moreClickListener);
		// addDefaultThemes replaces items, so it must run before the adapter is built and before
		// findCurrentThemeIndex searches the list.
		addDefaultThemes();
		skinAdapter = new ThemeListAdapter(getActivity(), items, findCurrentThemeIndex());
		listView.setAdapter(skinAdapter);
	}
	
	@Override
	protected int getTitle() {
		return R.string.nice_skins;
	}

	private void addDefaultThemes() {
		// Classic is always at index 0 and Flat at index 1, which is why findCurrentThemeIndex can
		// fall back to 0.
		items = new ArrayList<>();
		ThemeData classicItem = new ThemeData(null, "Classic", getResources()
				.getDrawable(R.mipmap.ic_launcher),
				R.style.ThemeBase, Availability.Installed);
		
		ThemeData flatItem = new ThemeData(null, "Flat", getResources()
				.getDrawable(R.mipmap.app_icon_flat),
				R.style.Skin1_flat, Availability.Installed);
		
		items.add(classicItem);
		items.add(flatItem);

		// Installed packages are scanned after the built-ins and before the four known skins are
		// appended.
		scanInstalledPackages();
		
		addItemWithIcon(new ThemeData("ru.landaria.player.skin.material", "Material",
				Availability.Missed, "http://player.example/ru/themes/?themeMaterial"),
				R.drawable.ic_launcher_material);
		addItemWithIcon(new ThemeData("ru.landaria.player.skin.redline", "Redline",
				Availability.Missed, "http://player.example/ru/themes/?themeRedline"),
				R.drawable.ic_launcher_redline);
		addItemWithIcon(new ThemeData("ru.landaria.player.skin.exoblur", "ExoBlur",
				Availability.Missed, "http://player.example/ru/themes/?themeExoBlur"),
				R.drawable.ic_launcher_exoblur);
		addItemWithIcon(new ThemeData("ru.landaria.player.skin.thegrand", "TheGrand",
						Availability.Missed, "http://player.example/ru/themes/?themeTheGrand"),
				R.drawable.ic_launcher_thegrand);
	}
	
	private int findCurrentThemeIndex() {
		SharedPreferences pref = App.getPreferences();
		// Both the saved package and the saved theme id must match, and built-in themes have a
		// null package. With nothing saved, the defaults are ThemeBase and null, which match
		// Classic at index 0.
		int currentThemeId = pref.getInt("cur_theme_id_1", R.style.ThemeBase);
		String currentThemePackage = pref.getString("cur_theme_package_1", null);
		for (int i = 0, count = items.size(); i < count; i++) {
			ThemeData skin = (ThemeData) items.get(i);
			if (!ObjectUtils.equalsNullSafe(skin.packageName, currentThemePackage)) continue;
			if (skin.themeId == currentThemeId) return i;
		}
		// When nothing matches, for example because the saved skin was uninstalled, Classic is
		// selected.
		return 0;
	}
	
	private void selectTheme(int position, ThemeData item) {
		// setSelectListener must have been called first; the listener is told about the theme
		// after the dialog is dismissed.
		skinAdapter.setSelectedIndex(position);
		dismissAllowingStateLoss();
		selectListener.onThemeSelected(item);
	}
}
