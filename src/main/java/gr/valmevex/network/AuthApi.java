/*
 * Declares the two auth calls. Both are JSON POSTs against the api/v1 base URL that NetworkManager
 * builds, and neither takes an Authorization header.
 */
package gr.valmevex.network;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.POST;

import gr.valmevex.api.CustomerStatusResponse;
import gr.valmevex.api.IdTokenRequest;
import gr.valmevex.api.JwtResponse;
import gr.valmevex.api.LoginIdentifier;

public interface AuthApi {
    @POST("auth/is-old-customer")
    Call<CustomerStatusResponse> isOldCustomer(@Body LoginIdentifier request);

    @POST("auth/exchange")
    Call<JwtResponse> exchangeToken(@Body IdTokenRequest request);
}
