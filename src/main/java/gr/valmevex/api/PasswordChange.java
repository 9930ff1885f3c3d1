/*
 * Sends the current password, a new one and its repeat under the old_password, password and
 * verify_password keys; there are no getters, so the values leave the object only through Gson
 * serialization.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Object holding passwords for change password request
 */
public class PasswordChange implements Serializable {

    @SerializedName("old_password")
    private String oldPassword;

    @SerializedName("password")
    private String password;

    @SerializedName("verify_password")
    private String verifyPassword;

    /**
     * Stores the three strings unchanged; whether password and verifyPassword match is not checked
     * here.
     */
    public PasswordChange(String oldPassword, String password, String verifyPassword) {
        this.oldPassword = oldPassword;
        this.password = password;
        this.verifyPassword = verifyPassword;
    }

}
