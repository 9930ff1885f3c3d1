/*
 * Maps the top-level access_token JSON key to a string, with no data wrapper around it.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

public class AccessTokenResponse extends BaseResponse {

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
