package com.evledor.task;

/**
 * Response code checks for the server tasks.
 */
public class ResponseCodes {

    /**
     * @param responseCode HTTP response code, or an internal negative code
     * @return true for a 2xx HTTP response code
     */
    public static boolean isGoodResponseCode(int responseCode) {
        // 200 to 299 inclusive; redirects and negative internal codes fail.
        return (responseCode >= 200) && (responseCode < 300);
    }
}
