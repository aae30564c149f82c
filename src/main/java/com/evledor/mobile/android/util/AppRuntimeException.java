package com.evledor.mobile.android.util;

/**
 * Generic UNCHECKED exception.
 * <p>
 * 
 * @see AppCheckedException
 */
public class AppRuntimeException extends RuntimeException {

	/**
	 * Constructor.
	 * 
	 * @param message - description of the exception
	 */
	public AppRuntimeException(String message) {
		// Message only; this constructor gives no way to attach a cause.
		super(message);
	}
	
}
