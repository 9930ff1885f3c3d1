/*
 * Turns an EditableProfile into a body with the full_name, gender, birthdate and city keys: name
 * and city are copied, and the birthdate is formatted.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;
import gr.valmevex.model.EditableProfile;
import gr.valmevex.model.Gender;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProfileRequest implements Serializable {

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("gender")
    private String gender;

    @SerializedName("birthdate")
    private String birthdate;

    @SerializedName("city")
    private String city;

    public ProfileRequest(EditableProfile profile) {
        fullName = profile.getName();
        city = profile.getCity();
        birthdate = formatBirthdate(profile.getBirthdate());
        gender = Gender.toString(profile.getGender());
    }

    /**
     * Returns an empty string for a null calendar, otherwise year-month-day with zero-padded
     * fields, so month 3 and day 5 end in -03-05; Locale.US keeps the digits ASCII whatever the
     * device locale.
     */
    private String formatBirthdate(Calendar calendar) {
        return calendar != null
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime())
                : "";
    }
}
