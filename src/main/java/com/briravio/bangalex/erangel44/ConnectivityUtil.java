package com.briravio.bangalex.erangel44;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected, using the application context handed to init.
 */
final class ConnectivityUtil {
	private static Context context;

	private ConnectivityUtil() {
	}

	static void init(Context applicationContext) {
		context = applicationContext;
	}

	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
