package errors;

import com.evledor.mobile.android.util.AppRuntimeException;

/**
 * Thrown by the checked settings getters when the settings are in use.
 */
public class RaceTimesException extends AppRuntimeException {

    public RaceTimesException(String message) {
        super(message);
    }
}
