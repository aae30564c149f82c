package com.evledor.mobile.android.util;

/**
 * Used to subscribe to callbacks from the App Lifecycle.
 */
public interface LifecycleListener {

	 void onReady();
	 void onPause();
	 void onStop2();

}
