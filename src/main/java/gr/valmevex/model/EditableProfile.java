/*
 * Layers user edits over an existing UserProfile. Each setter stores an override, and each getter
 * returns that override when it is non-null and otherwise the source's value, so setting null
 * reverts a field to the source. The source must be non-null whenever an override is absent.
 */
package gr.valmevex.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

public class EditableProfile implements Serializable {

    /**
     * Transient, so it is lost on serialization; after deserialization hasPhoto() is false and
     * getPhotoUri falls back to the source photo.
     */
    private transient Uri photoUri;
    private String name;
    private Calendar birthdate;
    private String city;
    private Gender gender;

    private UserProfile source;

    public EditableProfile(UserProfile source) {
        this.source = source;
    }

    public String getName() {
        return name != null ? name : source.getFullName();
    }

    public void setPhotoUri(Uri uri) {
        photoUri = uri;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthdate(Calendar birthdate) {
        this.birthdate = birthdate;
    }

    public Calendar getBirthdate() {
        return birthdate != null ? birthdate : source.getBirthdate();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city != null ? city : source.getCity();
    }

    public Gender getGender() {
        return gender != null ? gender : source.getGender();
    }

    /**
     * True only for a newly picked local Uri, not for a photo that the source profile already has.
     */
    public boolean hasPhoto() {
        return photoUri != null;
    }

    /**
     * Prefers the picked Uri. Otherwise it parses the source's photo string, and it returns null
     * when that string is null or empty.
     */
    public Uri getPhotoUri() {
        Uri photo;

        if (photoUri == null) {
            String sourceProfilePhoto = source.getProfilePhoto();
            photo =
                    !TextUtils.isEmpty(sourceProfilePhoto) ? Uri.parse(sourceProfilePhoto) : null;
        } else {
            photo = photoUri;
        }

        return photo;
    }

}
