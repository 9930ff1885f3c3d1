/*
 * Declares the password-grant login POST, which resolves against the separate auth base URL rather
 * than api/v1.
 */
package gr.valmevex.network;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

import gr.valmevex.api.AccessTokenResponse;
import gr.valmevex.api.PasswordGrantRequest;

public interface OAuthApi {
    @POST("oauth/ro")
    Call<AccessTokenResponse> login(@Body PasswordGrantRequest request);
}
