package com.evledor.mobile.android.pref.mgr;

import androidx.annotation.Keep;

/**
 * Provides an abstraction describing where an item was specified (set/saved) from.
 */
@Keep
public enum SourceType {
    /** The actual source is not specified. */
    UNKNOWN,

    /** The item was specified interactively from the settings UI. */
    SETTING,

    /** The item was specified by the server (from data updates). */
    DATA
}
