package com.evledor.mobile.android.util;

/**
 * Used to subscribe to callbacks from the App Lifecycle.
 */
public interface LifecycleListener {

	 /**
	  * Each lifecycle event has its own callback, so implementers must define all three.
	  */
	 void notifyBackgrounded();
	 void notifyExiting();
	 void notifyForegrounded();

}
