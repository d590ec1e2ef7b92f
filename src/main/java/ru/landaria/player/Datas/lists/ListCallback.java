/*
 * Declares what a list host implements: reset, refresh, per-position changes, flags, license,
 * enabled state and section visibility, on top of progress reporting.
 */
package ru.landaria.player.Datas.lists;

import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.enums.ResolvedLicense;

public interface ListCallback extends ProgressCallback{
	void onReset();
	void setFlags(Boolean enabled, Boolean intelli);
	void setLicense(ResolvedLicense type);
	void setEnabled(boolean enabled);
	boolean isSectionVisible(int pos, ListSection section, boolean intelli);
	void onRefresh();
	void onItemChanged(int pos);
	boolean isChecked();
}
