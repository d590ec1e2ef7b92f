/*
 * Parses plugin settings from JSON. parseAll reads the "plugins" object and builds one config for
 * each of the vk, dropbox and wear arrays present, in that order.
 */
package ru.landaria.player.Datas;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfig {
	public final List items;
	public final boolean enabled;
	
	public PluginConfig(boolean enabled, List items) {
		this.enabled = enabled;
		this.items = items;
	}
	
	/**
	 * An empty first string marks the plugin disabled and is dropped: ["", "a"] gives disabled
	 * with [a], ["x", "y"] gives enabled with [x, y], and an empty array gives disabled with no
	 * items.
	 */
	public PluginConfig(JSONArray a) throws JSONException {
		int len = a.length(), offset = 1;
		items = new ArrayList();
		if (len == 0)
			enabled = false;
		else {
			if (TextUtils.isEmpty(a.getString(0)))
				enabled = false;
			else {
				enabled = true;
				offset = 0;
			}
			for (int i = 0, l = len - offset; i < l; i++)
				items.add(a.getString(i + offset));
		}
	}
	
	public static ArrayList parseAll(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		JSONObject plugs = root.getJSONObject("plugins");
		ArrayList configs = new ArrayList();
		if (plugs.has("vk"))
			configs.add(new PluginConfig(plugs.getJSONArray("vk")));
		if (plugs.has("dropbox"))
			configs.add(new PluginConfig(plugs.getJSONArray("dropbox")));
		if (plugs.has("wear"))
			configs.add(new PluginConfig(plugs.getJSONArray("wear")));
		return configs;
	}
}
