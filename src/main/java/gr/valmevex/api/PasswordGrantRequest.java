/*
 * Request body for a password grant, serialized with the client_id, connection, grant_type,
 * username and password keys.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PasswordGrantRequest implements Serializable {

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("connection")
    private String connection;

    @SerializedName("grant_type")
    private String grantType;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    /**
     * Takes the five values by position in field order; because all five are strings, swapping two
     * of them still compiles but sends the wrong values.
     */
    public PasswordGrantRequest(String clientId, String connection, String grantType, String username, String password) {
        this.clientId = clientId;
        this.connection = connection;
        this.grantType = grantType;
        this.username = username;
        this.password = password;
    }

}
