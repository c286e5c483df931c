package com.sollaren.mcometmanager.components;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.mcometmanager.main.MainApp;

/**
 * Wrapper for sending local broadcasts within the application.
 *
 */
public class Broadcast
{
	public static final String SHOW_LOGIN = "show_login";
	public static final String UPDATE_DETAILS = "update_details";
	public static final String UPDATE_LIST = "update_list";
	public static final String REFRESH_COMPLETE = "refresh_complete";
	
	/**
	 * Only static helpers are offered, so the class is never instantiated.
	 */
	private Broadcast() { }
	
	/**
	 * Helper method for sending broadcasts to components within the same application.
	 */
	public static void send(String action)
	{
		// Uses the application context so that callers without a Context can still send.
		send(MainApp.getAppContext(), action);
	}
	
	/**
	 * Helper method for sending broadcasts to components within the same application.
	 */
	public static void send(Context context, String action)
	{
		send(context, new Intent(action));
	}
	
	/**
	 * Helper method for sending broadcasts to components within the same application.
	 */
	public static void send(Intent intent)
	{
		send(MainApp.getAppContext(), intent);
	}
	
	/**
	 * Helper method for sending broadcasts to components within the same application.
	 */
	public static void send(Context context, Intent intent)
	{
		// LocalBroadcastManager reaches only receivers registered with it in this process, and
		// sendBroadcast returns before they run.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
