package com.evledor.mobile.android.util;

/**
 * Generic UNCHECKED exception.
 * <p>
 * 
 * Like AppRuntimeException but has its own name to be a bit more clear about the source of the exception.
 * 
 * @see AppRuntimeException
 */
public class AppConfigException extends AppRuntimeException {

	/**
	 * Constructor.
	 * 
	 * @param message - description of the exception
	 */
	public AppConfigException(String message) {
		// Only the message is kept, so no underlying cause can be attached here.
		super(message);
	}

}
