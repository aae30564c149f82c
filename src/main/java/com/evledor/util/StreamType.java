/*
 * Enumerates stream kinds: an INVALID marker and four named kinds.
 */
package com.evledor.util;

import androidx.annotation.Keep;

@Keep
public enum StreamType {
    INVALID,
    BZIP,
    GZIP,
    HTML,
    OTHER
}
