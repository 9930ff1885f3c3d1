/*
 * Request body sending one mobile number or email string under the mobile_or_email key.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginIdentifier implements Serializable {

    @SerializedName("mobile_or_email")
    private String mobileOrEmail;

    public LoginIdentifier(String mobileOrEmail) {
        this.mobileOrEmail = mobileOrEmail;
    }

    @Override
    public String toString() {
        // Yields mobile_or_email= plus the value exactly as it was passed in.
        String output = "";
        output += "mobile_or_email=" + mobileOrEmail;
        return output;
    }
}
