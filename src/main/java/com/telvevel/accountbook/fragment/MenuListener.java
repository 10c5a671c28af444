/*
 * One-method callback that MenuFragment passes on to MainFragment.
 */
package com.telvevel.accountbook.fragment;

public interface MenuListener {

	public void showMenu();
	
}
