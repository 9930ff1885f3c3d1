/*
 * Describes check-in failures as unchecked exceptions built by two factories. Each one carries a
 * category, an English diagnostic and a user-facing string resource.
 */
package gr.valmevex.error;

import android.content.Context;

import gr.valmevex.R;

public class CheckInException extends RuntimeException {

    private CheckInErrorType type;

    private int messageResId;

    private CheckInException(CheckInErrorType type, String message, int messageResId) {
        super(message);
        this.type = type;
        this.messageResId = messageResId;
    }

    public static CheckInException timeLimitReached() {
        return new CheckInException(
                CheckInErrorType.TIME_LIMIT_REACHED,
                "Check In failed due to time limit being reached",
                R.string.error_check_in_limit
        );
    }

    /**
     * Wraps a Pixie error code that has no dedicated case. The code appears only in the diagnostic
     * text, for example "[Code=42]", while the user sees the internal-error string.
     */
    public static CheckInException fromPixieCode(int code) {
        return new CheckInException(
                CheckInErrorType.UNHANDLED_PIXIE_ERROR,
                "Check In failed due to an unhandled Pixie error [Code=" + String.valueOf(code) + "]",
                R.string.error_internal
        );
    }

    /**
     * Returns the localized user message, or an empty string when the resource id is not positive.
     */
    public String getMessage(Context context) {
        return messageResId > 0 ? context.getString(messageResId) : "";
    }

    public enum CheckInErrorType {
        TIME_LIMIT_REACHED,

        UNHANDLED_PIXIE_ERROR,
    }

}
