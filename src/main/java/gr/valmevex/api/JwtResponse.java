/*
 * Maps the data.jwt string of a reply through the JwtData wrapper.
 */
package gr.valmevex.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JwtResponse extends BaseResponse {

    @SerializedName("data")
    private JwtData data;

    public JwtData getData() {
        return data;
    }

    public static class JwtData implements Serializable {

        @SerializedName("jwt")
        private String jwt;

        /**
         * Null when the reply has no jwt key.
         */
        public String getJwt() {
            return jwt;
        }

    }

}
