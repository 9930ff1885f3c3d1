/*
 * Request body carrying one token under the idToken key.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IdTokenRequest implements Serializable {

    @SerializedName("idToken")
    private String idToken;

    public IdTokenRequest(String idToken) {
        this.idToken = idToken;
    }

    @Override
    public String toString() {
        // Produces IdToken= followed by the token, or by null when none was given.
        String output = "";
        output += "IdToken=" + idToken;
        return output;
    }
}
