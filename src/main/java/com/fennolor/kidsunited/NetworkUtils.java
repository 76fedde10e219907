/*
 * Reads the active network from ConnectivityManager.
 */
package com.fennolor.kidsunited;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}


	/**
	 * Whether the active network is connected.
	 */
	public static boolean isConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so that case counts
		// as disconnected.
		return (info != null) && info.isConnected();
	}
}
