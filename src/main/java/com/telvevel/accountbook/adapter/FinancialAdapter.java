/*
 * Lists financial products in two row styles. Ordinary products use the financial_item layout with
 * name, profit rate, period, minimum amount and a remote logo; items flagged by isAnxin use the
 * anxin_item layout. Logos are loaded through the shared ImageLoader with display options that
 * setOptions can replace for later rows. Both layouts come through one recycle pool, so getView
 * checks which layout a recycled view has before reusing it.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.telvevel.accountbook.Constant;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.data.Financial;
import com.telvevel.accountbook.util.AnimateFirstDisplayListener;
import com.telvevel.accountbook.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FinancialAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Financial> list;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public FinancialAdapter(Context context) {
		// Sets up the process-wide ImageLoader with a default configuration for this context; the
		// loader must be initialised before displayImage is called.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The loading, empty-URI and failure states all show default_icon. Images are cached in
		// memory and on disk, and corners are rounded with a radius of 2.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(2)).build();
		inflater = LayoutInflater.from(context);
		list = new ArrayList<Financial>();
	}

	public void setFinancials(List<Financial> list) {
		this.list = list;
	}

	public void setOptions(DisplayImageOptions options) {
		this.options = options;
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (list != null && position < list.size()) {
			return list.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		Financial fina = list.get(position);
		if (fina.isAnxin()) { // 显示安心投
			// An anxin row is returned as inflated or recycled, with no fields filled in from the
			// item.
			if (convertView != null) {
				layout = (LinearLayout) convertView;
				// The min_amount_value id tells the two layouts apart: financial_item has it and
				// anxin_item does not.
				if (layout.findViewById(R.id.min_amount_value) != null) { // 由理财产品视图转换过来的
					layout = (LinearLayout) inflater.inflate(R.layout.anxin_item,
							null);
				}
			} else {
				layout = (LinearLayout) inflater.inflate(R.layout.anxin_item,
						null);
			}
		} else { // 普通理财产品
			if (convertView != null) {
				layout = (LinearLayout) convertView;
				if (layout.findViewById(R.id.min_amount_value) == null) {// 由安心投视图转换过来的
					layout = (LinearLayout) inflater.inflate(
							R.layout.financial_item, null);
				}
			} else {
				layout = (LinearLayout) inflater.inflate(R.layout.financial_item, null);
			}
			TextView name = (TextView) layout.findViewById(R.id.financial_name);
			// The bank name and the product name are joined before filtering, so the row reads as
			// the bank followed by the product.
			name.setText(Constant.StringFilter(fina.getBankName() + fina.getName()));
			TextView profit = (TextView) layout.findViewById(R.id.profit_value);
			// Raw values get unit suffixes: a profit of 4.5, a period of 90 and an amount of 5
			// show as "4.5%", "90天" and "5万".
			profit.setText(fina.getProfit() + "%");
			TextView time = (TextView) layout.findViewById(R.id.time_value);
			time.setText(fina.getPeriod() + "天");
			TextView amount = (TextView) layout.findViewById(R.id.min_amount_value);
			amount.setText(fina.getAmount() + "万");
			ImageView image = (ImageView) layout.findViewById(R.id.icon);
			// A missing or empty URL shows the bundled icon directly, instead of the default_icon
			// placeholder that the loader would use.
			if (fina.getLogoUrl() != null && !fina.getLogoUrl().equals("")) {
				LogUtil.i("url : "+fina.getLogoUrl());
				imageLoader.displayImage(fina.getLogoUrl(), image,
						options, animateFirstListener);
			} else {
				image.setImageResource(R.drawable.icon);
			}
		}
		return layout;
	}

}
