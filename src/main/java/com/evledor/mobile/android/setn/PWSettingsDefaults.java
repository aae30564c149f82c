/*
 * Holds a static flag, enabled, that starts out true and is visible across the package.
 */
package com.evledor.mobile.android.setn;

public class PWSettingsDefaults 
{
	private static final String TAG = "PWSettingsFixed";
	
	protected static boolean enabled = true;
	
}
