/*
 * Callbacks a host implements to open a number dialog or calendar.
 */
package com.telvevel.accountbook.view;

public interface InputListener {
	
	public void showNumDialog();
	
	public void showCalendar();

}
