/*
 * Maps genders to the one-letter codes used in stored profile data and back again.
 */
package gr.valmevex.model;

import android.text.TextUtils;

public enum Gender {
    NONE("N"),
    MALE("M"),
    FEMALE("F");

    private String mString;

    Gender(String string) {
        mString = string;
    }

    /**
     * Matching is exact and case-sensitive: "m" or "X" yields null, just as null or an empty
     * string does.
     */
    public static Gender fromString(String string) {
        Gender result = null;
        if (!TextUtils.isEmpty(string)) {
            switch (string) {
                case "N":
                    result = NONE;
                    break;
                case "M":
                    result = MALE;
                    break;
                case "F":
                    result = FEMALE;
                    break;
            }
        }
        return result;
    }

    /**
     * Null-tolerant counterpart of fromString: fromString(toString(g)) == g for every value,
     * including null.
     */
    public static String toString(Gender source) {
        return source != null ? source.getString() : null;
    }

    public String getString() {
        return mString;
    }
}
