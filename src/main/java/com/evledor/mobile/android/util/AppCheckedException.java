package com.evledor.mobile.android.util;

/**
 * Checked counterpart of AppRuntimeException; callers must catch or declare it.
 */
public class AppCheckedException extends Exception {
	
	/**
	 * Constructor.
	 * 
	 * @param message - Error message regarding this exception.
	 */	
	public AppCheckedException(String message) {
		super(message);
	}

}
