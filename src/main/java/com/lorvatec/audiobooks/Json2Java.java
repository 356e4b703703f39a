/*
 * Parses a JSON array of objects into a list of string maps, one map per object in array order,
 * turning every value into text with toString.
 */
package com.lorvatec.audiobooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the service's JSON arrays into lists that SimpleAdapter can show.
 */
public class Json2Java {

	/**
	 * One map per object of the array, holding each of its keys with the value as text.
	 */
	public List<HashMap<String, String>> getList(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws JSONException when an element isn't an object, so one bad
			// element fails the whole list.
			JSONObject obj = array.getJSONObject(i);
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A nested object or array becomes its JSON text, and a JSON null becomes the text
				// "null".
				map.put(key, obj.get(key).toString());
			}
			list.add(map);
		}
		return list;
	}
}
