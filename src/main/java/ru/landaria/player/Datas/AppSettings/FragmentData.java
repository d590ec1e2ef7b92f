/*
 * Pairs a support-library Fragment with its state data; both references are fixed at construction.
 */
package ru.landaria.player.Datas.AppSettings;

import android.support.v4.app.Fragment;

import ru.landaria.player.Datas.states.AbsStateData;

public final class FragmentData {
	public final Fragment fragment;
	public final AbsStateData data;
	
	public FragmentData(Fragment fragment, AbsStateData data) {
		this.fragment = fragment;
		this.data = data;
	}
}
