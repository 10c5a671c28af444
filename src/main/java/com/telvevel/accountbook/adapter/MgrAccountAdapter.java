/*
 * Lists accounts for management, each mgr_account_item row showing the account name and its
 * balance in yuan with grouped thousands and two decimals. Accounts are replaced through
 * setAccounts and kept as given, and a null list counts as empty.
 */
package com.telvevel.accountbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.accountbook.R;
import com.telvevel.accountbook.data.Account;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MgrAccountAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Account> accounts;
	private DecimalFormat df = new DecimalFormat("###,###,##0.00");

	public MgrAccountAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		accounts = new ArrayList<Account>();
	}

	public void setAccounts(List<Account> list) {
		accounts = list;
	}

	@Override
	public int getCount() {
		if (accounts != null) {
			return accounts.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (accounts != null && accounts.size() > position) {
			return accounts.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view = null;
		if (convertView != null) {
			view = (LinearLayout) convertView;
		} else {
			view = (LinearLayout) inflater.inflate(R.layout.mgr_account_item,
					null);
		}
		TextView name = (TextView) view.findViewById(R.id.account_name);
		name.setText(accounts.get(position).getName());
		TextView amount = (TextView) view.findViewById(R.id.amount_value);
		// getEncryptAmount returns text that is parsed as a double before formatting, so it must
		// hold a plain number. Other text makes Double.parseDouble throw NumberFormatException,
		// and null makes it throw NullPointerException. For example, "1234.5" is shown as
		// "￥1,234.50".
		amount.setText("￥"
				+ df.format(Double.parseDouble(accounts.get(position)
						.getEncryptAmount())));

		return view;
	}

}
