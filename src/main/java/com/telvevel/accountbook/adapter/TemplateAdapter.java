/*
 * Backs a list of quick-entry button rows. Each row holds up to three buttons, filled from one map
 * whose keys "template0" to "template2" hold Template objects. Each shown button carries its
 * template's cid as its tag. The adapter itself is the click listener for every button. A click
 * either opens CreateTemplateTabhostActivity when the tag equals "-1", or passes the cid to the
 * InputNumViewListener. That listener must be set before a button with a real cid is clicked.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.telvevel.accountbook.CreateTemplateTabhostActivity;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.data.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplateAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater inflater;
	/**
	 * One map per row. The map's size decides how many buttons are shown, so keys must be filled
	 * in order. A map of size 2 must hold "template0" and "template1".
	 */
	private List<HashMap<String, Template>> templates;

	private Context context;
	private InputNumViewListener listener;

	public TemplateAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		templates = new ArrayList<HashMap<String, Template>>();
		this.context = context;
	}

	public void setInputNumViewListener(InputNumViewListener l) {
		this.listener = l;
	}

	/**
	 * Replaces the reference without copying and without calling notifyDataSetChanged, so the
	 * caller must trigger a redraw.
	 */
	public void setList(List<HashMap<String, Template>> templateList) {
		templates = templateList;
	}

	public int getCount() {
		return templates.size();
	}

	public Object getItem(int position) {
		return templates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView != null)
			view = convertView;
		else
			view = inflater.inflate(R.layout.template_item, null);
		HashMap<String, Template> map = templates.get(position);
		// Every button is set one of two ways, either filled and shown or hidden and disabled,
		// because a recycled row may still carry another row's text, tag and visibility. For
		// example, a map of size 2 shows buttons 0 and 1 and hides button 2.
		if (map.size() > 0) {
			Button btn = (Button) view.findViewById(R.id.template_btn_0);
			btn.setTag(map.get("template0").getCid());
			btn.setText(map.get("template0").getName());
			btn.setOnClickListener(this);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else {
			Button btn = (Button) view.findViewById(R.id.template_btn_0);
			btn.setEnabled(false);
			// INVISIBLE keeps the empty slot's space, so the remaining buttons stay in their
			// positions.
			btn.setVisibility(View.INVISIBLE);
		}

		if (map.size() > 1) {
			Button btn = (Button) view.findViewById(R.id.template_btn_1);
			btn.setTag(map.get("template1").getCid());
			btn.setText(map.get("template1").getName());
			btn.setOnClickListener(this);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else {
			Button btn = (Button) view.findViewById(R.id.template_btn_1);
			btn.setEnabled(false);
			btn.setVisibility(View.INVISIBLE);
		}

		if (map.size() > 2) {
			Button btn = (Button) view.findViewById(R.id.template_btn_2);
			btn.setTag(map.get("template2").getCid());
			btn.setText(map.get("template2").getName());
			btn.setOnClickListener(this);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else {
			Button btn = (Button) view.findViewById(R.id.template_btn_2);
			btn.setVisibility(View.INVISIBLE);
			btn.setEnabled(false);
		}
		return view;
	}

	/**
	 * All three cases act the same way; the switch only limits handling to the template buttons.
	 * Any tag other than "-1" is passed on as text to the listener. If no listener has been set,
	 * this throws a NullPointerException.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.template_btn_0:
			if (v.getTag().equals("-1"))
				addTemplate();
			else
				listener.showInputNumeView(v.getTag().toString());
			break;
		case R.id.template_btn_1:
			if (v.getTag().equals("-1"))
				addTemplate();
			else
				listener.showInputNumeView(v.getTag().toString());
			break;
		case R.id.template_btn_2:
			if (v.getTag().equals("-1"))
				addTemplate();
			else
				listener.showInputNumeView(v.getTag().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the creation screen with an explicit intent and no extras, using the context given to
	 * the constructor.
	 */
	private void addTemplate() {
		Intent intent = new Intent();
		intent.setClass(context, CreateTemplateTabhostActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Implemented by the host to show numeric input for the template whose cid is given.
	 */
	public interface InputNumViewListener {
		public void showInputNumeView(String cid);
	}
}
