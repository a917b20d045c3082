/*
 * Holds a property record as a map of string fields, built from stored JSON by fromJson and
 * written back by toString. An empty string and an absent key are treated alike by get,
 * getOrDefault and has. The display and file-name helpers join only the non-empty fields from a
 * fixed list.
 */
package com.lorvetec.chirp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyAddress {

	/*
	 * Only the fields listed here are read back from the stored JSON;
	 * any other JSON data is dropped when parsing.
	 */
	private static final String[] FIELD_NAMES = { "contractor", "uprn", "landlord", "houseName", "street", "town",
			"postcode", "alarmLocation", "alarmNo", "comments", "currentStatus",
			"street2", "city", "state_province", "installer", "property_owner",  // US locale only
	};


	/**
	 * Maps a field name to its value; fromJson stores an entry, possibly empty, for every name in
	 * FIELD_NAMES.
	 */
	private final Map<String, String> values = new HashMap<String, String>();

	public static PropertyAddress fromJson (String json) {
		PropertyAddress address = new PropertyAddress();
		// Null or empty input gives an address with no values rather than an error.
		if (json != null && json.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				for (String name: FIELD_NAMES) {
					// optString returns an empty string for a missing key, so every listed name
					// ends up present after parsing.
					String value = jsonObject.optString(name);
					address.values.put(name,  value);
				}
			} catch (JSONException e) {
				// Malformed JSON reaches the caller as an unchecked exception.
				throw new RuntimeException();
			}
		}
		return address;
	}

	public String get (String name) {
		return getOrDefault (name,  "");
	}

	public Map<String, String> toMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.putAll(values);
		// The default goes only into the returned copy: a missing or empty status reads as ok
		// there, while the stored value stays unchanged.
		if (map.get("currentStatus") == null || map.get("currentStatus").equals("")) {
			map.put("currentStatus", "ok");
		}
		return map;
	}

	public void put (String name, String value) {
		values.put(name, value);
	}

	public String getOrDefault (String name, String defaultValue) {
		String value = values.get(name);
		// An empty string counts as missing, so getOrDefault("currentStatus", "---") returns "---"
		// when the status is "".
		return value == null || "".equals(value) ? defaultValue : value;
	}

	public boolean hasAddress() {
		return has("houseName") || has("street") || has("town");
	}

	public boolean has(String name) {
		String value = values.get(name);
		return value != null && value.length() > 0;
	}

	public String getDisplayAddress () {
		List<String> fields = new ArrayList<String>();
		for (String field : TOWN_FIELDS) {
			if (has(field)) {
				fields.add(get(field));
			}
		}
		// Only present fields are joined, with single spaces, so an empty middle field adds no
		// double space.
		return TextUtils.join(" ", fields);
	}

	// Redefine this list in case related fields names are changed in the list above.
	private static String[] TOWN_FIELDS;
	private static String[] POSTCODE_FIELDS;
	static {
		if ("ei_us".equals("ei_us")) {
			TOWN_FIELDS = new String[]{"street", "street2", "city"};
			POSTCODE_FIELDS = new String[]{"street", "street2", "postcode"};
		} else {
			TOWN_FIELDS = new String[]{"houseName", "street", "town"};
			POSTCODE_FIELDS = new String[]{"houseName", "street", "postcode"};
		}
	}

	public String getFileSafeAddress () {
		List<String> fields = new ArrayList<String>();
		for (String field : POSTCODE_FIELDS) {
			if (has(field)) {
				fields.add(get(field));
			}
		}
		// For example, fields "Flat 2" and "AB1 2CD" join to "Flat 2_AB1 2CD", and spaces become
		// underscores, giving "Flat_2_AB1_2CD". Then every character that is not a word character,
		// dot or hyphen is removed.
		String safeName = TextUtils.join("_", fields).replaceAll(" ", "_").replaceAll("[^-\\w.]", "");
		return safeName;
	}

	public String toString() {
		// Serializes every stored entry, including names outside FIELD_NAMES that were added
		// through put; fromJson drops those again.
		return new JSONObject(values).toString();
	}
}
