/*
 * Keeps a list of recipients that saves itself to SharedPreferences as one JSON array string under
 * the "recipients" key. save writes each email and checked flag and stores the string with apply,
 * which writes in the background. load clears the list and rebuilds it from that string, leaving
 * it empty when nothing was stored.
 */
package com.lorvetec.chirp;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipientList extends ArrayList<Recipient> {

	public void save(SharedPreferences prefs) {
		JSONArray array = new JSONArray();
		try {
			for (Recipient recipient : this) {
				JSONObject obj = new JSONObject();
				obj.put("email", recipient.email);
				obj.put("checked", recipient.checked);
				array.put(obj);
			}
		} catch (JSONException e) {
			throw new RuntimeException();
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("recipients", array.toString());
		editor.apply();
	}

	public void load (SharedPreferences prefs) {
		this.clear();
		String arrayJson = prefs.getString("recipients", "");
		if (arrayJson.length() != 0) {
			try {
				JSONArray array = new JSONArray(arrayJson);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Recipient recipient = new Recipient();
					recipient.email = obj.getString("email");
					// getString and getBoolean throw on a missing key, so one incomplete entry
					// stops the load with a RuntimeException, and the entries before it stay
					// added.
					recipient.checked = obj.getBoolean("checked");
					this.add(recipient);
				}
			} catch (JSONException e) {
				throw new RuntimeException();
			}
		}

	}
}
