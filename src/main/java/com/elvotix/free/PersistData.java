package com.elvotix.free;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main config: the PIN's hash and where the vault lives.
 */
public class PersistData {

	public String passhash;
	public String pathToFiles;

	public String toJSON() {
		JSONObject o = new JSONObject();
		try {
			o.put("passhash", passhash);
			o.put("pathToFiles", pathToFiles);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}

	/**
	 * Never throws: text that is no config gives a PersistData whose fields are null.
	 */
	public static PersistData fromJSON(String json) {
		PersistData pd = new PersistData();
		try {
			JSONObject o = new JSONObject(json);
			pd.passhash = o.optString("passhash", null);
			pd.pathToFiles = o.optString("pathToFiles", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pd;
	}
}
