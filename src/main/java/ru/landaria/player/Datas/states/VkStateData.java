/*
 * Holds the VK browsing state: which item list is shown, plus its title, search text, two optional
 * ids and the previous title. It can be built as a copy, from SharedPreferences keys under
 * "state.vk2.", from explicit values, or from a Parcel. writePrefs writes back the same keys the
 * preferences constructor reads, so a save and load restores the state. getTitle, getTitle2 and
 * getOwnerId pick their values by list kind, and resetFields clears the fields that no longer
 * apply to the current list.
 */
package ru.landaria.player.Datas.states;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ItemList;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.R;
import ru.landaria.player.utils.PrefsUtils;

public class VkStateData extends AbsStateData{
	public Long id;
	public Long secondId;
	public String prevTitle;



	public VkStateData(VkStateData stateData) {
		super(stateData);
		this.id = stateData.id;
		this.secondId = stateData.secondId;
		this.prevTitle = stateData.prevTitle;
	}

	public VkStateData(SharedPreferences prefs) {
		// The list comes from the app-wide preferences through loadSavedItemList, not from the
		// prefs argument; the other fields come from prefs.
		super(loadSavedItemList(), prefs.getString("state.vk2.title", null), prefs.getString("state.vk2.search", null));
		// The ids are nullable Longs, so a missing key gives null rather than 0.
		this.id = PrefsUtils.getLongOrNull(prefs, "state.vk2.id");
		this.secondId = PrefsUtils.getLongOrNull(prefs, "state.vk2.id2");
		this.prevTitle = prefs.getString("state.vk2.prev_title", null);
	}

	public VkStateData(ItemList list) {
		// Leaves title, search and both ids null; prevTitle also stays null.
		this(list, null, null, null, null);
	}

	public VkStateData(ItemList list, String title, String search, Long id, Long secondId) {
		super(list, title, search);
		this.id = id;
		this.secondId = secondId;
	}

	public VkStateData(ItemList list, String title, String search, Long id, Long secondId, String prevTitle) {
		super(list, title, search);
		this.id = id;
		this.secondId = secondId;
		this.prevTitle = prevTitle;
	}

	protected VkStateData(Parcel in) {
		super(in);
		// The read order must match writeToParcel: the parent's fields, then id, secondId and
		// prevTitle. readValue lets a null Long survive the round trip.
		this.id = (Long) in.readValue(Long.class.getClassLoader());
		this.secondId = (Long) in.readValue(Long.class.getClassLoader());
		this.prevTitle = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public VkStateData createFromParcel(Parcel in) {
			return new VkStateData(in);
		}

		@Override
		public VkStateData[] newArray(int size) {
			return new VkStateData[size];
		}
	};


	@Override
	protected void writePrefs(SharedPreferences.Editor editor) {
		editor.putString("state.vk2.title", title);
		// The list is stored by ordinal, so reordering the ItemList constants would change which
		// list a saved state restores.
		editor.putInt("state.vk2.item", list.ordinal());
		editor.putString("state.vk2.search", search);
		editor.putString("state.vk2.prev_title", prevTitle);
		// The ids go through the PrefsUtils helper that pairs with getLongOrNull, which the
		// preferences constructor uses on load.
		PrefsUtils.putLongOrRemove(editor, "state.vk2.id2", secondId);
		PrefsUtils.putLongOrRemove(editor, "state.vk2.id", id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeValue(id);
		dest.writeValue(secondId);
		dest.writeString(prevTitle);
	}

	public static VkStateData fromAppPreferences() {
		return new VkStateData(App.getPreferences());
	}

	public static ItemList loadSavedItemList() {
		// Falls back to MyMusicVk when no list has been saved yet.
		return ItemList.ofIndex(App.getPreferences().getInt("state.vk2.item", ItemList.MyMusicVk.ordinal()));
	}


	@Override
	public String getTitle() {
		// For the search list, the shown title is the search text itself.
		return this.list == ItemList.SearchVk ? this.search : super.getTitle();
	}

	public Long getOwnerId(){
		// The four "My" lists belong to the logged-in account, so their owner is the account's
		// userId. Every other list uses id, which may be null.
		return this.list == ItemList.MyMusicVk || this.list == ItemList.MyPlaylistsVk
				|| this.list == ItemList.MyWallVk || this.list == ItemList.MySavedVk
				? Long.valueOf(VkAccount.getInstance().userId)
				: this.id;
	}

	@Override
	public String getTitle2() {
		String title = null;
		// MyMusicVk, MySavedVk and MyWallVk share the "My music" label. Any list without its own
		// case falls back to the stored title.
		switch (this.list) {
			case MyMusicVk:
			case MySavedVk:
			case MyWallVk: title = ru.landaria.player.utils.ResourceUtils.getString2(R.string.My_music); break;
			case SavedVk: title = ru.landaria.player.utils.ResourceUtils.getString2(R.string.saved); break;
			case RecommendedVk: title = ru.landaria.player.utils.ResourceUtils.getString2(R.string.recommended); break;
			case SearchVk: title = ru.landaria.player.utils.ResourceUtils.getString2(R.string.search); break;
			default: title = this.title;
		}
		return title;
	}

	public void resetFields() {
		// The "My", general and search lists drop id, title and prevTitle, and search also drops
		// secondId. The friends and groups lists keep id and title, which identify the chosen
		// owner, and clear only secondId and prevTitle. Lists not named here are left unchanged.
		switch (list) {
			case MyMusicVk:
			case MySavedVk:
			case MyWallVk: {
				id = null;
				title = null;
				prevTitle = null;
				break;
			}
			case SavedVk:
			case RecommendedVk:
			case PopularVk:
			case MyPlaylistsVk: {
				id = null;
				title = null;
				prevTitle = null;
				break;
			}
			case SearchVk: {
				id = secondId = null;
				title = null;
				prevTitle = null;
				break;
			}
			case GroupsWallVk:
			case FriendsWallVk:
			case FriendsMusicVk:
			case GroupsMusicVk:{
				secondId = null;
				prevTitle = null;
				break;
			}
			case GroupsSavedVk:
			case FriendsSavedVk: {
				secondId = null;
				prevTitle = null;
				break;
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// The parent compares its own fields first.
		if (!super.equals(o)) return false;

		VkStateData that = (VkStateData) o;

		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		// prevTitle is left out of equality, which matches hashCode.
		return secondId != null ? secondId.equals(that.secondId) : that.secondId == null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Uses the usual 31-multiplier combination, where a null id adds 0.
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (secondId != null ? secondId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "VkStateData{" +
				"id=" + id +
				", secondId=" + secondId +
				", prevTitle='" + prevTitle + '\'' +
				"} " + super.toString();
	}
}
