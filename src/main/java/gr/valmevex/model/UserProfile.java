/*
 * User profile mapped by Gson from JSON keys named in the annotations. Gender is stored as its
 * one-letter code and is converted to and from Gender at the accessors. Edits arrive only through
 * applyEditable and setProfilePhoto. Statistics are created lazily, so a response without them
 * still yields a usable object.
 */
package gr.valmevex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class UserProfile implements Serializable {

    @SerializedName("email")
    private String email;

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("city")
    private String city;

    @SerializedName("birthdate")
    private Calendar birthdate;

    /**
     * Raw one-letter code; an unknown code makes getGender() return null.
     */
    @SerializedName("gender")
    private String gender;

    @SerializedName("profile_photo")
    private String profilePhoto;

    @SerializedName("statistics")
    private UserStatistics statistics;

    public String getEmail() {
        return email;
    }

    /**
     * Overwrites city, birthdate, gender and name with the editable's merged values, so fields the
     * user did not touch keep the editable source's values. Email, mobile and the photo are left
     * unchanged, so a new photo needs a separate setProfilePhoto call.
     */
    public void applyEditable(EditableProfile editableProfile) {
        city = editableProfile.getCity();
        birthdate = editableProfile.getBirthdate();
        gender = Gender.toString(editableProfile.getGender());
        fullName = editableProfile.getName();
    }

    public void setProfilePhoto(String url) {
        profilePhoto = url;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFullName() {
        return fullName;
    }

    public String getCity() {
        return city;
    }

    public Calendar getBirthdate() {
        return birthdate;
    }

    public Gender getGender() {
        return Gender.fromString(gender);
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    /**
     * Creates an empty UserStatistics, with totalSpots 0, on first access when the JSON had none,
     * so the result is never null; this changes the instance.
     */
    public UserStatistics getStatistics() {
        if (statistics == null) {
            statistics = new UserStatistics();
        }
        return statistics;
    }

    /**
     * Nested statistics block from the profile JSON; a missing total_spots key leaves totalSpots
     * at 0.
     */
    public static class UserStatistics implements Serializable {
        @SerializedName("total_spots")
        private int totalSpots;

        public int getTotalSpots() {
            return totalSpots;
        }
    }
}
