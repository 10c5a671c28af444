/*
 * Builds typed lists of ListItem objects from a JSON array, either looked up by key in an object
 * or passed in directly. The caller's listItem becomes the first element and also serves as a
 * factory through newObject() for the rest. Both overloads return null, not an empty list, for
 * missing or empty input and on a JSONException.
 */
package com.telvevel.accountbook.util;

import com.telvevel.accountbook.data.ListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public static <T extends ListItem> List<T> getList(JSONObject jsonData, String key, T listItem){
		if(jsonData == null){
			return null;
		}else if(!jsonData.has(key)){
			return null;
		}
		List<T> list = null;
		try {
			JSONArray jsArr = jsonData.getJSONArray(key);
			if(jsArr == null || jsArr.length() == 0){
				return null;
			}
			list = new ArrayList<T>();
			// Only the first element uses the given instance; clearing nt after each add forces a
			// fresh newObject() for every later element, so no element is shared.
			T nt = listItem;
			for(int i=0;i<jsArr.length();i++){
				if(nt == null){
					nt = listItem.newObject();
				}
				nt.parseFromJson(jsArr.getJSONObject(i));
				list.add(nt);
				nt = null;
			}
			return list;
		} catch (JSONException e) {
			LogUtil.e(e.getMessage(), e);
		}
		return null;
	}
	
	public static <T extends ListItem> List<T> getList(JSONArray jsArr,T listItem){
	    List<T> list = null;
        try {
            if(jsArr == null || jsArr.length() == 0){
                return null;
            }
            list = new ArrayList<T>();
            T nt = listItem;
            for(int i=0;i<jsArr.length();i++){
                if(nt == null){
                    nt = listItem.newObject();
                }
                nt.parseFromJson(jsArr.getJSONObject(i));
                list.add(nt);
                nt = null;
            }
            return list;
        } catch (JSONException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return null;
        
	}
	
}
