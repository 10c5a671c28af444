/*
 * Contract for serializable list entries that create fresh instances and fill themselves from
 * JSON.
 */
package com.telvevel.accountbook.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface ListItem extends Serializable{

	public <T extends ListItem> T newObject();

	public void parseFromJson(JSONObject json) throws JSONException;
}
