/*
 * Left-hand menu shown as a list, with labels read from R.array.left_menu and handed to
 * MenuAdapter. A tap is routed by its position: entry 0 puts MainFragment into R.id.content and
 * toggles MainActivity's sliding menu, while entries 1 to 4 each start another activity. The
 * static showContent posts a delayed message to the handler made in onCreate, and that handler
 * toggles the sliding menu. Each cast assumes the host activity is MainActivity.
 */
package com.telvevel.accountbook.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telvevel.accountbook.AnalysisActivity;
import com.telvevel.accountbook.BudgetActivity;
import com.telvevel.accountbook.DetailsActivity;
import com.telvevel.accountbook.MainActivity;
import com.telvevel.accountbook.R;
import com.telvevel.accountbook.SettingActivity;
import com.telvevel.accountbook.adapter.MenuAdapter;

public class MenuFragment extends ListFragment {

	private MenuListener listener;

	/**
	 * -1 means no entry has been chosen; only a tap on entry 0 sets it, so a second tap on entry 0
	 * just toggles the menu.
	 */
	int index = -1;

	/**
	 * Static, so every instance shares it and each onCreate replaces it; showContent reaches the
	 * most recently created fragment and throws if called before any onCreate.
	 */
	private static ContentHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it index, when the activity is recreated, so onCreate does
		// not run again then.
		setRetainInstance(true);

		// The no-argument Handler constructor binds to the Looper of the calling thread, here the
		// main thread that runs onCreate.
		handler = new ContentHandler();
		String[] adapterData = getActivity().getResources().getStringArray(
				R.array.left_menu);
		MenuAdapter adapter = new MenuAdapter(getActivity());
		// Positions in onListItemClick follow the order of this array, so reordering it changes
		// which action each entry triggers.
		adapter.setMenuList(adapterData);
		setListAdapter(adapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		return view;
	}

	public void setMenuListener(MenuListener menuListener) {
		listener = menuListener;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		switch (position) {
		case 0:
			if (index == 0) {
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				return;
			}
			index = 0;
			FragmentManager fragmentManager = ((MainActivity) getActivity())
					.getSupportFragmentManager();
			// Reuses the fragment already registered under tag "A" when there is one; the listener
			// is set again on every tap, whether the fragment is new or reused.
			MainFragment contentFragment = (MainFragment) fragmentManager
					.findFragmentByTag("A");
			if (contentFragment == null) {
				contentFragment = new MainFragment();
			}
			contentFragment.setMenuListener(listener);
			fragmentManager.beginTransaction()
					.replace(R.id.content, contentFragment, "A").commit();
			((MainActivity)getActivity()).getSlidingMenu().toggle();
			return;
		case 1:
			Intent intent = new Intent();
			intent.setClass(getActivity(), DetailsActivity.class);
			getActivity().startActivity(intent);
			return;
		case 2:
			Intent intent2 = new Intent();
			intent2.setClass(getActivity(), AnalysisActivity.class);
			getActivity().startActivity(intent2);
			return;
		case 3:
			Intent intent3 = new Intent();
			intent3.setClass(getActivity(), BudgetActivity.class);
			// Marks this launch as coming from the menu, for BudgetActivity to read.
			intent3.putExtra("from_menu", true);
			getActivity().startActivity(intent3);
			return;
		case 4:
			Intent intent4 = new Intent();
			intent4.setClass(getActivity(), SettingActivity.class);
			getActivity().startActivity(intent4);
			return;
		// Any position past 4 does nothing.
		default:
			return;
		}
	}

	/**
	 * Sends what=1 after 300 ms; the handler toggles the sliding menu when it arrives.
	 */
	public static void showContent() {
		handler.sendEmptyMessageDelayed(1, 300);
	}

	/**
	 * Inner class, so it calls its enclosing fragment's getActivity(); that returns null once the
	 * fragment is detached, and the toggle call then throws.
	 */
	class ContentHandler extends Handler {

		public ContentHandler() {

		}

		public ContentHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only what=1 is acted on; all other codes are ignored.
			case 1:
				((MainActivity) getActivity()).getSlidingMenu().toggle();
				break;
			default:
				break;
			}
		}
	}
}
