/*
 * Shows a list of advice rows built from a flat JSONArray. initAdviseView stores the array and
 * attaches an adapter to the advise_list child, so the layout's children must already exist when
 * it is called. Each row reads two consecutive entries after index 0: a type that picks a good,
 * bad or normal icon, and the advice text. A heading is taken from titles by row number.
 */
package com.telvevel.accountbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevel.accountbook.R;
import com.telvevel.accountbook.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class AdviseLayout extends LinearLayout{
	
	private JSONArray advises;
	private LayoutInflater inflater;
	/**
	 * One heading per row, picked by row position.
	 */
	private static final String[] titles = {"收益方面：","风险方面：","产品期限方面：","购买起点方面："};

	public AdviseLayout(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}
	public AdviseLayout(Context context, AttributeSet attrs){
		super(context,attrs);
		inflater = LayoutInflater.from(context);
	}
	public AdviseLayout(Context context, AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		inflater = LayoutInflater.from(context);
	}
	
	public void initAdviseView(JSONArray array){
		this.advises = array;
		ListView adviseListView = (ListView) findViewById(R.id.advise_list);
		AdviseAdapter adapter = new AdviseAdapter();
		adviseListView.setAdapter(adapter);
	}
	
	class AdviseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Two entries per row: an array of 9 entries gives 9/2 = 4 rows, which read indices 1
			// through 8.
			return advises != null ? advises.length()/2 : 0;
		}

		@Override
		public Object getItem(int position) {
			try {
				return advises != null && position < advises.length() ? advises.get(position) : null;
			} catch (JSONException e) {
				LogUtil.e(e.getMessage(), e);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			if(convertView != null){
				layout = (LinearLayout) convertView;
			}else{
				layout = (LinearLayout) inflater.inflate(R.layout.advise_item, null);
			}
			try {
				// Row 1 reads its type at index 3 and its text at index 4; index 0 is never read
				// here.
				String type = advises.getString(position * 2 + 1).toString();
				ImageView image = (ImageView) layout.findViewById(R.id.type_icon);
				// A type other than these three leaves the icon unchanged, so a recycled row keeps
				// the previous row's icon.
				if (type.equals("yt_normal")){
					image.setImageResource(R.drawable.normal);
				} else if (type.equals("yt_bad")){
					image.setImageResource(R.drawable.bad);
				} else if (type.equals("yt_good")){
					image.setImageResource(R.drawable.good);
				}
				TextView text = (TextView) layout.findViewById(R.id.advise_title);
				text.setText(titles[position]);
				TextView text1 = (TextView) layout.findViewById(R.id.advise_content);
				text1.setText(advises.getString(position*2+2));
			} catch (JSONException e) {
				LogUtil.e(e.getMessage(), e);
			}
			return layout;
		}
		
	}

}
