/*
 * Serializable holder of profile fields entered by the user; every field starts null, and the
 * accessors store and return values without any validation or defaults. The birthdate Calendar is
 * kept by reference, so later changes the caller makes to it show through here.
 */
package gr.valmevex.model;

import java.io.Serializable;
import java.util.Calendar;

public class ProfileDraft implements Serializable {

    private String name;
    private String email;
    private Calendar birthdate;
    private String city;
    private Gender gender;

    public String getName() {
        return this.name;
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

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Calendar getBirthdate() {
        return this.birthdate;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return this.city;
    }

    public Gender getGender() {
        return this.gender;
    }
}
