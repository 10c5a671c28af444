package com.telvevel.accountbook.data;

import com.telvevel.accountbook.util.JSONUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pay category read from assets/category.properties: {"cid", "name", "category": [children]}.
 * A subcategory has no "category" key, so its getCategorys() is null.
 */
public class Category implements ListItem {

	private static final long serialVersionUID = 2470236907432981530L;

	private String cid;

	private String name;

	// 子类别
	private List<Category> categorys;

	public String getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}

	public List<Category> getCategorys() {
		return categorys;
	}

	@Override
	public Category newObject() {
		return new Category();
	}

	@Override
	public void parseFromJson(JSONObject json) throws JSONException {
		cid = json.getString("cid");
		name = json.getString("name");
		categorys = JSONUtil.getList(json, "category", new Category());
	}
}
