/*
 * Declares the customer-profile endpoints on the api/v1 base. Every call takes the full
 * Authorization header value, which the tasks build as "Bearer " followed by a token.
 */
package gr.valmevex.network;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;

import gr.valmevex.api.PasswordChange;
import gr.valmevex.api.PhotoResponse;
import gr.valmevex.api.ProfileRequest;
import gr.valmevex.api.RawResponse;
import gr.valmevex.api.TokenResponse;

public interface CustomerApi {
    @GET("customer/profile")
    Call<RawResponse> getProfile(@Header("Authorization")String authorization);

    @Multipart
    @POST("customer/upload/profile_photo")
    Call<PhotoResponse> uploadProfilePhoto(@Header("Authorization") String authorization,
                                                    @Part("description") RequestBody description,
                                                    @Part MultipartBody.Part file);

    @PUT("customer/account/password")
    Call<TokenResponse> changePassword(@Header("Authorization") String authorization, @Body PasswordChange request);

    /**
     * The body type Object lets Gson parse whatever JSON comes back without a fixed model.
     */
    @PUT("customer/profile")
    Call<Object> updateProfile(@Header("Authorization") String authorization, @Body ProfileRequest request);
}
