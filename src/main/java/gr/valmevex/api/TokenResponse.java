/*
 * Maps the data.token string of a reply through the TokenData wrapper, whereas AccessTokenResponse
 * reads its token from the top level.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TokenResponse extends BaseResponse {

    @SerializedName("data")
    private TokenData data;

    public TokenData getData() {
        return data;
    }

    public static class TokenData implements Serializable {

        @SerializedName("token")
        private String token;

        public String getToken() {
            return token;
        }

    }
}
