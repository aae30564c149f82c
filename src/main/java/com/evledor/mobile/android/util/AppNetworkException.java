package com.evledor.mobile.android.util;

/**
 * Unchecked, so network failures need not be declared by callers.
 */
public class AppNetworkException extends AppRuntimeException {

	/**
	 * Constructor.
	 *
	 * @param message - description of the exception
	 */
	public AppNetworkException(String message) {
		super(message);
	}
}
